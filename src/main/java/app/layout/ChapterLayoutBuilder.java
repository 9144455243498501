package app.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.annotations.Annotation;
import app.annotations.AnnotationType;
import app.config.CssSelectors;
import app.plan.PlanItem;
import app.position.SelectedElement;
import app.position.SelectionSet;
import app.reader.AppContainer;
import app.reader.Chapter;
import app.reader.ChapterContent;
import app.reader.MarkerLine;
import app.reader.Passage;
import app.reader.ProgressScope;
import app.reader.ProgressToken;
import app.util.StringUtils;
import app.video.Video;
import config.AppSettings;
import config.DisplayMode;
import core.BaseContainer;
import styles.LineMode;
import styles.StyleRule;

/**
 * Writes the page of a book's introduction or of a chapter as HTML from its USFM marker lines: the
 * title; section headings with the ids s1, s2 ...; paragraphs and poetry lines, each a div of the
 * marker's class; verses, each an inline div whose id is its number ("3", "2-4"), and whose further
 * pieces in later paragraphs are "3+1", "3+2" ...; and links to footnotes "F-<n>", endnotes
 * "E-<n>", cross-references "X-<n>", references "R-<n>" (in the text or a cross-reference) and
 * pictures "I-<n>", whose contents the page's ChapterContent keeps; the links that the text
 * gives ("\jmp text|link-href="https://..."\jmp*"), a link to an audio file of the content
 * ("link-href="clip.mp3"") playing it as "A-<file>"; and videos, a line "\video <id> <file or URL>"
 * each (the id is the one the definition's media sources know), a block "VIDEO<n>" whose link
 * "VIDEO-<n>" plays it there. Every page loads the page script
 * js/reader.js; its first style sheet holds the definition's styles, which the reader patches
 * when the colours change. The reader's highlights colour their verses; bookmarks and notes are
 * marks linked "B-<n>" and "N-<n>".
 */
public class ChapterLayoutBuilder {
    /** The preference that holds the line height the reader chose, in percent. */
    public static final String LINE_HEIGHT = "line-height";

    // A note: its marker, its caller ("+", "-" or a mark) and its content
    private static final Pattern NOTE = Pattern.compile("\\\\(f|fe|x) (\\S+) (.*?)\\\\\\1\\*");
    // A part of a note: "\fr 1:1 ", "\ft text"
    private static final Pattern NOTE_PART = Pattern.compile("\\\\([a-z]+\\d*)\\*? ?([^\\\\]*)");
    // A picture: "\fig caption|src="file" size="col"\fig*"
    private static final Pattern FIGURE = Pattern.compile("\\\\fig ([^|]*)\\|[^\\\\]*?src=\"([^\"]*)\"[^\\\\]*\\\\fig\\*");
    // A reference in the text: "\xt John 2:1\xt*"
    private static final Pattern TEXT_REFERENCE = Pattern.compile("\\\\xt ([^\\\\]*)\\\\xt\\*");
    // A link: "\jmp text|link-href="https://example.org/"\jmp*"
    private static final Pattern LINK = Pattern.compile("\\\\jmp ([^|\\\\]*)\\|[^\\\\]*?link-href=\"([^\"]*)\"[^\\\\]*\\\\jmp\\*");
    // A link to an audio file of the content: "\jmp Listen|link-href="clip.mp3"\jmp*"
    private static final Pattern AUDIO_LINK = Pattern.compile("\\\\jmp ([^|\\\\]*)\\|[^\\\\]*?link-href=\"([^\":/]+\\.(?:mp3|m4a|ogg|wav))\"[^\\\\]*\\\\jmp\\*");
    // A character marker that closes ("\wj*") or opens ("\wj ") its span; "\+nd" is nested
    private static final Pattern CLOSE = Pattern.compile("\\\\\\+?[a-z0-9]+\\*");
    private static final Pattern OPEN = Pattern.compile("\\\\\\+?([a-z0-9]+) ?");
    // A reference of a cross-reference: a book's name or id (none for the same book), then the chapter and verses
    private static final Pattern REFERENCE = Pattern.compile("\\s*(.*?)\\s*(\\d+(?::[\\d,]+(?:-\\d+)?)?)\\s*");
    /**
     * This matches s, s1, is, is2, ms, ms1 and so on; "mt" and "r" are not headings here.
     */
    private static final Pattern HEADING = Pattern.compile("i?s\\d*|ms\\d*");
    // Verses flow inside their paragraph; numbers and note marks are raised
    private static final String BASE_STYLE = "div.v { display: inline; }\n"
            + "span.verse, a.f, a.fe, a.x { font-size: 70%; vertical-align: super; text-decoration: none; }\n"
            + "div.title { font-size: 150%; font-weight: bold; text-align: center; }\n"
            + "div.s, div.s1, div.s2, div.is, div.ms { font-weight: bold; margin-top: 1em; }\n"
            + "div.q1, div.q { margin-left: 1em; } div.q2 { margin-left: 2em; }\n"
            + ".selected { text-decoration: underline dotted; }\n"
            + "#plan-progress { margin-top: 2em; text-align: center; } #plan-progress a { margin: 0 0.5em; }\n";
    // The links of the plan's block: the action the reader takes, and the string of its label
    private static final String[][] PLAN_LINKS = {{"continue", "Plans_Button_Continue"}, {"next", "Plans_Button_Next"},
            {"close", "Plans_Button_Close"}, {"view", "Plans_Button_View"}};

