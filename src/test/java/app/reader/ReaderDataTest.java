/*
 * Robolectric tests that build a container from a collection definition holding two books, John
 * and a quiz book, and then check it from four sides. They check that a chapter's annotations stay
 * in step with the container's lists, that the quiz is parsed from USFM and rendered, that chapter
 * audio is found through the folder and download sources, and that media access asks for
 * permission. setUp runs before each test, writing both USFM files, reading the definition and
 * loading both books into the shared fields.
 */
package app.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.annotations.Annotation;
import app.annotations.AnnotationList;
import app.annotations.AnnotationManager;
import app.annotations.AnnotationType;
import app.common.AnnotationController;
import app.config.MediaLocation;
import app.config.MediaSource;
import app.media.AudioSearchConfig;
import app.media.AudioSearchTask;
import app.media.FileAccess;
import app.position.SelectedElement;
import app.position.SelectionSet;
import app.quiz.Quiz;
import app.quiz.QuizAnswer;
import app.quiz.QuizQuestion;
import app.quiz.QuizRenderer;

@RunWith(RobolectricTestRunner.class)
public class ReaderDataTest {

  Context context = RuntimeEnvironment.getApplication();
  AppContainer c = new AppContainer("test");
  ProgressScope c1;
  Chapter jhn, quiz;
  File folder;
  /**
   * Created fresh for each test, but only the audio test gives it a handler and starts it.
   */
  HttpServer server;

  @Before
  public void setUp() throws Exception {
    // The download address is this machine's, at a port that is free
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Not created here; the audio test makes the folder and puts only chapter 1's file in it.
    folder = new File(context.getCacheDir(), "music");
    // Intro text comes before chapter 1, so the book gets an introduction passage as well as two
    // chapters.
    AppContainerTest.write(context, "c/JHN.usfm", "\\id JHN\n\\ip Intro.\n\\c 1\n\\p\n\\v 1 One.\n\\v 2 Two.\n\\c 2\n\\p\n\\v 1 Two one.\n");
    // Each audio or explanation line follows the line it belongs to; the second question has one
    // right answer and no audio.
    AppContainerTest.write(context, "c/QZ.usfm", "\\id QZ\n\\feature show-all true\n\\feature right-audio right.mp3\n"
        + "\\question Who?\n\\audio q1.mp3\n\\explanation Why.\n\\audio why.mp3\n\\wrong Moses\n\\right The Word\n\\audio r.mp3\n"
        + "\\explanation Right because.\n\\audio rb.mp3\n\\question Where?\n\\right Cana\n");
    ContentManager cm = new ContentManager(context, c);
    // The server is already bound in the line above, so its port can go into the download source;
    // chapter 1 also gets a default duration of 9000.
    cm.readDefinition(Arrays.asList(("\\collection c\n\\book JHN JHN.usfm John\n\\audio 0 intro.mp3\n\\audio 1 JHN_01.mp3 9000\n"
        + "\\audio 2 JHN_02.mp3\n\\audio-source DOWNLOAD http://127.0.0.1:" + server.getAddress().getPort() + "/audio\n\\audio-source FOLDER " + folder
        + "\n\\audio-timing timing.txt\n\\book QZ QZ.usfm\n\\type quiz\n").split("\n")));
    // The first book of the container is the collection that holds both chapters.
    c1 = (ProgressScope)c.getBooks().get(0);
    jhn = c1.getChapter("JHN");
    quiz = c1.getChapter("QZ");
    // Both books are loaded before any test reads their passages, annotations or quiz.
    cm.loadBook(c1, jhn);
    cm.loadBook(c1, quiz);
  }

  Passage chapter(int number) {
    // Passages are looked up by their number as text, for example "1".
    return jhn.findPassage(Integer.toString(number));
  }

  /**
   * As ChapterFragment does it: the chapter changes, its annotations get their references, and the
   * controller is told.
   */
  void add(Passage chapter, AnnotationList added) {
    // For chapter 2 and element "1" the reference is "C01 JHN 2:1".
    for (Object o : added) ((Annotation)o).setReference(new ProgressToken("C01 JHN " + chapter.getNumber() + ":" + ((Annotation)o).getElementId()));
    new AnnotationController(null, c).addAnnotations(c1, jhn, chapter, added);
  }

