package app.quiz;

import app.layout.ChapterLayoutBuilder;
import app.reader.AppContainer;
import app.reader.Chapter;
import app.reader.ProgressScope;
import colors.ColorScheme;
import config.AppSettings;
import config.DisplayMode;
import styles.LineMode;
import styles.StyleRule;

/**
 * Writes the pages of a quiz book: one question with its answers, or all the questions at once. An
 * answer of the question shown is the element "answer-<n>" (n counted from 0 in the question) and
 * links to "Q-ANSWER-<n>"; an answered question shows the next button, a link to "Q-NEXT". The page
 * loads the reader's page script js/reader.js, whose functions colour the answers and show the
 * explanation and the next button.
 */
public class QuizRenderer {
    private final AppSettings settings;
    private final ProgressScope scope;
    private final Quiz quiz;

    public QuizRenderer(AppContainer container, ProgressScope scope, Chapter book) {
        this.settings = container.getSettings();
        this.scope = scope;
        this.quiz = book.getQuiz();
    }

    /**
     * Every question and its answers, to read.
     */
    public String renderAll() {
        // Question and answer texts are escaped, so characters such as < and & show as text. The
        // answers here are plain blocks with no links, so nothing on this page can be tapped.
        StringBuilder html = new StringBuilder(writeHead());
        for (Object q : quiz.getQuestions()) {
            QuizQuestion question = (QuizQuestion) q;
            html.append("<div class=\"quiz-question\">").append(ChapterLayoutBuilder.escape(question.getText())).append("</div>\n");
            for (Object a : question.getAnswers()) {
                html.append("<div class=\"quiz-answer\">").append(ChapterLayoutBuilder.escape(((QuizAnswer) a).getText())).append("</div>\n");
            }
        }
        return html.append("</body></html>").toString();
    }

    /**
     * The question, and its answers to tap.
     */
    public String renderQuestion(QuizQuestion question) {
        StringBuilder html = new StringBuilder(writeHead());
        html.append("<div class=\"quiz-question\">").append(ChapterLayoutBuilder.escape(question.getText())).append("</div>\n");
        // The index i is the answer's position in getAnswers(). The id "answer-i" and the link
        // "Q-ANSWER-i" carry the same i, so a tap and the page script both point back to this
        // answer.
        for (int i = 0; i < question.getAnswers().size(); i++) {
            QuizAnswer answer = (QuizAnswer) question.getAnswers().get(i);
            html.append("<a class=\"quiz-answer\" id=\"answer-").append(i).append("\" href=\"Q-ANSWER-").append(i).append("\">");
            html.append(ChapterLayoutBuilder.escape(answer.getText())).append("</a>\n");
        }
        // An answered question takes no more answers, so the reader goes on from it
        if (question.isAnswered()) {
            html.append("<div id=\"quiz-next\"><a href=\"Q-NEXT\">&#x27A1;</a></div>\n");
        }
        return html.append("</body></html>").toString();
    }

    /**
     * The explanation of an answer, as the page shows it.
     */
    public String formatExplanation(String explanation) {
        // The explanation is escaped, so any markup in it shows as text inside the paragraph.
        return "<p>" + ChapterLayoutBuilder.escape(explanation) + "</p>";
    }

    /**
     * The page's head: the book's text style, the answers in the theme's answer colours, and the
     * page script.
     */
    private String writeHead() {
        ColorScheme colors = settings.getColorScheme();
        // The page direction follows the collection, so a right-to-left collection lays out its
        // answers right to left.
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html dir=\"").append(scope.isRightToLeft() ? "rtl" : "ltr");
        html.append("\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<style>\n");
        StyleRule body = settings.getStyles().findStyle("body");
        // The book's "body" style is written only when one is defined.
        if (body != null) {
            html.append(body.toCss(colors, "inherit", LineMode.SINGLE_LINE, DisplayMode.NORMAL)).append('\n');
        }
        // A font size of 0 or less writes no size rule, which leaves any size the body style
        // gives.
        if (settings.getFontSize() > 0) {
            html.append("body { font-size: ").append(settings.getFontSize()).append("px; }\n");
        }
        html.append("div.quiz-question { font-weight: bold; margin: 1em 0 0.5em; }\n");
        html.append(".quiz-answer { display: block; margin: 0.5em 0; padding: 0.5em; border-radius: 6px; text-decoration: none; color: ");
        // A theme without the answer colours gets white text on silver.
        html.append(colors.getColor("QuizAnswerTextColor", "white")).append("; background-color: ");
        html.append(colors.getColor("QuizAnswerBackgroundColor", "silver")).append("; }\n");
        html.append("</style>\n<script src=\"js/reader.js\"></script>\n</head>\n<body>\n");
        return html.toString();
    }
}
