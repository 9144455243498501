/*
 * Builds the objects the program shares once when the process starts, and hands them out through
 * getters: onCreate makes the container from the package name, loads it through the content
 * manager, creates the database component, restores annotations, then makes an image loader over
 * the assets.
 */
package app;

import android.app.Application;

import org.sil.app.android.scripture.ReaderJsInterfaceBuilder;

import app.reader.AppContainer;
import app.reader.ContentManager;
import data.ImageLoader;

/**
 * The program's application: at each start it makes the container and loads it from the app
 * definition, and it holds what the program's parts share.
 */
public class ReaderApplication extends Application implements AppComponent {
    private AppContainer container;
    private ContentManager contentManager;
    private DatabaseComponent databaseComponent;
    /**
     * Unlike the other fields, this one is made at construction, so its getter returns it even
     * before onCreate runs.
     */
    private final ReaderJsInterfaceBuilder jsInterfaceBuilder = new ReaderJsInterfaceBuilder();
    private ImageLoader loader;

    @Override
    public void onCreate() {
        super.onCreate();
        container = new AppContainer(getPackageName());
        contentManager = new ContentManager(this, container);
        contentManager.load();
        databaseComponent = new DatabaseComponent(this);
        // Annotations are restored only after the content has loaded and the database component
        // exists.
        contentManager.restoreAnnotations();
        loader = new ImageLoader(getAssets());
    }

    public AppContainer getContainer() {
        return container;
    }

    @Override
    public ContentManager getContentManager() {
        return contentManager;
    }

    @Override
    public DatabaseComponent getDatabaseComponent() {
        return databaseComponent;
    }

    public ReaderJsInterfaceBuilder getJsInterfaceBuilder() {
        return jsInterfaceBuilder;
    }

    public ImageLoader getLoader() {
        return loader;
    }
}
