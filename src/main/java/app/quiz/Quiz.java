package app.quiz;

import java.util.ArrayList;
import java.util.List;

import app.reader.MarkerLine;
import model.Config;

/**
 * A quiz, read from the USFM of a quiz book (the definition's "\type quiz"). Its markers, one a line,
 * in the introduction or in chapters:
 *   \feature auto-advance true      a feature of the quiz: show-all (every question on one page),
 *                                   auto-advance (on to the next question after an answer),
 *                                   auto-advance-delay (ms), right-audio and wrong-audio (files
 *                                   played after a right or a wrong answer)
 *   \question Who was with God?     starts a question
 *   \right The Word                 a right answer of the question
 *   \wrong Moses                    a wrong answer
 *   \explanation He was God.        the explanation of the answer before it; before any answer,
 *                                   of the question, for its answers without one of their own
 *   \audio q1.mp3                   the audio file (in the assets' "audio" folder) of the line
 *                                   before: the question, an answer or an explanation
 * The book's other lines (\id, \h, \mt ...) are no part of the quiz.
 */
public class Quiz {
    private final List questions = new ArrayList();
    private final Config features = new Config();

    public Quiz(List lines) {
        QuizQuestion question = null;
        QuizAnswer answer = null;
        // The quiz marker before the line: an audio line belongs to it
        String last = "";
        for (Object o : lines) {
            MarkerLine line = (MarkerLine) o;
            String marker = line.getMarker();
            String text = line.getText();
            if (marker.equals("feature")) {
                // Limit 2 keeps the value's spaces: "auto-advance-delay 1500" gives key
                // auto-advance-delay and value "1500"; a bare name gets "".
                String[] words = text.split("\\s+", 2);
                features.put(words[0], words.length > 1 ? words[1] : "");
            } else if (marker.equals("question")) {
                question = new QuizQuestion(text);
                questions.add(question);
                // A new question clears the answer, so explanation and audio lines go to the
                // question until its first answer.
                answer = null;
            } else if (marker.equals("right") || marker.equals("wrong")) {
                answer = new QuizAnswer(text, marker.equals("right"));
                question.getAnswers().add(answer);
            } else if (marker.equals("explanation")) {
                if (answer != null) {
                    answer.explanation = text;
                } else {
                    question.explanation = text;
                }
            } else if (marker.equals("audio")) {
                // An audio line right after an explanation is that explanation's audio, not the
                // answer's or the question's.
                if (last.equals("explanation")) {
                    if (answer != null) {
                        answer.explanationAudio = text;
                    } else {
                        question.explanationAudio = text;
                    }
                } else if (answer != null) {
                    answer.audioFile = text;
                } else {
                    question.audio = text;
                }
            } else {
                // Other markers leave last alone, so an audio line after, say, a \p line still
                // goes by the last quiz marker.
                continue;
            }
            // last also becomes "audio" after an audio line, so a second audio line goes to the
            // answer or question, not the explanation.
            last = marker;
        }
    }

    public List getQuestions() {
        return questions;
    }

    /**
     * The question by its number, counted from 1; null when there is none.
     */
    public QuizQuestion getQuestion(int number) {
        // E.g. number 1 gives index 0; 0 or past the end gives null instead of throwing.
        return number >= 1 && number <= questions.size() ? (QuizQuestion) questions.get(number - 1) : null;
    }

    public Config getFeatures() {
        return features;
    }

    public boolean showAllQuestions() {
        return features.getBoolean("show-all");
    }

    /**
     * The file played after a right or a wrong answer; null when there is none.
     */
    public String getFeedbackAudio(boolean right) {
        return features.getString(right ? "right-audio" : "wrong-audio");
    }
}
