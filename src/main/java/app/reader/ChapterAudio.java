package app.reader;

/**
 * The audio of a chapter as the definition gives it (its file's name, and how long its page lasts
 * while no file is there), the file once the audio search has found it on the device, and for
 * timed audio the timings once loaded.
 */
public class ChapterAudio {

  private final String filename;
  /**
   * In milliseconds. The page lasts this long while no file has been found; 0 when the definition
   * gave no length.
   */
  private final long defaultDuration;
  /**
   * This stays null until the audio search sets a file.
   */
  private AudioFile file;
  private AudioTiming timing;

  public ChapterAudio(String filename, long defaultDuration) {
    this.filename = filename;
    this.defaultDuration = defaultDuration;
  }

  public String getFilename() {
    return this.filename;
  }

  /**
   * In milliseconds; 0 when the definition gives none.
   */
  public long getDefaultDuration() {
    return this.defaultDuration;
  }

  public boolean hasFile() {
    return this.file != null;
  }

  public AudioFile getFile() {
    return this.file;
  }

  public void setFile(AudioFile file) {
    this.file = file;
  }

  /**
   * Null until the timings are loaded.
   */
  public AudioTiming getTiming() {
    return this.timing;
  }

  public void setTiming(AudioTiming timing) {
    this.timing = timing;
  }

}