    private final AppContainer container;
    /**
     * When this is null, the body's background is left to the style rules.
     */
    private String paneBackgroundColor = null;

    public ChapterLayoutBuilder(AppContainer container) {
        this.container = container;
    }

    /**
     * The background of the pane the page shows in, beside another pane.
     */
    public void setPaneBackgroundColor(String color) {
        this.paneBackgroundColor = color;
    }

    /**
     * The introduction's page, under the book's main title.
     */
    public String buildIntroduction(ProgressScope scope, Chapter book) {
        // An empty heading falls back to the book's title.
        String title = book.getHeading().isEmpty() ? book.getTitle() : book.getHeading();
        return writePage(title, book.getIntroPassage(), scope, book);
    }

    /**
     * The chapter's page, under its number.
     */
    public String buildChapter(ProgressScope scope, Chapter book, Passage chapter) {
        return writePage(scope.formatNumber(book, chapter.getId()), chapter, scope, book);
    }

    /**
     * The selected verses to share: their reference, then their text.
     */
    public String getShareText(ProgressScope scope, Chapter book, Passage chapter, SelectionSet elements) {
        String reference = container.formatReference(scope, getSelectionReference(scope, book, chapter, elements));
        return reference + "\n" + getNoteText(scope, book, chapter, elements);
    }

    /**
     * The text of the selected verses, without notes or markers.
     */
    public String getNoteText(ProgressScope scope, Chapter book, Passage chapter, SelectionSet elements) {
        StringBuilder text = new StringBuilder();
        boolean selected = false;
        for (Object o : chapter.getMarkerLines()) {
            MarkerLine line = (MarkerLine) o;
            if (line.getMarker().equals("v")) {
                // Each verse line turns the selection on or off, and the lines after it follow
                // that verse until the next one.
                selected = elements.contains(line.getArgument());
            }
            // A selected verse's text goes on in the paragraphs after its own, headings apart
            if (selected && !HEADING.matcher(line.getMarker()).matches() && !line.getText().isEmpty()) {
                text.append(toPlainText(line.getText())).append(' ');
            }
        }
        return text.toString().trim();
    }

    /**
     * The reference of the selected verses: "C01 JHN 1:2", "C01 JHN 1:2-4" for verses that follow
     * each other, else "C01 JHN 1:2,5".
     */
    public ProgressToken getSelectionReference(ProgressScope scope, Chapter book, Passage chapter, SelectionSet elements) {
        List numbers = new ArrayList();
        for (SelectedElement element : elements) {
            // Each element adds every number from parseInt to parseLastInt of its id, skipping
            // numbers already in the list.
            for (int n = StringUtils.parseInt(element.getId()); n <= StringUtils.parseLastInt(element.getId()); n++) {
                if (!numbers.contains(n)) {
                    numbers.add(n);
                }
            }
        }
        Collections.sort(numbers);
        String verses;
        // Once sorted and without duplicates, the numbers follow each other exactly when last
        // minus first equals size minus one. For 2, 3, 4 that is 4 - 2 = 3 - 1, giving "2-4"; for
        // 2 and 5 it is 3, not 1.
        if (numbers.size() > 1 && (int) numbers.get(numbers.size() - 1) - (int) numbers.get(0) == numbers.size() - 1) {
            verses = numbers.get(0) + "-" + numbers.get(numbers.size() - 1);
        } else {
            // List.toString gives "[2, 5]", which becomes "2,5". One number gives "2", and an
            // empty selection gives "".
            verses = numbers.toString().replaceAll("[\\[\\] ]", "");
        }
        ProgressToken reference = new ProgressToken(scope.getId(), book.getId(), chapter.getNumber());
        reference.setVerses(verses);
        return reference;
    }

