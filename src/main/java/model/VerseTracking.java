package model;

/**
 * How the page reports its verse positions: one call per verse (incremental, config
 * "verse-tracking incremental") or all of them in one call.
 */
public class VerseTracking {

  /**
   * Set by Config.getVerseTracking; false unless the config says exactly "incremental".
   */
  private final boolean incremental;

  public VerseTracking(boolean incremental) {
    this.incremental = incremental;
  }

  public boolean isIncremental() {
    return this.incremental;
  }

}
