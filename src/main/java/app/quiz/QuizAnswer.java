package app.quiz;

/**
 * An answer of a quiz question: its text, whether it is right, its audio and its explanation.
 */
public class QuizAnswer {
    private final String text;
    private final boolean correct;
    // Set by the quiz as it reads its lines
    String audioFile = null;
    /**
     * Null when the answer has no explanation of its own; QuizQuestion then falls back to the
     * question's.
     */
    String explanation = null;
    String explanationAudio = null;

    public QuizAnswer(String text, boolean correct) {
        this.text = text;
        this.correct = correct;
    }

    public String getText() {
        return text;
    }

    public boolean isCorrect() {
        return correct;
    }

    public boolean hasAudio() {
        return audioFile != null;
    }

    public String getAudioFile() {
        return audioFile;
    }
}
