package fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import app.ReaderActivity;
import app.audio.AudioMode;
import app.audio.ChapterTracker;
import app.audio.MediaRequest;
import app.config.MediaType;
import app.media.FileAccess;
import app.media.VideoDownloadRequest;
import app.reader.AppContainer;
import app.reader.Chapter;
import app.reader.ContentManager;
import app.reader.Passage;
import app.reader.ProgressScope;
import app.reader.ProgressToken;
import app.tools.FileUtils;
import app.ui.FontManager;
import app.widgets.VideoDownloadListener;
import core.BaseContainer;
import data.ImageLoader;
import layout.PaneMode;

/**
 * The base of the fragments that show the reader's pages (ChapterFragment) and the list of plans:
 * the content manager, the reader activity, the layout (panes, orientation, bars) and the plain
 * services a page asks for (links, clipboard, toasts, logs).
 */
public class BaseListFragment extends BaseFragment {
    /** The container the view is built from; set when the view is made. */
    protected AppContainer appLibrary;
    // Tells apart the fragments' log lines
    private int fragmentId = 0;

    public ContentManager getContentManager() {
        return getApp().getContentManager();
    }

    public ReaderActivity getReaderActivity() {
        return (ReaderActivity) getActivity();
    }

    public ImageLoader imageLoader() {
        return getApp().getLoader();
    }

    public ChapterTracker getChapterTracker() {
        return getReaderActivity().getChapterTracker();
    }

    public AudioMode getAudioMode() {
        return getReaderActivity().getAudioMode();
    }

    public FileAccess fileAccess() {
        // A new FileAccess on each call.
        return new FileAccess(getActivity());
    }

    public AssetManager assets() {
        return getActivity().getAssets();
    }

    /**
     * Takes the container the view is built from, first thing when the view is made.
     */
    protected void prepareLayout() {
        // Read once here; later getAppLibrary calls read the application's container anew.
        appLibrary = getAppLibrary();
    }

    /**
     * Reads the fragment's id, which its log lines carry, from its arguments.
     */
    protected void initFragment() {
        // No arguments, or no "fragment-id" in them, gives 0.
        fragmentId = getArguments() != null ? getArguments().getInt("fragment-id") : 0;
    }

    public void logDebug(String message) {
        Log.d("Fragment " + fragmentId, message);
    }

    public void logShare(String kind, ProgressToken reference) {
        // A null reference logs just the kind.
        Log.i("Share", kind + (reference != null ? " " + reference.getShareReference() : ""));
    }

    /**
     * Some fragments hold their views in a list; this one has none of its own.
     */
    protected LinearLayout getListContainer() {
        return null;
    }

    /**
     * The activity's title becomes the UI string numbered by the id.
     */
    public void setSectionTitle(int titleId) {
        // The id's decimal digits are the key, so a missing string shows the number itself.
        getActivity().setTitle(BaseContainer.translate(Integer.toString(titleId)));
    }

    /**
     * The activity shows the position of the page now current.
     */
    public void updateCurrentPosition() {
        getReaderActivity().updateCurrentPosition();
    }

    // The book and chapter shown: the container's current ones.

    public boolean hasCurrentBook() {
        return getAppLibrary().hasCurrentChapter();
    }

    public Chapter getSelectionBook() {
        return getAppLibrary().getCurrentChapter();
    }

    public Passage getSelectionChapter() {
        return getAppLibrary().getEffectivePassage();
    }

    /**
     * The supplement page (0 for the book itself) shown in the pane.
     */
    public int pageCountFor(int paneIndex) {
        return getAppLibrary().getTabIndex(paneIndex);
    }

    /**
     * While the text is edited, verses cannot be selected.
     */
    public boolean isSelectionLocked() {
        return getAppLibrary().isEditing();
    }

    /**
     * The collection of the current book runs right to left.
     */
    public boolean isRightToLeft() {
        ProgressScope collection = getAppLibrary().findBookOf(getAppLibrary().getCurrentChapter());
        // A chapter whose collection is not found counts as left to right.
        return collection != null && collection.isRightToLeft();
    }

    public boolean isSettingEnabled(String key) {
        return settings().isEnabled(key);
    }

    // The layout: panes, orientation and bars.

    public boolean isTwoPaneMode() {
        return settings().getPaneMode() == PaneMode.TWO_PANE;
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * A page spans the screen's width unless two panes stand side by side.
     */
    public boolean isFullWidthLayout() {
        // In portrait even two-pane mode counts as full width.
        return !isTwoPaneMode() || isPortrait();
    }

    public int getPaneWidth() {
        // Integer halving: 1081 px gives 540 per pane.
        return isFullWidthLayout() ? viewWidth() : viewWidth() / 2;
    }

    /**
     * Pages of pictures fill a screen of their own, which two panes do not leave them.
     */
    public boolean isImageLayoutAllowed() {
        // Decided by the mode alone, whatever the orientation.
        return !isTwoPaneMode();
    }

    public int getToolbarHeight() {
        ActionBar bar = getActivity().getActionBar();
        // No bar, or a hidden one, gives 0.
        return bar != null && bar.isShowing() ? bar.getHeight() : 0;
    }

    // The reader activity has no bar at the bottom.

    public boolean hasBottomBar() {
        return false;
    }

    public int getBottomBarHeight() {
        return 0;
    }

    public void lockLandscape() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void lockPortrait() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void unlockOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The button takes the style's font and colour.
     */
    public void applyButtonFont(AppContainer container, TextView button, String styleKey, Activity activity) {
        FontManager.INSTANCE.applyFont(container, button, styleKey, FontManager.INSTANCE.getTypeface(activity, container, styleKey));
    }

    /**
     * The audio of the chapter shown has no bar of its own to update in this activity.
     */
    public void onAudioChapterDisplayed() {
    }

    // Plain services: links, files, the clipboard and toasts.

    public void showLink(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void openVideoFile(String filename) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(filename), "video/*");
        startActivity(intent);
    }

    public void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is labelled with the app name, null until setAppName.
        clipboard.setPrimaryClip(ClipData.newPlainText(BaseContainer.getAppName(), text));
    }

    /**
     * Toast.LENGTH_LONG shows it long; any other duration short.
     */
    public void toast(String text, int duration) {
        // Any other value, a count of milliseconds included, shows short.
        Toast.makeText(getActivity(), text, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Fetches a video into the program's files: its request's URL to its target file (a file fetched
     * before is kept), then tells the listener. The video plays from that file afterwards.
     */
    public class DownloadTask extends AsyncTask<String, Void, Boolean> {
        private final VideoDownloadRequest request;
        private final VideoDownloadListener listener;
        private final File target;

        public DownloadTask(VideoDownloadRequest request, VideoDownloadListener listener) {
            this.request = request;
            this.listener = listener;
            // The target is found on the calling thread when the task is made, before it runs.
            this.target = request.getTargetFile(getActivity());
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The params are not read; the request gives the URL and the file.
            return FileUtils.download(request.getUrl(), target);
        }

        @Override
        protected void onPostExecute(Boolean successful) {
            // The listener gets the success flag either way.
            MediaRequest result = new MediaRequest(MediaType.VIDEO, request.getVideo(), successful);
            if (successful) {
                // The local path is set before the listener hears, so it can play the file at
                // once.
                request.getVideo().setLocalPath(target.getPath());
                listener.onComplete(result);
            } else {
                listener.onError(result);
            }
        }
    }
}
