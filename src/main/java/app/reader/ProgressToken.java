package app.reader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A reference: a collection id ("bookId"), a book id ("chapterId"), a chapter number (0 for the
 * introduction, -1 when none is given), verses, and the end of a range across chapters.
 * It is read from text such as "JHN 3:16", "C01 JHN 3:16-18", "JHN 3:16-4:2" or the share form
 * "JHN|3|16".
 */
public class ProgressToken {

  // [collection] book [chapter[:verses][-endChapter[:endVerse]]]; a book alone is tried first.
  private static final Pattern FORM = Pattern.compile("(?:(\\S+)\\s+)??(\\S+)(?:\\s+(\\d+)(?::([\\d,]+(?:-\\d+)?))?(?:-(\\d+)(?::(\\d+))?)?)?");

  private final String bookId;
  private final String chapterId;
  private int chapterNumber;
  private String verses;
  private final int endChapterNumber;
  private final int endVerseNumber;

  public ProgressToken(String reference) {

    // The share form "JHN|3|16" reads as "JHN 3:16".
    String text = reference.trim().replaceFirst("\\|(\\d+)\\|", " $1:").replace('|', ' ');
    Matcher m = FORM.matcher(text);
    // The whole text must match. An empty text, a dangling "JHN 3:" or a negative chapter number
    // throws.
    if (!m.matches()) throw new IllegalArgumentException("Not a reference: " + reference);

    // "C01 JHN 3:16-18" gives "C01", "JHN", 3 and "16-18". "JHN 3:16-4:2" gives verses "16", end
    // chapter 4 and end verse 2.
    this.bookId = m.group(1) != null ? m.group(1) : "";
    this.chapterId = m.group(2);
    this.chapterNumber = m.group(3) != null ? Integer.parseInt(m.group(3)) : -1;
    this.verses = m.group(4) != null ? m.group(4) : "";
    // 0 stands for no end chapter, which is what hasEndChapter tests.
    this.endChapterNumber = m.group(5) != null ? Integer.parseInt(m.group(5)) : 0;
    this.endVerseNumber = m.group(6) != null ? Integer.parseInt(m.group(6)) : 0;

  }

  /**
   * The reference to a chapter of a book of the collection, without verses.
   */
  public ProgressToken(String bookId, String chapterId, int chapterNumber) {
    // An empty bookId leaves a leading space that the trim removes, so the reference reads as a
    // book alone.
    this(bookId + " " + chapterId + " " + chapterNumber);
  }

  public boolean hasBookId() {
    return !this.bookId.isEmpty();
  }

  public String getBookId() {
    return this.bookId;
  }

  public String getChapterId() {
    return this.chapterId;
  }

  public int getChapterNumber() {
    return this.chapterNumber;
  }

  public void setChapterNumber(int chapterNumber) {
    this.chapterNumber = chapterNumber;
  }

  public boolean hasVerses() {
    return !this.verses.isEmpty();
  }

  public String getVerses() {
    return this.verses;
  }

  public void setVerses(String verses) {
    this.verses = verses;
  }

  public boolean hasEndChapter() {
    return this.endChapterNumber > 0;
  }

  public int getEndChapterNumber() {
    return this.endChapterNumber;
  }

  public int getEndVerseNumber() {
    return this.endVerseNumber;
  }

  /**
   * A reference to a chapter of a book can be shared.
   */
  public boolean isShareable() {
    // Neither the introduction (0) nor a reference without a chapter (-1) can be shared.
    return this.chapterNumber > 0;
  }

  /**
   * The share form: book, chapter and verses joined by bars, e.g. "JHN|3|16".
   */
  public String getShareReference() {
    // The end chapter is left out. Verses go in as they are, e.g. "JHN|3|16,18".
    return this.chapterId + "|" + this.chapterNumber + (this.hasVerses() ? "|" + this.verses : "");
  }

}
