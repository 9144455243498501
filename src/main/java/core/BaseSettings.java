package core;

import android.content.Context;

import app.plans.PlanDatabase;
import app.reader.AppContainer;
import app.reader.ProgressScope;
import config.Preferences;
import model.Config;
import store.StoreVersion;

/**
 * The settings every container has: the app definition's config, the user's preferences, the
 * colour theme and the collection being read.
 */
public abstract class BaseSettings {

  private final String name;
  private final Config config = new Config();
  private Preferences preferences;
  private AppContainer container;

  protected BaseSettings(String name) {
    this.name = name;
  }

  /**
   * Joins the settings to the user's preferences (shared preferences under the settings' name)
   * and to the container whose collections are read. The plan item being read saves its
   * completion in the app's database.
   */
  public void attach(Context context, AppContainer container) {
    // Until attach, the preferences and container are null, and the methods that read them throw
    // NullPointerException.
    this.preferences = new Preferences(context.getSharedPreferences(this.name, Context.MODE_PRIVATE));
    this.container = container;
    // Each attach gives the plan progress a new database.
    container.getPlanProgress().setDatabase(new PlanDatabase(context, container));
  }

  protected AppContainer getContainer() {
    return this.container;
  }

  public Config getConfig() {
    return this.config;
  }

  public Preferences getPreferences() {
    return this.preferences;
  }

  /**
   * The colour theme the user chose (setting "theme"), "Normal" until then.
   */
  public String getThemeName() {
    return this.getPreferences().getString("theme", "Normal");
  }

  public boolean isDarkTheme() {
    // An exact, case-sensitive match on the stored name.
    return this.getThemeName().equals("Dark");
  }

  /**
   * The first collection shown; null when there is none.
   */
  public StoreVersion getCurrentVersion() {
    ProgressScope scope = this.container.getFirstSelectedBook();
    // Only the first selected book's direction is carried.
    return scope != null ? new StoreVersion(scope.isRightToLeft()) : null;
  }

}
