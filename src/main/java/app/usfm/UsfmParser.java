package app.usfm;

import java.util.ArrayList;
import java.util.List;

import app.reader.AppContainer;
import app.reader.Chapter;
import app.reader.MarkerLine;
import app.reader.Passage;
import util.StringHelper;
import utils.TextUtils;

/**
 * Reads a book's USFM lines into its header lines (\id, \h, \toc*, \ide, \rem ...), title lines
 * (\mt*), introduction (the other lines before the first \c) and one chapter per \c, each a list of
 * MarkerLines. Every "\v" and "\c" starts a marker line of its own, so "\p \v 1 text" gives p and v;
 * inline markers (\f ...\f*, \x ...\x*, \wj ...\wj*) stay in the text, and a line without a marker
 * continues the text of the one before.
 */
public class UsfmParser {

    /**
     * What is read goes into the book, so nothing of the container is needed.
     */
    public UsfmParser(AppContainer container) {
    }

    public void parseBook(List lines, Chapter book) {
        // Everything from an earlier parse is cleared, so the same book can be parsed again.
        book.getHeaderLines().clear();
        book.getTitleLines().clear();
        book.getAllPassages().clear();
        book.setIntroPassage(null);
        book.clearState();

        Passage passage = null;
        for (Object o : split(lines)) {
            MarkerLine line = (MarkerLine) o;
            // each \c starts a chapter, which takes the lines up to the next one
            if (line.getMarker().equals("c")) {
                // "\c 5" starts chapter 5; the number comes from the marker's argument.
                passage = createPassage(book, Integer.parseInt(StringHelper.extractNumber(line.getArgument(), 0)));
                book.getAllPassages().add(passage);
            }
            // After the first \c, every line goes to the current chapter, header and title markers
            // included.
            if (passage != null) {
                passage.getMarkerLines().add(line);
            } else if (!addBookLine(book, line)) {
                // The introduction is made only when a line before the first \c is neither a
                // header nor a title line.
                if (!book.hasIntroPassage()) {
                    book.setIntroPassage(createPassage(book, 0));
                }
                book.getIntroPassage().getMarkerLines().add(line);
            }
        }
        book.setLoaded(true);
    }

    /**
     * A chapter of the book (number 0: its introduction), with the audio and the image animation
     * the definition gives it.
     */
    private Passage createPassage(Chapter book, int number) {
        Passage passage = new Passage(number);
        passage.setAudio(book.getAudio(passage));
        passage.setImageAnimation(book.getImageAnimation(passage));
        return passage;
    }

    /**
     * Reads one chapter's (or the introduction's) lines again into that passage; header and title
     * lines among them go to the book.
     */
    public void parseChapter(List lines, Chapter book, Passage passage) {
        passage.getMarkerLines().clear();
        for (Object o : split(lines)) {
            MarkerLine line = (MarkerLine) o;
            if (!addBookLine(book, line)) {
                passage.getMarkerLines().add(line);
            }
        }
        book.clearState();
    }

    /**
     * Adds a header or title line to the book's lists; false for any other line.
     */
    private boolean addBookLine(Chapter book, MarkerLine line) {
        String marker = line.getMarker();
        // The whole marker must match: h1, toc2 and toca1 are header lines, but h1x is not.
        if (marker.matches("id|ide|h\\d*|toc\\d*|toca\\d*|rem|sts|usfm")) {
            book.getHeaderLines().add(line);
        } else if (marker.matches("mt\\d*")) {
            book.getTitleLines().add(line);
        } else {
            return false;
        }
        return true;
    }

    private List split(List lines) {
        List result = new ArrayList();
        for (int i = 0; i < lines.size(); i++) {
            String text = (String) lines.get(i);
            // Only the first line can begin with a byte order mark.
            if (i == 0) {
                text = TextUtils.removeByteOrderMark(text);
            }
            // Splits before each \c or \v followed by a space, keeping the marker: "\p \v 1 In"
            // gives "\p" and "\v 1 In".
            for (String piece : text.trim().split("(?=\\\\[cv] )")) {
                piece = piece.trim();
                if (piece.startsWith("\\")) {
                    result.add(parseMarker(piece));
                } else if (!piece.isEmpty() && !result.isEmpty()) {
                    // text without a marker continues the line before
                    MarkerLine last = (MarkerLine) result.remove(result.size() - 1);
                    // Joined with one space: "\v 1 In the" and "beginning" give "In the
                    // beginning"; a marker without text takes the piece alone.
                    String joined = last.getText().isEmpty() ? piece : last.getText() + " " + piece;
                    result.add(new MarkerLine(last.getMarker(), last.getArgument(), joined));
                }
            }
        }
        return result;
    }

    /**
     * "\v 3 text" gives v, 3 and text. Only \c, \v and \id take an argument.
     */
    private MarkerLine parseMarker(String piece) {
        // The backslash is dropped; the first word is the marker and everything after it is kept
        // together.
        String[] words = piece.substring(1).split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].matches("c|v|id")) {
            String[] argument = rest.split("\\s+", 2);
            // "\c 5" gives c, 5 and empty text; the argument is the first word after the marker.
            return new MarkerLine(words[0], argument[0], argument.length > 1 ? argument[1] : "");
        }
        // "\s1 Title" gives s1, no argument and Title.
        return new MarkerLine(words[0], "", rest);
    }
}
