package app.quiz;

import java.util.ArrayList;
import java.util.List;

/**
 * A question of a quiz: its text, its answers, its audio and explanation, and whether the reader
 * has answered it, rightly or not.
 */
public class QuizQuestion {
    private final String text;
    /**
     * Answers in file order; several may be right, and getCorrectAnswerIndex gives the first.
     */
    private final List answers = new ArrayList();
    // Set by the quiz as it reads its lines
    String audio = null;
    String explanation = null;
    String explanationAudio = null;
    /**
     * Set from outside when the reader answers; reading the quiz leaves it false.
     */
    private boolean answered = false;
    private boolean correct = false;

    public QuizQuestion(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public List getAnswers() {
        return answers;
    }

    /**
     * The index of the first right answer; -1 when there is none.
     */
    public int getCorrectAnswerIndex() {
        for (int i = 0; i < answers.size(); i++) {
            if (((QuizAnswer) answers.get(i)).isCorrect()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The answer's own explanation, else the question's; null when there is none.
     */
    public String getExplanation(QuizAnswer answer) {
        // Only null falls back, so an answer's empty explanation still wins over the question's.
        return answer.explanation != null ? answer.explanation : explanation;
    }

    public String getExplanationAudio(QuizAnswer answer) {
        return answer.explanationAudio != null ? answer.explanationAudio : explanationAudio;
    }

    /**
     * True when the question or one of its answers has audio.
     */
    public boolean hasAudio() {
        // Explanation audio does not count here, only question and answer audio.
        for (Object o : answers) {
            if (((QuizAnswer) o).hasAudio()) {
                return true;
            }
        }
        return hasQuestionAudio();
    }

    public boolean hasQuestionAudio() {
        return audio != null;
    }

    public String getQuestionAudio() {
        return audio;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }
}
