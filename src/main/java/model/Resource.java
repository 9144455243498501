package model;

/**
 * A file that the app definition names for the app or for a book, by its path in the assets.
 */
public class Resource {

  private final String path;

  public Resource(String path) {
    // findResource matches this path by its exact text.
    this.path = path;
  }

  public String getPath() {
    return this.path;
  }

}
