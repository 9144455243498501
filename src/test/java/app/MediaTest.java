/*
 * Tests media handling in the reader under Robolectric with the page shadow. It covers audio links
 * played through shadowed media players, video links that are downloaded from a local HTTP server
 * or else opened in another app, chapter audio looked up once per chapter, the animated top image,
 * and messages from the picture-book player. The `controller` field is replaced on every `tap`,
 * and the helpers read the current activity and page from it. `serve` starts a server whose
 * answers depend on the shared `served` set and which logs each path in `requests`; `stop` shuts
 * it down after each test.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.audio.AudioMode;
import app.common.R;
import app.reader.Passage;
import app.widgets.AnimatedImageView;
import app.widgets.ReaderWebView;
import org.sil.app.android.scripture.ReaderJsInterfaceBuilder;

/**
 * Audio, video and picture books in the reader, from the start on the media content of
 * src/test/content; a server on this machine has the files to download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.PageShadow.class)
public class MediaTest {

    /**
     * Holds the controller returned by the latest `Launcher.tap` call, so `activity()` and
     * `page()` always read the current activity.
     */
    ActivityController controller;
    HttpServer server;
    /**
     * Paths the server answers with 200; any other path gets 404. The handler reads this set on
     * every request, so a path added after `serve()` is served from then on.
     */
    final Set<String> served = new HashSet<>();
    /**
     * Every requested path in order of arrival, including those answered with 404, so a test can
     * check exactly which files the app asked for.
     */
    final List<String> requests = new ArrayList<>();

    ReaderActivity activity() {
        return (ReaderActivity) controller.get();
    }

    ReaderWebView page() {
        return Launcher.webViews(activity()).get(0);
    }

    File file(String path) {
        // Resolves a path against the app's files directory, where downloaded and installed media
        // are expected.
        return new File(activity().getFilesDir(), path);
    }

    void tap(String... taps) throws Exception {
        controller = Launcher.tap(controller, taps);
    }

    // The address of a server on this machine that has the served paths
    String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // A length of 0 sends the body chunked; the body is the path's own bytes, for example
            // "/videos/wine.mp4", or nothing on a 404.
            exchange.sendResponseHeaders(served.contains(path) ? 200 : 404, 0);
            exchange.getResponseBody().write(served.contains(path) ? path.getBytes() : new byte[0]);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Tests that never call `serve` leave `server` null.
        if (server != null) {
            server.stop(0);
        }
    }

    // The media book's first chapter (after the picture book), the definition with the lines
    void start(String... lines) throws Exception {
        // The definition lines must be installed before `start`, because the program reads them
        // when it starts.
        Launcher.install("src/test/content", lines);
        controller = Launcher.start();
        tap("menu:Next page");
    }

    @Test
    public void anAudioLinkPlaysItsClip() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source reports a 1000 ms duration and no preparation delay, so a player can
        // start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Collects the shadow of each player the program creates. The listener must be set before
        // `start()` so that the first player is caught.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start();
        assertTrue(Launcher.html(page()).contains("<a class=\"audio\" href=\"A-clip.mp3\">Listen</a>"));
        tap("link:A-clip.mp3");
        // The link's href "A-clip.mp3" is played from audio/clip.mp3 in the files directory, by
        // the first player created.
        assertEquals(DataSource.toDataSource(file("audio/clip.mp3").getPath()), players.get(0).getDataSource());
        assertEquals(AudioMode.PLAYING, activity().getAudioMode());
    }

    @Test
    public void aDownloadedVideoPlaysFromItsFileOrElseInAnotherApp() throws Exception {
        String address = serve();
        start("\\media-source VIDEO1 DOWNLOAD " + address + "/videos");
        // Nothing is served yet, so the download fails and the video's remote address is handed to
        // another activity.
        tap("link:VIDEO-1");
        assertEquals(address + "/videos/wine.mp4", shadowOf(activity()).getNextStartedActivity().getDataString());
        served.add("/videos/wine.mp4");
        // Once the server has the file, the same link downloads it and plays it from its local
        // file by script.
        tap("link:VIDEO-1");
        assertEquals("playVideoFile(\"VIDEO1\", \"file://" + file("videos/wine.mp4") + "\")", shadowOf(page()).getLastEvaluatedJavascript());
    }

    @Test
    public void aBookIsSearchedForItsAudioOnceAndKeepsWhatIsFound() throws Exception {
        start("\\audio-source DOWNLOAD " + serve() + "/audio");
        served.add("/audio/MED_01.mp3");
        // Only "/audio/MED_01.mp3" is served. The two chapters shown cause exactly two requests,
        // and reloading does not repeat them.
        tap("loaded", "menu:Next page", "loaded");
        assertEquals(List.of("/audio/MED_01.mp3", "/audio/MED_02.mp3"), requests);
        Passage first = (Passage) ((ReaderApplication) RuntimeEnvironment.getApplication()).getContainer().getCurrentChapter().getAllPassages().get(0);
        // The first passage's audio now points at the copy kept under audio/C01.
        assertEquals(file("audio/C01/MED_01.mp3").getPath(), first.getAudio().getFile().getPath());
    }

    @Test
    public void aChapterTopImagePansAndZoomsOverThePageDuration() throws Exception {
        start();
        tap("loaded");
        AnimatedImageView image = (AnimatedImageView) ((ViewGroup) activity().findViewById(R.id.content_layout)).getChildAt(0);
        // the whole image (160 px in 312), then over the chapter audio's 3 s its lower right quarter
        assertEquals(1.95F, frame(image, 0)[0], 0.01F);
        // `frame` idles cumulatively, so this reading is at 1.5 s, before the scale reaches 3.9.
        // The next call adds another 1.5 s (3 s in all), where the scale is 3.9 = 2 × 1.95 and the
        // offsets are −312 and −156.
        assertTrue(frame(image, 1500)[0] < 3.8F);
        assertArrayEquals(new float[] {3.9F, 0, -312, 0, 3.9F, -156, 0, 0, 1}, frame(image, 1500), 0.01F);
    }

    // The image's matrix, drawn when the time has passed
    float[] frame(AnimatedImageView image, long millis) {
        // Advances the main looper clock; successive calls add up rather than restart from zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Drawing onto a 1×1 bitmap makes the view apply its matrix for the current time.
        image.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        float[] values = new float[9];
        // The nine values are row-major: scaleX, skewX, transX, skewY, scaleY, transY, then the
        // perspective row.
        image.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void aPictureBookLoadsThePlayerWhoseMessagesTheReaderFollows() throws Exception {
        // No `menu:Next page` tap follows, so the page stays on the picture book.
        Launcher.install("src/test/content");
        controller = Launcher.start();
        assertTrue(shadowOf(page()).getLastLoadedUrl().startsWith("file:///android_asset/bloom-player/bloomplayer.htm?url=file:///android_asset/books/C01/PIC/PIC.htm&"));
        // The bridge registered under "ParentProxy" receives messages as the player's script would
        // post them.
        ReaderJsInterfaceBuilder.JsInterface player = (ReaderJsInterfaceBuilder.JsInterface) shadowOf(page())
                .getJavascriptInterface("ParentProxy");
        player.postMessage("{messageType: 'reportBookProperties', params: {canRotate: false, landscape: true}}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity().getRequestedOrientation());
        player.postMessage("{messageType: 'reportBookProperties', params: {canRotate: true}}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity().getRequestedOrientation());
        player.postMessage("{messageType: 'logError', message: 'No page'}");
        assertEquals("No page", ShadowLog.getLogsForTag("Error message received").get(0).msg);
        // The back-button message finishes the activity.
        player.postMessage("{messageType: 'backButtonClicked'}");
        assertTrue(activity().isFinishing());
    }
}