    /**
     * The page: what the passage's lines give under the title. What the links name is kept as the
     * passage's content.
     */
    private String writePage(String title, Passage passage, ProgressScope scope, Chapter book) {
        // Each build makes a fresh content, and setContent below replaces the passage's old one.
        // The link indices of this page therefore name entries of this content only.
        ChapterContent content = new ChapterContent();
        StringBuilder html = new StringBuilder(writeHead(scope));
        html.append("<div class=\"title\">").append(escape(title)).append("</div>\n");
        // Verse numbers show where the app has them, while the reader's setting "verse-numbers" is on
        // (config "show-verse-numbers" until the reader changes it)
        AppSettings settings = container.getSettings();
        boolean numbers = container.hasVerseNumbers()
                && settings.getPreferences().getBoolean("verse-numbers", settings.getConfig().getBoolean("show-verse-numbers"));
        // headings numbers the s-ids of this page. verse and piece track the verse that later
        // paragraphs continue, and open says whether a paragraph div is still unclosed.
        int headings = 0;
        String verse = null;
        int piece = 0;
        boolean open = false;
        for (Object o : passage.getMarkerLines()) {
            MarkerLine line = (MarkerLine) o;
            String marker = line.getMarker();
            // Every line's text is converted before its marker is looked at, so the content's
            // indices follow the order of the lines.
            String text = writeText(line.getText(), scope, book, content);
            if (marker.equals("v")) {
                // A verse goes into the paragraph that is open, or into a new one
                if (!open) {
                    html.append("<div class=\"p\">");
                    open = true;
                }
                verse = line.getArgument();
                // piece starts again here, so each verse's continuations count from 1.
                piece = 0;
                html.append("<div class=\"v\" id=\"").append(verse).append("\"").append(writeHighlight(passage, verse)).append(">");
                html.append(writeMarks(passage, verse, content));
                if (numbers) {
                    html.append("<span class=\"verse\">").append(scope.formatNumber(book, verse)).append("</span> ");
                }
                html.append(text).append("</div> ");
            } else if (marker.equals("video")) {
                // A video's block, where its link plays it, within the paragraph that is open
                String[] video = line.getText().split("\\s+", 2);
                // The text is split at the first whitespace: the id, then the rest as file or URL,
                // which may hold spaces.
                content.getVideos().add(new Video(video[0], video[1]));
                // Indices count from 0 on each page: the first video is block "VIDEO0", played by
                // link "VIDEO-0".
                int index = content.getVideos().size() - 1;
                html.append("<div class=\"video\" id=\"VIDEO").append(index).append("\"><a href=\"VIDEO-").append(index).append("\">&#x25B6;</a></div>\n");
            } else if (!marker.equals("c")) {
                // Any other marker closes the paragraph and starts its own block
                if (open) {
                    html.append("</div>\n");
                }
                // A heading leaves no paragraph open, so a verse after it starts a new "p"; any
                // other marker's div stays open for the verses that follow. Chapter lines ("c")
                // write nothing.
                open = !HEADING.matcher(marker).matches();
                html.append("<div class=\"").append(marker).append("\"");
                if (!open) {
                    // Only headings are counted, so the ids run s1, s2 ... in the order the
                    // headings come on the page.
                    headings++;
                    html.append(" id=\"s").append(headings).append("\">").append(text).append("</div>\n");
                } else if (verse != null && !text.isEmpty()) {
                    // The verse runs on in this paragraph
                    piece++;
                    // Verse "3" running on into a "\q2" line gives the id "3+1", and into the next
                    // such paragraph "3+2". A heading in between does not end the verse.
                    html.append("><div class=\"v\" id=\"").append(verse).append('+').append(piece).append("\"").append(writeHighlight(passage, verse)).append(">").append(text).append("</div> ");
                } else {
                    // Before the first verse, or when the text is empty, the paragraph div just
                    // opens with its text.
                    html.append(">").append(text);
                }
            }
        }
        // This closes the last paragraph that the lines left open.
        if (open) {
            html.append("</div>\n");
        }
        html.append(writePlanProgress(book, passage));
        passage.setContent(content);
        return html.append("</body></html>").toString();
    }

