package core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import config.AppSettings;
import model.Config;
import model.ResourceList;
import model.TraversalContext;
import model.TraversalResult;
import model.TraversalVisitor;
import settingsui.SettingItem;
import settingsui.SettingType;
import settingsui.SettingsList;
import textstyles.ColorTheme;

/**
 * The base of the app container: the app's name, its one table of UI strings, its own resources,
 * and the settings that every app offers.
 */
public abstract class BaseContainer {

  // The app definition gives one name and one table of UI strings for the whole app.
  private static String appName;
  /**
   * Static, so every container shares these, and reset on any one clears them for all.
   */
  private static final Map strings = new HashMap();

  private final ResourceList resources = new ResourceList();

  /**
   * The UI string for the key; the key itself when the table has none.
   */
  public static String translate(String key) {
    String text = (String)strings.get(key);
    // Never null for a non-null key, so a missing string shows its key.
    return text != null ? text : key;
  }

  public static void putString(String key, String text) {
    strings.put(key, text);
  }

  public static String getAppName() {
    return appName;
  }

  public static void setAppName(String name) {
    appName = name;
  }

  public abstract AppSettings getSettings();

  public abstract BaseSettings getStore();

  public abstract List getNotificationReasons();

  protected abstract void buildSettings(SettingsList views);

  /**
   * The settings that the settings screen shows: those the app definition enables.
   */
  public SettingsList getSettingsList() {
    SettingsList views = new SettingsList();
    // A fresh list on each call, so changed settings show on the next call.
    this.buildSettings(views);
    return views;
  }

  /**
   * Forgets the app definition: name, strings and resources.
   */
  public void reset() {
    appName = null;
    strings.clear();
    this.resources.clear();
  }

  public ResourceList getResourceManager() {
    return this.resources;
  }

  /**
   * A property of the app: its config value, null when there is none.
   */
  protected String resolveProperty(String key) {
    return this.getStore().getConfig().getString(key);
  }

  /**
   * The container itself holds no text, so nothing of its own is highlighted.
   */
  protected boolean hasHighlightedContent() {
    return false;
  }

  /**
   * Visits the container's own resources.
   */
  public TraversalResult traverseBooks(TraversalVisitor visitor, TraversalContext context) {
    TraversalResult result = TraversalResult.CONTINUE;
    // Stops at the first result other than CONTINUE and returns it; with no resources the result
    // is CONTINUE.
    Iterator i = this.resources.iterator();
    while (i.hasNext() && result == TraversalResult.CONTINUE) result = visitor.visit(i.next(), context);
    return result;
  }

  /**
   * The user's border preference, where the definition allows borders.
   */
  public boolean isBorderShown() {
    // Borders show until the user turns them off, but never when the definition gives no border
    // images.
    return this.getSettings().canShowBorder() && this.getSettings().getPreferences().getBoolean("border-enabled", true);
  }

  public boolean hasVideos() {
    return !this.getSettings().getMediaSources().isEmpty();
  }

  protected void addAppSettings(SettingsList views, Config config) {

    // The text size, which getFontSize reads.
    if (config.getBoolean("settings-text-size")) {
      SettingItem s = views.addSetting(SettingType.LIST);
      s.setCategory("Settings_Category_Text_Display");
      s.setTitle("Settings_Text_Size");
      s.setKey("text-size");
      // The definition's size is the default, as getFontSize also falls back to it.
      s.setDefaultValue(config.getString("text-size"));
      s.setEntries(AppSettings.TEXT_SIZES);
      s.setEntryValues(AppSettings.TEXT_SIZES);
    }

    // The colour theme, which getThemeName reads.
    if (config.getBoolean("settings-theme")) {
      List themes = this.getSettings().getColorThemes();
      String[] names = new String[themes.size()];
      // Each theme name is both label and stored value, so "theme" holds the name getThemeName
      // returns.
      for (int i = 0; i < names.length; i++) names[i] = ((ColorTheme)themes.get(i)).getName();
      SettingItem s = views.addSetting(SettingType.LIST);
      s.setCategory("Settings_Category_Text_Display");
      s.setTitle("Settings_Theme");
      s.setKey("theme");
      // Matches getThemeName's default, so both agree before the user chooses.
      s.setDefaultValue("Normal");
      s.setEntries(names);
      s.setEntryValues(names);
    }

  }

  protected void addCustomSettings(SettingsList views, Config config) {
    // The app definition declares no custom settings.
  }

  protected void addSongSettings(SettingsList views, Config config) {
    // This app has no songs.
  }

  protected void addPodcastSettings(SettingsList views, Config config) {
    // This app has no podcasts.
  }

  protected void addOfflineSettings(SettingsList views, Config config) {
    // This app has no offline packs.
  }

  protected void addRenditionSettings(SettingsList views, Config config) {
    // This app has no renditions.
  }

}
