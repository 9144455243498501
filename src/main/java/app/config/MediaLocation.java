package app.config;

/**
 * Where a media file comes from: nowhere, the app's assets, a folder on the device, a download, or
 * an online media service.
 */
public enum MediaLocation {
    NONE, ASSETS, FOLDER, DOWNLOAD, FCBH
}
