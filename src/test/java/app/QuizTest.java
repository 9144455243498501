/*
 * Tests taking a quiz in the reader: answer colours, the pause after a wrong answer, explanations,
 * the next question, auto-advance, audio played in turn, and show-all. `startDefaultQuiz` walks
 * from the installed content to its quiz book in a theme. `startQuiz` instead resets the container
 * and parses a small quiz book. `scripts` returns and clears the scripts evaluated since the last
 * call, so each assertion sees only what the latest taps caused. `players` collects every media
 * player created, for the audio checks.
 */
package app;

import static org.junit.Assert.*;

import android.app.Activity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.usfm.UsfmParser;

/**
 * Taking a quiz, from the start: answers and their colours, explanations, the next
 * question, audio and show-all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.PageShadow.class)
public class QuizTest {

    ActivityController controller;
    /**
     * Shadows of the media players created, in creation order; the listener set in `startQuiz`
     * fills this list.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    void tap(String... taps) throws Exception {
        controller = Launcher.tap(controller, taps);
    }

    String page() {
        return Launcher.text(Launcher.html(Launcher.webViews((Activity) controller.get()).get(0)));
    }

    /**
     * The scripts the page was given since the last call.
     */
    List<String> scripts() {
        List<String> scripts = Launcher.scripts(Launcher.webViews((Activity) controller.get()).get(0));
        // The copy is taken before clearing, so the returned list keeps the scripts while the
        // page's list starts empty again.
        List<String> given = new ArrayList<>(scripts);
        scripts.clear();
        return given;
    }

    /**
     * The program at the default quiz book, the book after John, in the theme.
     */
    void startDefaultQuiz(String theme) throws Exception {
        controller = Launcher.start();
        tap("menu:Next page", "menu:Next page", "menu:Next page", "loaded", "menu:" + theme);
        scripts();
    }

    /**
     * The program on a quiz book of the lines, in an app of the definition's lines (no theme colours:
     * the answers take the default ones); the media players it makes are kept.
     */
    void startQuiz(String definition, String... usfm) throws Exception {
        // Every audio source reports a 5000 ms duration, and each new player is recorded in
        // `players`.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        app.getContainer().reset();
        // The text is split on "\n", so a non-empty definition must end with a newline, as the
        // callers' "\\feature has-audio\n" does.
        app.getContentManager().readDefinition(Arrays.asList((definition + "\\collection books/C01\n\\book QUZ QUIZ.usfm\n\\type quiz").split("\n")));
        new UsfmParser(app.getContainer()).parseBook(Arrays.asList(usfm), app.getContainer().getDefaultBook().getDefaultChapter());
        controller = Launcher.start();
        tap("loaded");
    }

    @Test
    public void anAnswerTakesTheThemeColourAndAWrongOneShowsTheRightOneAfterAPause() throws Exception {
        startDefaultQuiz("Dark");
        // Answer 0 is wrong, and at 999 ms the pause has not ended, so only its own colour has
        // been set.
        tap("link:Q-ANSWER-0", "wait:999");
        assertEquals(Arrays.asList("changeAnswerColor('answer-0', '#ffffff', '#8e1b1b')"), scripts());
        // answered, the question takes no more answers
        tap("wait:1", "link:Q-ANSWER-1", "link:Q-ANSWER-2");
        // At 1000 ms the right answer, 1, turns green and the explanation appears. The later taps
        // on answers 1 and 2 add nothing.
        assertEquals(Arrays.asList("changeAnswerColor('answer-1', '#ffffff', '#1b5e20')",
                "showExplanationAndNextButton('<p>“In the beginning was the Word, and the Word was with God.” (John 1:1)</p>')"), scripts());
    }

    @Test
    public void theExplanationThenTheNextQuestionAndTheLastStays() throws Exception {
        startDefaultQuiz("Normal");
        tap("link:Q-ANSWER-1");
        // Index 0 is the answer's colour change; the explanation comes second.
        assertEquals("showExplanationAndNextButton('<p>“In the beginning was the Word, and the Word was with God.” (John 1:1)</p>')", scripts().get(1));
        tap("link:Q-NEXT");
        assertEquals("Where was the wedding to which Jesus was invited?\nCana of Galilee\nJerusalem", page());
        tap("link:Q-ANSWER-0", "link:Q-NEXT", "link:Q-ANSWER-2", "link:Q-NEXT");
        // After the last question, "Next" leaves the page as it was, ending with the arrow.
        assertTrue(page().startsWith("What shines in the darkness?") && page().endsWith("The light\n&#x27A1;"));
    }

    @Test
    public void withAutoAdvanceTheNextQuestionComesByItself() throws Exception {
        startQuiz("", "\\feature auto-advance true", "\\feature auto-advance-delay 500", "\\question One?", "\\right Yes",
                "\\explanation Because.", "\\question Two?", "\\wrong No", "\\right Yes");
        tap("link:Q-ANSWER-0", "wait:499");
        // At 499 ms, just under the 500 ms auto-advance delay, the first question is still shown.
        assertEquals(Arrays.asList("changeAnswerColor('answer-0', 'white', 'green')", "showExplanation('<p>Because.</p>')",
                "showExplanation('<p>Because.</p>')"), scripts());
        assertEquals("One?\nYes", page());
        // The remaining 1 ms reaches 500 ms, and the next question replaces the first.
        tap("wait:1");
        assertEquals("Two?\nNo\nYes", page());
        // without an explanation it goes on all the same, after the pause of a wrong answer; the last question stays
        tap("link:Q-ANSWER-0", "wait:1500");
        assertEquals("Two?\nNo\nYes\n&#x27A1;", page());
    }

    @Test
    public void withAudioTheQuestionAndAnswersPlayInTurnThenTheFeedbackAndTheExplanation() throws Exception {
        // "\\feature has-audio\n" ends with the newline that lets `startQuiz` split it from the
        // collection lines.
        startQuiz("\\feature has-audio\n", "\\feature wrong-audio /wrong.mp3", "\\question Who?", "\\audio /q.mp3",
                "\\explanation He was God.", "\\audio /e.mp3", "\\wrong Moses", "\\audio /a0.mp3", "\\right The Word", "\\audio /a1.mp3");
        // each file plays when the one before ends; the feedback when the answer is given
        String[] files = {"/q.mp3", "/a0.mp3", "/a1.mp3", "/wrong.mp3", "/e.mp3"};
        // Completing player i starts player i + 1. The question and both answers play without any
        // tap; at i == 3 the wrong answer is tapped, which plays "/wrong.mp3", and its completion
        // plays the explanation's "/e.mp3".
        for (int i = 0; i < files.length; i++) {
            if (i == 3) {
                tap("link:Q-ANSWER-0");
            }
            assertEquals(i + 1, players.size());
            assertEquals(DataSource.toDataSource(files[i]), players.get(i).getDataSource());
            players.get(i).invokeCompletionListener();
        }
        // Each answer's colour changes twice while the answers play in turn. After the tap, answer
        // 0 turns red and answer 1 green, then the explanation and the next button follow.
        assertEquals(Arrays.asList("changeAnswerColor('answer-0', 'white', 'grey')", "changeAnswerColor('answer-0', 'white', 'silver')",
                "changeAnswerColor('answer-1', 'white', 'grey')", "changeAnswerColor('answer-1', 'white', 'silver')",
                "changeAnswerColor('answer-0', 'white', 'red')", "changeAnswerColor('answer-1', 'white', 'green')",
                "showExplanation('<p>He was God.</p>')", "showNextButton()"), scripts());
    }

    @Test
    public void withShowAllEveryQuestionIsOnOnePageAndNoAudioStarts() throws Exception {
        startQuiz("\\feature has-audio\n", "\\feature show-all true", "\\question One?", "\\audio /q.mp3", "\\right Yes", "\\question Two?", "\\wrong No");
        assertEquals("One?\nYes\nTwo?\nNo", page());
        // With show-all, no player is created even though the quiz has audio.
        assertTrue(players.isEmpty());
    }
}
