/*
 * Drives the reader through the launcher to its settings dialog and checks the dialog's rows
 * before and after two changes. Every tap goes through Launcher.tap, and the controller it returns
 * replaces the field. items and html then read the latest dialog and the first web view of the
 * current activity.
 */
package app;

import static org.junit.Assert.*;

import android.app.Activity;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import config.AppSettings;

/**
 * The settings screen, from the reader's menu: the default definition's settings, and a
 * change that is stored, read back and followed by the page.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    ActivityController controller;

    void tap(String... taps) throws Exception {
        controller = Launcher.tap(controller, taps);
    }

    List items() {
        return Launcher.items(ShadowAlertDialog.getLatestAlertDialog());
    }

    String html() {
        return Launcher.html(Launcher.webViews((Activity) controller.get()).get(0));
    }

    @Test
    public void showsTheDefinitionsSettingsAndStoresAChangeThatThePageFollows() throws Exception {
        controller = Launcher.start();
        tap("menu:Next page", "menu:Settings");
        assertEquals(Arrays.asList("Text display", "Verse numbers | \u2611", "Text size | 18", "Colour theme | Normal"), items());
        // The settings object is taken once, before any change, so the checks below read the
        // values that the later taps store in it.
        AppSettings settings = ((ReaderApplication) ((Activity) controller.get()).getApplication()).getContainer().getSettings();
        tap("item:Verse numbers");
        // The default of true passed to getBoolean makes this check fail if the tap never wrote
        // the key.
        assertFalse(settings.getPreferences().getBoolean("verse-numbers", true));
        assertTrue(Launcher.text(html()).contains("\nIn the beginning was the Word"));
        tap("item:Text size");
        // In the size list, the third row carries the mark of the current size, 18.
        assertEquals("(x) 18", items().get(2));
        tap("item:24");
        assertEquals(24, settings.getFontSize());
        assertTrue(html().contains("body { font-size: 24px; }"));
        // The rows now show an empty box for verse numbers and the new size, 24.
        assertEquals(Arrays.asList("Text display", "Verse numbers | \u2610", "Text size | 24", "Colour theme | Normal"), items());
    }
}
