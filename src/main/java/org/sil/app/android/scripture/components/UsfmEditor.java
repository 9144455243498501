package org.sil.app.android.scripture.components;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The editor of a page's USFM text; its markers are shown in colour.
 */
public class UsfmEditor extends EditText {
    // A marker: "\v", "\f*", "\+nd"
    private static final Pattern MARKER = Pattern.compile("\\\\\\+?[a-z0-9]+\\*?");

    public UsfmEditor(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    /**
     * Colours the markers of the text as it now stands.
     */
    public void refreshFormatting() {
        Editable text = getText();
        // Old colour spans go first, or markers that have since been edited away would stay blue.
        // This removes every ForegroundColorSpan in the text.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            text.removeSpan(span);
        }
        Matcher matcher = MARKER.matcher(text);
        // Only lowercase letters and digits match, so "\V" stays uncoloured.
        while (matcher.find()) {
            // Exclusive at both ends: text typed beside a marker does not take its colour.
            text.setSpan(new ForegroundColorSpan(Color.BLUE), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
