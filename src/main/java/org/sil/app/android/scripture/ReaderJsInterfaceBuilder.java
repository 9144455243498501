/*
 * Hands each call of a reader page's script to its ChapterFragment. build wraps an activity and a
 * fragment in a JsInterface, and the page's script can call only the methods marked
 * @JavascriptInterface. Every such method except logMessage posts a Runnable through
 * runOnUiThread, so the fragment is touched on the UI thread and the posted calls run in the order
 * they were queued. Verse positions come either one at a time, closed by
 * finishedUpdatingVersePositions, or as one JSON batch that replays that same sequence.
 */
package org.sil.app.android.scripture;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chapter.ChapterFragment;

/**
 * Builds the object that a reader page's script calls (as "JsInterface"), which hands each call
 * to the page's fragment.
 */
public class ReaderJsInterfaceBuilder {
    /**
     * Each call makes a new bridge bound to this activity and fragment; no state is shared between
     * bridges.
     */
    public Object build(Activity activity, ChapterFragment fragment) {
        return new JsInterface(activity, fragment);
    }

    /**
     * The page calls from a thread of its own; each call runs on the UI thread, in the order made.
     */
    public static class JsInterface {
        /**
         * Its runOnUiThread moves each call off the script's thread, and openLink is also given
         * it.
         */
        private final Activity activity;
        private final ChapterFragment fragment;

        JsInterface(Activity activity, ChapterFragment fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        @JavascriptInterface
        public void scrollToYPos(String yTop, String yBottom) {
            // The anonymous Runnable captures the parameters, so they must not be assigned in the
            // method body.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.scrollToVerseRange(yTop, yBottom);
                }
            });
        }

        @JavascriptInterface
        public void addSectionHeadingPosition(String id, String yTop, String yBottom) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.addSectionHeadingPosition(id, yTop, yBottom);
                }
            });
        }

        @JavascriptInterface
        public void addVersePosition(String id, String yTop, String yBottom) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.addVersePosition(id, yTop, yBottom);
                }
            });
        }

        @JavascriptInterface
        public void finishedUpdatingVersePositions() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted after the addVersePosition runnables of the same update, so it runs
                    // after all of them.
                    fragment.clearVersePendingFlag();
                }
            });
        }

        /**
         * All positions at once: a JSON array of {"id", "top", "bottom"}; the list is then complete.
         */
        @JavascriptInterface
        public void addVersePositions(String json) throws JSONException {
            // For [{"id":"v1","top":"10","bottom":"40"}] this queues
            // addVersePosition("v1","10","40") and then the finish. If an element lacks a key,
            // getString throws: the earlier positions stay queued and the finish is never queued.
            JSONArray positions = new JSONArray(json);
            for (int i = 0; i < positions.length(); i++) {
                JSONObject position = positions.getJSONObject(i);
                addVersePosition(position.getString("id"), position.getString("top"), position.getString("bottom"));
            }
            finishedUpdatingVersePositions();
        }

        @JavascriptInterface
        public void retrievedSelectedText(String text, int type) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.onTextSelected(text, type);
                }
            });
        }

        /**
         * A message of the picture-book player's page.
         */
        @JavascriptInterface
        public void postMessage(String data) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.onBloomPlayerMessage(data);
                }
            });
        }

        @JavascriptInterface
        public void logMessage(String message) {
            // Runs directly on the script's thread and is not posted, so the fragment's logMessage
            // is reached off the UI thread.
            fragment.logMessage(message);
        }

        @JavascriptInterface
        public void openLink(String url) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.openLink(activity, url);
                }
            });
        }
    }
}
