package sharing;

/**
 * A link of the link service: its URL.
 */
public class Link {

  private final String url;

  public Link(String url) {
    this.url = url;
  }

  public String getUrl() {
    return this.url;
  }

}
