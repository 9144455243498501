package app.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The timings of a book's timed audio: the stretch of the audio that each chapter takes, read from a
 * timing file of label lines "start end label" (seconds, separated by tabs or spaces), where a
 * chapter's label is its number.
 */
public class AudioTiming {

  // The length of each labelled stretch in milliseconds, by label
  private final Map durations = new HashMap();

  public AudioTiming(InputStream in) throws IOException {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Lines without a start, an end and a label are no timings
        String[] parts = line.trim().split("\\s+", 3);
        // In the example above, (3.25 − 1.5) × 1000 gives 1750 ms. A later line with the same
        // label replaces the earlier one. A start or end that is not a number throws out of the
        // constructor.
        if (parts.length == 3) this.durations.put(parts[2], (int)Math.round((Double.parseDouble(parts[1]) - Double.parseDouble(parts[0])) * 1000));
      }
    }
  }

  /**
   * The length of the chapter's stretch in milliseconds; 0 when the timings have none.
   */
  public int getDuration(int chapterNumber) {
    // The lookup uses the plain decimal number, so a label "02" never matches chapter 2.
    Integer duration = (Integer)this.durations.get(Integer.toString(chapterNumber));
    return duration != null ? duration : 0;
  }

}
