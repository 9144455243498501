package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import app.common.R;
import app.widgets.ReaderWebView;
import data.DbUtils;
import org.sil.app.android.scripture.ReaderJsInterfaceBuilder;

/**
 * Starts the program as Android would (the manifest's launcher activity), prints its screen, then
 * performs the taps of the system property "taps" one by one, printing the screen after each:
 *
 *   mvn -q test -Dtest=Launcher -Dtaps="menu:Next page; loaded; link:F-0"
 *
 * With -Dcontent=FOLDER it first installs that folder's app content (its app.def, books and audio) in
 * the app's files dir, where the program reads them before its assets.
 * A tap is one of
 *   link:ACTION   a click on a link of the page: the URL goes to the web view's link handling
 *                 (an absolute URL, e.g. https://example.org/, as it is)
 *   popup:ACTION  a click on the link with that URL in the dialog that shows, e.g. popup:R-0
 *   menu:TITLE    the menu item with that title (in a submenu too), e.g. menu:Sepia
 *   loaded        the page has finished loading: each web view's client is told
 *   wait:MS       the time passes, MS milliseconds: what the program has put off for it runs
 *   restart       a new start of the program: a new application object's start (a new container),
 *                 then the launcher activity anew; files, preferences and database stay
 *   select:TEXT   the user selects the first TEXT in the editor
 *   type:TEXT     the keyboard types TEXT in the editor, in place of the selection
 *   back          the back key
 *   input:TEXT    the text typed into the dialog's text field, then its OK button
 *   item:TEXT     the item of the dialog's list that has a line TEXT, e.g. item:Text size
 *   select-text:TEXT  the text selected in the page by a long press: the web view starts its
 *                 selection menu, whose items menu:TITLE also finds; when the page's script is asked
 *                 for the selected text, the launcher hands it to the page's JS interface
 *   button:TEXT   a click on the view on the screen that shows TEXT (else on its closest parent
 *                 that takes clicks), e.g. a pane's button or a tab
 * A dialog that shows is closed before the next tap (a popup, input or item tap apart). The screen is
 * the title, a dialog's message (or its title and list items) when one shows, an activity that the
 * program started (its intent's action and data), the editor's text when it shows, the text of the
 * HTML each web view was given (the HTML is saved under target/launcher/), the scripts it was given
 * since the screen before, the clipboard and the saved annotations when they changed, and each audio
 * file that started playing; a web view that loaded a URL shows the URL. The host's media player
 * plays any file, and the program's background work (a download, the audio search) runs to its end
 * before the screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.PageShadow.class)
public class Launcher {
    /**
     * Counts printed screens. It also names each screen's HTML files under target/launcher/, so
     * they never overwrite each other.
     */
    private static int screens = 0;
    // The text selected in the page, and its selection menu
    private static String selectedText = null;
    private static Menu selectionMenu = null;
    /**
     * The clipboard and annotation rows as last printed. print shows them again only when they
     * differ.
     */
    private static String clipboard = "";
    private static String saved = "";
    /**
     * Players created since the screen before. A player made earlier but started later is not
     * reported.
     */
    private static final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * The web view as the launcher hosts it: it keeps every script the page is given, in order, and
     * acts for the page's script that hands the selected text on.
     */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        /**
         * This web view's scripts. print empties it after each screen.
         */
        final List<String> scripts = new ArrayList<>();
        /**
         * Group 1 is the number the page's call passes, given back unchanged with the text.
         */
        private static final Pattern RETRIEVE = Pattern.compile("JsInterface\\.retrievedSelectedText\\(text, (\\d+)\\)");

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            Matcher retrieve = RETRIEVE.matcher(script);
            // Handed on at most once per select-text tap, because selectedText is cleared after. A
            // later script with the same call passes nothing.
            if (retrieve.find() && selectedText != null) {
                ((ReaderJsInterfaceBuilder.JsInterface) getJavascriptInterface("JsInterface")).retrievedSelectedText(selectedText, Integer.parseInt(retrieve.group(1)));
                selectedText = null;
            }
        }
    }

    /**
     * Prints the start screen, then one screen per tap of -Dtaps. With no taps, only the start
     * screen.
     */
    @Test
    public void run() throws Exception {
        // Every data source is taken as playable: 1000 ms long, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Kept so print can report the players that started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Installed before the first start, so the start screen already reads the content.
        if (System.getProperty("content") != null) {
            install(System.getProperty("content"));
        }
        ActivityController controller = start();
        print((Activity) controller.get(), "start");
        // Taps are split at ';' and trimmed, and empty ones are skipped, so a tap's text cannot
        // hold ';'.
        for (String tap : System.getProperty("taps", "").split(";")) {
            if (!tap.trim().isEmpty()) {
                controller = tap(controller, tap.trim());
                print((Activity) controller.get(), tap.trim());
            }
        }
    }

    /**
     * Starts the launcher activity of the manifest, as the home screen would.
     */
    public static ActivityController start() throws Exception {
        // Background tasks run at once on the calling thread, so their work is done before the
        // screen prints.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest has no launcher activity, and the next line then throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class activity = Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, as a launch does.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /**
     * Installs an app's content as the host would: the folder's files go into the app's files dir,
     * the lines are added to its definition, and the application starts anew.
     */
    static void install(String folder, String... lines) throws Exception {
        Path from = Paths.get(folder);
        File to = RuntimeEnvironment.getApplication().getFilesDir();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Keeps the folder's layout, e.g. FOLDER/books/C01/JHN.usfm lands at
                // books/C01/JHN.usfm in the files dir.
                Path target = to.toPath().resolve(from.relativize(file).toString());
                Files.createDirectories(target.getParent());
                // A file of the same name is overwritten. Files not in the folder stay.
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // APPEND without CREATE: app.def must already exist, from the folder or earlier, or the
        // write throws, even with no lines.
        Files.write(new File(to, "app.def").toPath(), Arrays.asList(lines), StandardOpenOption.APPEND);
        // After the files are in place, so the new start reads them.
        newStart();
    }

    /**
     * A new start of the program, as after its process ended: its database closes, then the
     * application starts anew.
     */
    static void newStart() {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        // Closed first, as when a process ends. The database file and its rows stay for the new
        // start.
        app.getDatabaseComponent().getDatabase().close();
        // onCreate runs again on the same application object.
        app.onCreate();
    }

    /**
     * Performs the taps in turn; gives the controller of the activity after the last.
     */
    public static ActivityController tap(ActivityController controller, String... taps) throws Exception {
        for (String tap : taps) {
            controller = tap(controller, tap);
        }
        return controller;
    }

    /**
     * Performs the tap; a restart gives the controller of the new activity.
     */
    public static ActivityController tap(ActivityController controller, String tap) throws Exception {
        Activity activity = (Activity) controller.get();
        // The latest dialog may already be closed, so each use checks isShowing. Popup, input and
        // item taps act on it. Any other tap cancels it first.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing() && !tap.startsWith("popup:") && !tap.startsWith("input:") && !tap.startsWith("item:")) {
            dialog.cancel();
        }
        if (tap.startsWith("input:")) {
            List fields = new ArrayList();
            // The dialog's first text field takes the text. An input tap without a showing dialog,
            // or without a field, throws.
            collect(dialog.getWindow().getDecorView(), EditText.class, fields);
            ((EditText) fields.get(0)).setText(tap.substring(6));
            // Then OK, as the user would press after typing.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (tap.startsWith("item:")) {
            // a tap on the first item that has that line and takes taps (a heading takes none)
            ListView list = dialog != null && dialog.isShowing() ? dialog.getListView() : null;
            int index = -1;
            // Walks from the last item down, so index ends at the first matching item that takes
            // taps.
            for (int i = list == null ? -1 : list.getCount() - 1; i >= 0; i--) {
                // Matches a whole line of the item's text, not part of a line.
                boolean found = Arrays.asList(list.getItemAtPosition(i).toString().split("\n")).contains(tap.substring(5));
                index = found && list.getAdapter().isEnabled(i) ? i : index;
            }
            if (index < 0) {
                throw new IllegalArgumentException("No item " + tap.substring(5) + " in a dialog");
            }
            shadowOf(dialog).clickOnItem(index);
        } else if (tap.startsWith("select-text:")) {
            // Kept until the page's script asks for it. PageShadow hands it over and clears it.
            selectedText = tap.substring(12);
            // Only the first web view gets the selection.
            webViews(activity).get(0).startActionMode(new ActionMode.Callback() {
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Kept so a later menu: tap can look in this menu first.
                    selectionMenu = menu;
                    return true;
                }

                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                public void onDestroyActionMode(ActionMode mode) {
                }
            }, ActionMode.TYPE_FLOATING);
        } else if (tap.startsWith("link:")) {
            // The web view resolves a relative link against the page's base URL
            String url = tap.substring(5).matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? tap.substring(5) : ReaderWebView.BASE_URL + tap.substring(5);
            ReaderWebView view = webViews(activity).get(0);
            // Goes straight to the client, as a click would. Its answer, whether the view loads
            // the URL itself, is not used.
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        } else if (tap.startsWith("popup:")) {
            // The dialog's message hands a click on a link to the link's span
            TextView message = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(android.R.id.message) : null;
            URLSpan link = null;
            // The last span with that URL wins. When a dialog shows, its message text must be
            // Spanned, or the cast throws.
            for (URLSpan span : message == null ? new URLSpan[0] : ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class)) {
                link = span.getURL().equals(tap.substring(6)) ? span : link;
            }
            if (link == null) {
                throw new IllegalArgumentException("No link " + tap.substring(6) + " in a dialog");
            }
            // Runs the span's own click on the message view, as a tap on the link would.
            link.onClick(message);
        } else if (tap.startsWith("menu:")) {
            // Both menus are searched, and an item of the selection menu wins over one of the
            // options menu.
            MenuItem item = find(optionsMenu(activity), tap.substring(5));
            MenuItem selectionItem = selectionMenu != null ? find(selectionMenu, tap.substring(5)) : null;
            if (selectionItem != null) {
                // an item of the page's selection menu, as the menu runs it
                ((MenuBuilder) selectionMenu).performItemAction(selectionItem, 0);
                // Cleared, so the selection menu serves only one menu: tap.
                selectionMenu = null;
            } else if (item == null) {
                throw new IllegalArgumentException("No menu item " + tap.substring(5));
            } else {
                // As the action bar passes a chosen item to the activity.
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
        } else if (tap.startsWith("button:")) {
            List views = new ArrayList();
            collect(activity.getWindow().getDecorView(), TextView.class, views);
            // Whole-text, exact match. The first match in layout order is clicked.
            views.removeIf(view -> !((TextView) view).getText().toString().equals(tap.substring(7)));
            if (views.isEmpty()) {
                throw new IllegalArgumentException("No button " + tap.substring(7));
            }
            // the view, else its closest parent that takes clicks (a tab's text sits in its tab view)
            View view = (View) views.get(0);
            // The root's parent is not a View, so the climb stops there even when nothing takes
            // clicks.
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        } else if (tap.equals("loaded")) {
            for (ReaderWebView view : webViews(activity)) {
                // Each web view is told that BASE_URL finished loading.
                shadowOf(view).getWebViewClient().onPageFinished(view, ReaderWebView.BASE_URL);
            }
        } else if (tap.startsWith("wait:")) {
            // Advances the main looper's clock by MS ms and runs what falls due. Later delays stay
            // pending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(tap.substring(5))));
        } else if (tap.startsWith("select:")) {
            EditText editor = editor(activity);
            // The first occurrence. A text not in the editor gives start -1.
            int start = editor.getText().toString().indexOf(tap.substring(7));
            // tap.length() - 7 is the text's length, e.g. select:was God. selects 8 chars.
            editor.setSelection(start, start + tap.length() - 7);
        } else if (tap.startsWith("type:")) {
            // Replaces the selection as a keyboard would. 1 puts the cursor just after the new
            // text.
            editor(activity).onCreateInputConnection(new EditorInfo()).commitText(tap.substring(5), 1);
        } else if (tap.equals("back")) {
            activity.onBackPressed();
        } else if (tap.equals("restart")) {
            // The old activity goes through its whole end before the application starts anew.
            controller.pause().stop().destroy();
            newStart();
            controller = start();
        } else {
            throw new IllegalArgumentException("Unknown tap: " + tap);
        }
        // Runs all main-looper work due now, so the screen shows the tap's whole effect.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The options menu as the action bar makes it when it is opened.
     */
    static Menu optionsMenu(Activity activity) {
        // Built anew each time, so prepare shows and hides items for the activity's state now.
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // A submenu's own title is never matched, only the items inside it. The search is
            // depth-first, and the first match wins.
            MenuItem found = item.hasSubMenu() ? find(item.getSubMenu(), title) : item.getTitle().toString().equals(title) ? item : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The items of the dialog's list, a line each: an item's lines joined by " | ", a checked item
     * marked "(x)"; none without a list.
     */
    public static List items(AlertDialog dialog) {
        List items = new ArrayList();
        ListView list = dialog.getListView();
        // With no list, the loop adds nothing.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            items.add((list.isItemChecked(i) ? "(x) " : "") + list.getItemAtPosition(i).toString().replace("\n", " | "));
        }
        return items;
    }

    /**
     * The web views on the screen, in layout order.
     */
    public static List<ReaderWebView> webViews(Activity activity) {
        List views = new ArrayList();
        collect(activity.getWindow().getDecorView(), ReaderWebView.class, views);
        return views;
    }

    private static void collect(View view, Class type, List views) {
        // A match is taken without looking inside it, so views nested in a matching view are not
        // collected.
        if (type.isInstance(view)) {
            views.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, views);
            }
        }
    }

    /**
     * The editor on the screen; null when it does not show.
     */
    static EditText editor(Activity activity) {
        EditText editor = activity.findViewById(R.id.usfm_editor);
        // isShown also needs every parent visible, so an editor in a hidden pane counts as not
        // showing.
        return editor != null && editor.isShown() ? editor : null;
    }

    /**
     * The HTML the web view was last given; "" before any.
     */
    public static String html(ReaderWebView view) {
        // Only loadDataWithBaseURL sets this. A loaded URL leaves it as it was.
        return shadowOf(view).getLastLoadDataWithBaseURL() != null ? shadowOf(view).getLastLoadDataWithBaseURL().data : "";
    }

    /**
     * The scripts the web view was given (with the launcher's shadow), oldest first.
     */
    static List<String> scripts(ReaderWebView view) {
        return ((PageShadow) shadowOf(view)).scripts;
    }

    /**
     * The page's text: the body without its tags and scripts, an image as [its file], a line for
     * each line of the HTML.
     */
    public static String text(String html) {
        // (?s) lets . cross lines. The head match is greedy. The script match is lazy, so the text
        // between two scripts stays.
        String body = html.replaceAll("(?s)<head>.*</head>", "").replaceAll("(?s)<script.*?</script>", "");
        // Images come before the tag removal, which would drop them, e.g. <img class="x"
        // src="a.png"> gives [a.png].
        body = body.replaceAll("<img [^>]*src=\"([^\"]*)\"[^>]*>", "[$1]").replaceAll("<[^>]*>", "");
        // &amp; goes last, so "&amp;lt;" gives "&lt;", not "<".
        body = body.replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");
        // Runs of spaces and tabs become one, spaces at line ends go, and blank lines go.
        return body.replaceAll("[ \\t]+", " ").replaceAll("(?m)^ | $", "").replaceAll("\\n+", "\n").trim();
    }

    private static void print(Activity activity, String tap) throws Exception {
        screens++;
        System.out.println("== " + screens + ". " + tap);
        System.out.println("title: " + activity.getTitle());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            CharSequence message = shadowOf(dialog).getMessage();
            // A dialog with no message shows its title instead.
            System.out.println("dialog: " + (message != null && message.length() > 0 ? message : shadowOf(dialog).getTitle()));
            for (Object item : items(dialog)) {
                System.out.println("  " + item);
            }
        }
        // Takes the intent off the queue, so each started activity prints once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getAction() + " " + started.getData());
        }
        if (editor(activity) != null) {
            System.out.println("editor:\n" + editor(activity).getText());
        }
        List<ReaderWebView> views = webViews(activity);
        for (int i = 0; i < views.size(); i++) {
            File file = new File("target/launcher/" + screens + "-" + (i + 1) + ".html");
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), html(views.get(i)));
            System.out.println("page " + (i + 1) + " (" + file + "):");
            String url = shadowOf(views.get(i)).getLastLoadedUrl();
            // A loaded URL shows in place of the HTML's text, even when HTML was given too.
            System.out.println(url != null ? "url: " + url : text(html(views.get(i))));
            for (String script : scripts(views.get(i))) {
                // A script over 160 chars prints as its first 160 followed by "...".
                System.out.println("script: " + (script.length() > 160 ? script.substring(0, 160) + "..." : script));
            }
            // So the next screen shows only the scripts given since this one.
            scripts(views.get(i)).clear();
        }
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                // The path is read by reflection from the data source's field dataSource.
                System.out.println("audio: " + ReflectionHelpers.getField(player.getDataSource(), "dataSource"));
            }
        }
        // So a player is only looked at on the screen after it was made.
        players.clear();
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip counts. No clip counts as "".
        String text = clip.hasPrimaryClip() ? clip.getPrimaryClip().getItemAt(0).getText().toString() : "";
        if (!text.equals(clipboard)) {
            System.out.println("clipboard: " + text);
            clipboard = text;
        }
        // saved() queries the table anew. The rows print only when they differ from the last
        // printed.
        if (!saved().equals(saved)) {
            saved = saved();
            System.out.print("saved annotations:\n" + saved);
        }
    }

    /**
     * The rows of the program's table of annotations, a line each.
     */
    private static String saved() {
        StringBuilder rows = new StringBuilder();
        SQLiteDatabase database = ((ReaderApplication) RuntimeEnvironment.getApplication()).getDatabaseComponent().getDatabase();
        // Without the table, "" and no query.
        if (!DbUtils.tableExists(database, "annotations")) {
            return "";
        }
        Cursor cursor = database.rawQuery("SELECT * FROM annotations", null);
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Columns in table order, joined by one space. A NULL column shows as "null".
                rows.append(i > 0 ? " " : "").append(cursor.getString(i));
            }
            rows.append("\n");
        }
        cursor.close();
        return rows.toString();
    }
}