  @Test
  public void annotationsOfAChapterStayInStepWithTheContainer() {
    SelectionSet verses = new SelectionSet();
    verses.addElement("1");
    verses.addElement("2");
    SelectionSet verse1 = new SelectionSet();
    verse1.addElement("1");
    // This highlight in chapter 2 must survive the changes to chapter 1 below.
    add(chapter(2), chapter(2).addHighlights(verse1, 7, new Date()));
    // Highlighting again replaces the colour: highlightSelection drops the old highlights unsaid,
    // and prepare takes them from the container's list, apart from another chapter's
    for (int color : new int[] {1, 2}) {
      // The loop runs twice; each round removes the two highlights of the round before before
      // adding its own.
      chapter(1).removeHighlights(verses);
      new AnnotationManager(c).prepare(chapter(1), verses);
      add(chapter(1), chapter(1).addHighlights(verses, color, new Date()));
    }
    // One highlight from chapter 2 plus two from the last round in chapter 1 gives 3; the first
    // round's colour 1 is gone.
    assertEquals(3, c.getHighlights().size());
    // The chapter 2 highlight stays first in the container's list.
    assertEquals(7, ((Annotation)c.getHighlights().get(0)).getColor());
    assertEquals(2, ((Annotation)c.getHighlights().get(2)).getColor());
    // A bookmark, and toggled off again
    assertNull(chapter(1).getAnnotations().getBookmarks("1"));
    // The bookmark is on the first selected element, verse "1".
    Annotation bookmark = chapter(1).addBookmark((SelectedElement)verses.get(0), null, new Date());
    AnnotationList bookmarks = new AnnotationList();
    bookmarks.add(bookmark);
    add(chapter(1), bookmarks);
    assertEquals(bookmarks, chapter(1).getAnnotations().getBookmarks("1"));
    AnnotationList removed = chapter(1).getAnnotations().remove(AnnotationType.BOOKMARK, "1");
    new AnnotationController(null, c).removeAnnotations(c1, jhn, chapter(1), removed);
    assertEquals(bookmarks, removed);
    assertTrue(c.getBookmarks().isEmpty());
    // Only the two highlights of chapter 1 remain after the bookmark is removed.
    assertEquals(2, chapter(1).getAnnotations().size());
    // A book is highlighted while one of its chapters has a highlight
    assertTrue(jhn.isHighlighted());
    chapter(1).removeHighlights(verses);
    chapter(2).removeHighlights(verse1);
    // The book counts as highlighted until both chapters have lost their highlights.
    assertFalse(jhn.isHighlighted());
  }

  @Test
  public void quizIsReadFromTheUsfmAndRendered() {
    Quiz q = quiz.getQuiz();
    // A second call gives back the same Quiz rather than parsing again.
    assertSame(q, quiz.getQuiz());
    assertTrue(Chapter.isQuizBook(quiz) && !Chapter.isQuizBook(jhn) && jhn.getQuiz() == null);
    assertTrue(q.showAllQuestions());
    // The right-audio feature supplies feedback for right answers only.
    assertEquals("right.mp3", q.getFeedbackAudio(true));
    assertNull(q.getFeedbackAudio(false));
    // Questions are numbered from 1, and there are only two.
    assertNull(q.getQuestion(3));
    QuizQuestion who = q.getQuestion(1);
    QuizAnswer wrong = (QuizAnswer)who.getAnswers().get(0);
    QuizAnswer right = (QuizAnswer)who.getAnswers().get(1);
    // "The Word" is the second answer, so its index is 1.
    assertEquals(1, who.getCorrectAnswerIndex());
    // Explanations and audio belong to the line before them
    assertEquals("q1.mp3", who.getQuestionAudio());
    assertEquals("Why.", who.getExplanation(wrong));
    assertEquals("why.mp3", who.getExplanationAudio(wrong));
    assertEquals("Right because.", who.getExplanation(right));
    assertEquals("rb.mp3", who.getExplanationAudio(right));
    assertEquals("r.mp3", right.getAudioFile());
    assertFalse(wrong.hasAudio() || q.getQuestion(2).hasAudio());
    // A question with no answers has no correct index, so -1 is returned.
    assertEquals(-1, new QuizQuestion("None?").getCorrectAnswerIndex());
    // The page of a question links its answers, and an answered one the next question
    QuizRenderer renderer = new QuizRenderer(c, c1, quiz);
    String page = renderer.renderQuestion(who);
    // The link id and href carry the answer's index, 1 for "The Word".
    assertTrue(page.contains("<a class=\"quiz-answer\" id=\"answer-1\" href=\"Q-ANSWER-1\">The Word</a>"));
    assertFalse(page.contains("Q-NEXT"));
    who.setAnswered(true);
    // The link to the next question appears only after the question is answered.
    assertTrue(renderer.renderQuestion(who).contains("<a href=\"Q-NEXT\">"));
    assertTrue(renderer.renderAll().contains("Where?"));
    // The explanation text is HTML-escaped and wrapped in a paragraph.
    assertEquals("<p>1 &lt; 2</p>", renderer.formatExplanation("1 < 2"));
  }

