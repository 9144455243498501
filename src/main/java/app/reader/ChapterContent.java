package app.reader;

import java.util.ArrayList;
import java.util.List;

import app.annotations.Annotation;
import app.annotations.AnnotationList;
import app.video.VideoList;

/**
 * What the layout builder collected while it wrote a chapter's page: the notes, cross-references,
 * references, images, videos and annotations that the page's links name by their index ("F-0" is
 * the first footnote).
 */
public class ChapterContent {

  /**
   * Each list has its own numbering, so footnote 0, endnote 0 and image 0 can all exist on the
   * same page.
   */
  private final List footnotes = new ArrayList();
  private final List endnotes = new ArrayList();
  private final List crossReferences = new ArrayList();
  private final List references = new ArrayList();
  private final List images = new ArrayList();
  private final VideoList videos = new VideoList();
  private final AnnotationList annotations = new AnnotationList();

  /**
   * The index of the item added to the list.
   */
  private static int add(List list, Object item) {
    // The index is the item's position, so the first item added is 0, as in "F-0". Nothing is ever
    // removed, so an index stays valid for the page.
    list.add(item);
    return list.size() - 1;
  }

  /**
   * A footnote's text, as HTML.
   */
  public int addFootnote(String html) {
    return add(this.footnotes, html);
  }

  public String getFootnote(int index) {
    // An index that was never returned throws IndexOutOfBoundsException.
    return (String)this.footnotes.get(index);
  }

  public int addEndnote(String html) {
    return add(this.endnotes, html);
  }

  public String getEndnote(int index) {
    return (String)this.endnotes.get(index);
  }

  /**
   * A cross-reference's text, as HTML whose references are "R-<n>" links.
   */
  public int addCrossReference(String html) {
    return add(this.crossReferences, html);
  }

  public String getCrossReference(int index) {
    return (String)this.crossReferences.get(index);
  }

  public int addReference(ProgressToken reference) {
    return add(this.references, reference);
  }

  public ProgressToken getReference(int index) {
    return (ProgressToken)this.references.get(index);
  }

  /**
   * An image's asset path.
   */
  public int addImage(String path) {
    return add(this.images, path);
  }

  public String getImage(int index) {
    return (String)this.images.get(index);
  }

  public VideoList getVideos() {
    return this.videos;
  }

  public AnnotationList getAnnotations() {
    return this.annotations;
  }

  /**
   * Annotations are numbered in their own list, apart from the notes and images.
   */
  public int add(Annotation annotation) {
    return add(this.annotations, annotation);
  }

}
