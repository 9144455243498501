package sharing;

import java.util.EnumMap;
import java.util.Map;

/**
 * The links that the app definition gives for sharing references. The service is enabled when the
 * definition gives any.
 */
public class LinkService {

  /**
   * An EnumMap: one link per type, iterated in LinkType order.
   */
  private final Map<LinkType, Link> links = new EnumMap<LinkType, Link>(LinkType.class);

  public boolean isEnabled() {
    return !this.links.isEmpty();
  }

  public Map<LinkType, Link> getLinks() {
    // The live map: adding a link to it enables the service.
    return this.links;
  }

}