  @Test
  public void audioOfTheDefinitionIsFoundWhereItsSourcesSay() throws Exception {
    assertSame(jhn.getAudio(chapter(1)), chapter(1).getAudio());
    // 9000 is the duration given with chapter 1's audio line in the definition.
    assertEquals(9000, chapter(1).getAudio().getDefaultDuration());
    assertTrue(jhn.hasAudioSource(MediaLocation.FOLDER) && !jhn.hasAudioSource(MediaLocation.FCBH));
    assertTrue(Chapter.hasTimedAudio(jhn) && !Chapter.hasTimedAudio(quiz));
    // Chapter 1 is in the folder, chapter 2 at the download address, the introduction nowhere
    folder.mkdirs();
    Files.writeString(new File(folder, "JHN_01.mp3").toPath(), "one");
    // The handler answers with exactly the three bytes it declares.
    server.createContext("/audio/JHN_02.mp3", exchange -> {
      exchange.sendResponseHeaders(200, 3);
      exchange.getResponseBody().write("two".getBytes());
      exchange.close();
    });
    server.start();
    try {
      AudioSearchTask task = new AudioSearchTask();
      task.setConfig(new AudioSearchConfig(new File(context.getFilesDir(), "audio")));
      task.setLibrary(c);
      task.setBook(jhn);
      // get blocks until the background search ends; the finally stops the server even if the
      // search throws.
      task.execute().get();
    } finally {
      server.stop(0);
    }
    // Runs work posted to the main looper, so results handed back there are applied before the
    // checks.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(new File(folder, "JHN_01.mp3").getPath(), chapter(1).getAudio().getFile().getPath());
    // Chapter 2's file now holds the body served by the handler.
    assertEquals("two", Files.readString(new File(chapter(2).getAudio().getFile().getPath()).toPath()));
    assertFalse(jhn.getIntroPassage().getAudio().hasFile());
    // Nothing is saved for the intro under the container's audio directory.
    assertFalse(new File(context.getFilesDir(), "audio/C01/intro.mp3").exists());
    // Timings give each chapter its stretch
    AudioTiming timing = new AudioTiming(new ByteArrayInputStream("0.0\t12.5\t1\n12.5\t20.25\t2\n".getBytes()));
    assertEquals(7750, timing.getDuration(2));
    // A chapter without a timing line has a duration of 0.
    assertEquals(0, timing.getDuration(3));
  }

  @Test
  public void aFolderNeedsThePermissionToReadVideos() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FileAccess access = new FileAccess(activity);
    // A download source needs no permission.
    assertTrue(access.isAllowed(new MediaSource("V", MediaLocation.DOWNLOAD, "http://x"), 202, 501));
    MediaSource folder = new MediaSource("V", MediaLocation.FOLDER, "/sdcard/Movies");
    // A folder source is refused and a permission request is made with request code 202.
    assertFalse(access.isAllowed(folder, 202, 501));
    assertEquals(202, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_VIDEO);
    // Once the permission to read videos is granted, the same folder is allowed.
    assertTrue(access.isAllowed(folder, 202, 501));
  }

}
