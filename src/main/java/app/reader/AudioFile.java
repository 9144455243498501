package app.reader;

/**
 * An audio file of a chapter found on the device: its path and its length in milliseconds (0 when
 * unknown).
 */
public class AudioFile {

  private final String path;
  private final long duration;

  /**
   * The duration is kept as given; 0 stands for an unknown length.
   */
  public AudioFile(String path, long duration) {
    this.path = path;
    this.duration = duration;
  }

  public String getPath() {
    return this.path;
  }

  public long getDuration() {
    return this.duration;
  }

}