    /**
     * The plan's block ("plan-progress") at the end of a page of the plan item being read: links to
     * the reading's next chapter (while the reading runs on past the page), the day's next item,
     * the end of the plan's reading and the plan's page. Other pages have none.
     */
    private String writePlanProgress(Chapter book, Passage passage) {
        PlanItem item = container.getPlanProgress().getItem();
        // The block shows only while a plan item with content is current and that content's
        // chapter id is this book's id.
        if (item == null || !item.hasContent() || !item.getContent().getChapterId().equals(book.getId())) {
            return "";
        }
        // The reading's pages: from its chapter to its end chapter, if it has one
        ProgressToken reading = item.getContent();
        int number = passage.getNumber();
        // An end chapter below the start, as when there is none, leaves last at the start. For a
        // reading of 3 to 5, pages 3 and 4 get all four links and page 5 drops "continue"; for a
        // reading of 3 alone, page 3 drops it.
        int last = Math.max(reading.getChapterNumber(), reading.getEndChapterNumber());
        if (number < reading.getChapterNumber() || number > last) {
            return "";
        }
        StringBuilder html = new StringBuilder("<div id=\"plan-progress\">");
        // Starting at 1 drops "continue" on the last page, which works only while "continue" stays
        // first in PLAN_LINKS.
        for (int i = number < last ? 0 : 1; i < PLAN_LINKS.length; i++) {
            // The labels are translated text, escaped like the title.
            html.append("<a href=\"PLAN-").append(PLAN_LINKS[i][0]).append("\">").append(escape(BaseContainer.translate(PLAN_LINKS[i][1]))).append("</a> ");
        }
        return html.append("</div>\n").toString();
    }

    /**
     * The background that the verse's highlight gives each of its pieces, in the highlight's colour.
     */
    private String writeHighlight(Passage passage, String verse) {
        String style = "";
        for (Object o : passage.getAnnotations()) {
            Annotation annotation = (Annotation) o;
            // A later highlight on the same verse overrides an earlier one, because style is
            // written over.
            if (annotation.getType() == AnnotationType.HIGHLIGHT && annotation.getElementId().equals(verse)) {
                // The mask drops the alpha and %06x pads to six digits: 0xFFFFEB3B gives
                // "#ffeb3b", and 0xFF0000FF gives "#0000ff".
                style = String.format(" style=\"background-color: #%06x\"", annotation.getColor() & 0xffffff);
            }
        }
        return style;
    }

    /**
     * The marks of the verse's bookmarks and notes, as the page script adds them: links "B-<n>" and
     * "N-<n>" to the annotations that the content keeps.
     */
    private String writeMarks(Passage passage, String verse, ChapterContent content) {
        StringBuilder html = new StringBuilder();
        for (Object o : passage.getAnnotations()) {
            Annotation annotation = (Annotation) o;
            // Everything that is not a highlight, that is bookmarks and notes, gets a mark.
            if (annotation.getType() != AnnotationType.HIGHLIGHT && annotation.getElementId().equals(verse)) {
                // The link names the index that content.add returns, and only this page's content
                // resolves it.
                int index = content.add(annotation);
                // Only bookmarks get an element id, "bookmark-<n>".
                html.append(annotation.getType() == AnnotationType.BOOKMARK
                        ? "<a class=\"bookmark\" id=\"bookmark-" + index + "\" href=\"B-" + index + "\">\uD83D\uDD16</a>"
                        : "<a class=\"note\" href=\"N-" + index + "\">\u270E</a>");
            }
        }
        return html.toString();
    }

