package app.widgets;

import app.audio.MediaRequest;

/**
 * Told how fetching a video ends: it failed, it is done, it must be played another way, or it is to
 * be streamed.
 */
public interface VideoDownloadListener {
    /**
     * Each method receives the request that the outcome belongs to.
     */
    void onError(MediaRequest request);

    void onComplete(MediaRequest request);

    void onFallback(MediaRequest request);

    void onStream(MediaRequest request);
}
