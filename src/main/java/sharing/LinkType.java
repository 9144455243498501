package sharing;

/**
 * The kinds of link the link service makes: the domain that shared references point to.
 */
public enum LinkType {
  BRANCH_LINK_DOMAIN
}