    /**
     * The page's head: the style sheet, then the page script.
     */
    private String writeHead(ProgressScope scope) {
        AppSettings settings = container.getSettings();
        // dir follows the collection, so the page runs right to left where the scope says so.
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html dir=\"").append(scope.isRightToLeft() ? "rtl" : "ltr");
        html.append("\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<style>\n");
        // BASE_STYLE comes first, so the definition's rules after it win where both set the same
        // property at equal specificity.
        html.append(BASE_STYLE);
        // The words of Jesus have their colour only when red letters are on
        boolean redLetters = settings.isEnabled("wj-enabled") && settings.isEnabled("show-red-letters");
        for (Object o : settings.getStyles()) {
            StyleRule rule = (StyleRule) o;
            // Without red letters, only the exact selector "span.wj" is dropped; other rules
            // naming wj stay.
            if (!CssSelectors.isExcluded(rule.getSelector()) && (redLetters || !rule.getSelector().equals("span.wj"))) {
                html.append(rule.toCss(settings.getColorScheme(), "inherit", LineMode.SINGLE_LINE, DisplayMode.NORMAL)).append('\n');
            }
        }
        // The reader's text size and line height, and the pane's background beside another pane
        html.append("body {");
        // A size of 0 or less keeps the size that the style sheets give.
        if (settings.getFontSize() > 0) {
            html.append(" font-size: ").append(settings.getFontSize()).append("px;");
        }
        // The value is in percent and 0 when unset: 150 writes "line-height: 150%".
        int lineHeight = settings.getPreferences().getInt(LINE_HEIGHT, 0);
        if (lineHeight > 0) {
            html.append(" line-height: ").append(lineHeight).append("%;");
        }
        if (paneBackgroundColor != null) {
            html.append(" background-color: ").append(paneBackgroundColor).append(';');
        }
        // A plain script in the head runs before the body is parsed.
        html.append(" }\n</style>\n<script src=\"js/reader.js\"></script>\n</head>\n<body>\n");
        return html.toString();
    }

    /**
     * A line's text as HTML: notes, references, pictures and links become links, character markers
     * spans.
     */
    private String writeText(String text, ProgressScope scope, Chapter book, ChapterContent content) {
        StringBuffer html = new StringBuffer();
        // The text is escaped first, so everything that reaches the page, note bodies included,
        // has its markup characters as entities. Backslashes and quotes are untouched, so the
        // patterns still match.
        Matcher note = NOTE.matcher(escape(text));
        // The \1 in NOTE pairs "\fe" with "\fe*" and not with "\f*"; its lazy body ends at the
        // first close, so notes do not nest.
        while (note.find()) {
            String kind = note.group(1);
            // A caller of "+" or "-" gets a fixed mark, one for cross-references and "*" for other
            // notes; any other caller is shown as given.
            String caller = note.group(2).equals("+") || note.group(2).equals("-") ? (kind.equals("x") ? "\u2020" : "*") : note.group(2);
            // Text before any part marker counts as "xt" in a cross-reference and as "ft"
            // otherwise.
            String body = writeNote(note.group(3), kind.equals("x") ? "xt" : "ft", scope, book, content);
            String link;
            if (kind.equals("f")) {
                link = "F-" + content.addFootnote(body);
            } else if (kind.equals("fe")) {
                link = "E-" + content.addEndnote(body);
            } else {
                link = "X-" + content.addCrossReference(body);
            }
            link = "<a class=\"" + kind + "\" href=\"" + link + "\">" + caller + "</a>";
            // quoteReplacement keeps "$" and "\" in the link literal; appendReplacement would
            // otherwise read them as group references.
            note.appendReplacement(html, Matcher.quoteReplacement(link));
        }
        note.appendTail(html);
        StringBuffer references = new StringBuffer();
        Matcher reference = TEXT_REFERENCE.matcher(html);
        while (reference.find()) {
            // Notes are links by now and their references are spans, so only an "\xt" in the
            // running text is left to match.
            reference.appendReplacement(references, Matcher.quoteReplacement(writeNote(reference.group(1), "xt", scope, book, content)));
        }
        reference.appendTail(references);
        StringBuffer figures = new StringBuffer();
        Matcher figure = FIGURE.matcher(references);
        while (figure.find()) {
            // The img src reads back, from the content, the path that was resolved against the
            // collection and book.
            int index = content.addImage(container.resolveImagePath(figure.group(2), scope, book));
            String link = "<a class=\"fig\" href=\"I-" + index + "\"><img src=\"" + content.getImage(index) + "\" alt=\"" + figure.group(1) + "\"></a>";
            figure.appendReplacement(figures, Matcher.quoteReplacement(link));
        }
        figure.appendTail(figures);
        // Audio links go before other links, since LINK matches them too. "clip.mp3" becomes
        // "A-clip.mp3", while a URL or "sub/clip.mp3", holding ":" or "/", stays a plain link.
        String audio = AUDIO_LINK.matcher(figures).replaceAll("<a class=\"audio\" href=\"A-$2\">$1</a>");
        String links = LINK.matcher(audio).replaceAll("<a href=\"$2\">$1</a>");
        // CLOSE runs before OPEN because OPEN also matches the "\wj" of "\wj*" and would open a
        // span there.
        String spans = CLOSE.matcher(links).replaceAll("</span>");
        return OPEN.matcher(spans).replaceAll("<span class=\"$1\">");
    }

    /**
     * A note's parts as spans; the text that no part marker starts is of the given part. In a
     * cross-reference's text ("xt") each reference that names a book of the collection becomes an
     * "R-<n>" link.
     */
    private String writeNote(String text, String textPart, ProgressScope scope, Chapter book, ChapterContent content) {
        StringBuilder html = new StringBuilder();
        // Text that does not start with a marker gets the default one: "Or, sons" in a footnote
        // reads as "\ft Or, sons".
        Matcher part = NOTE_PART.matcher(text.startsWith("\\") ? text : "\\" + textPart + " " + text);
        while (part.find()) {
            String body = part.group(2).trim();
            if (part.group(1).equals("xt")) {
                StringBuilder links = new StringBuilder();
                // "John 3:16; 4:2" is two references, each linked or left as text on its own, then
                // joined again with "; ".
                for (String reference : body.split(";")) {
                    links.append(links.length() > 0 ? "; " : "").append(writeReference(reference.trim(), scope, book, content));
                }
                body = links.toString();
            }
            html.append("<span class=\"").append(part.group(1)).append("\">").append(body).append("</span> ");
        }
        return html.toString().trim();
    }

    private String writeReference(String text, ProgressScope scope, Chapter book, ChapterContent content) {
        Matcher matcher = REFERENCE.matcher(text);
        // Text not shaped like a reference, or naming no book, stays plain text. With no name, the
        // current book is meant, so "4:2" links within it.
        Chapter target = !matcher.matches() ? null : matcher.group(1).isEmpty() ? book : findBook(scope, matcher.group(1));
        if (target == null) {
            return text;
        }
        // The token text is collection, book and verses: "C01", "JHN" and "3:16" make "C01 JHN
        // 3:16".
        int index = content.addReference(new ProgressToken(scope.getId() + " " + target.getId() + " " + matcher.group(2)));
        return "<a href=\"R-" + index + "\">" + text + "</a>";
    }

    /**
     * The collection's book with the name or id; null when there is none.
     */
    private Chapter findBook(ProgressScope scope, String name) {
        for (Object o : scope.getChapters()) {
            Chapter book = (Chapter) o;
            // A book matches by title or id in any case, and the first match wins.
            if (book.getTitle().equalsIgnoreCase(name) || book.getId().equalsIgnoreCase(name)) {
                return book;
            }
        }
        return null;
    }

    private String toPlainText(String text) {
        // Notes and pictures go with all their text, and character markers go but their text
        // stays. CLOSE runs before OPEN, as in writeText.
        String plain = FIGURE.matcher(NOTE.matcher(text).replaceAll("")).replaceAll("");
        return OPEN.matcher(CLOSE.matcher(plain).replaceAll("")).replaceAll("").replaceAll("\\s+", " ").trim();
    }

    /**
     * The text as HTML text: its markup characters as entities.
     */
    public static String escape(String text) {
        // "&" is replaced first, or the "&" of "&lt;" would be escaped again: "a<b & c" gives
        // "a&lt;b &amp; c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
