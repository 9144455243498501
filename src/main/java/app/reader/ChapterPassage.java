package app.reader;

/**
 * A page position: a book and one of its chapters (null for no chapter).
 */
public class ChapterPassage {

  private final Chapter chapter;
  private final Passage passage;

  public ChapterPassage(Chapter chapter, Passage passage) {
    this.chapter = chapter;
    this.passage = passage;
  }

  /**
   * The collection is given where it is known; the position is read by book and chapter only.
   */
  public ChapterPassage(ProgressScope scope, Chapter chapter, Passage passage) {
    // The scope is not kept; a position gives only its book and chapter.
    this(chapter, passage);
  }

  public Chapter getChapter() {
    return this.chapter;
  }

  public Passage getPassage() {
    return this.passage;
  }

}
