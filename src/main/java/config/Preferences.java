/*
 * Reads and writes the user's preferences through one SharedPreferences store: each getter returns
 * the caller's default when the key is absent, and each put opens its own editor for one value.
 */
package config;

import android.content.SharedPreferences;

/**
 * The user's preferences, kept in the app's shared preferences.
 */
public class Preferences {

  private final SharedPreferences store;

  public Preferences(SharedPreferences store) {
    this.store = store;
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return this.store.getBoolean(key, defaultValue);
  }

  public void putBoolean(String key, boolean value) {
    // apply updates the in-memory store at once and writes to disk in the background, so a later
    // get already sees the value.
    this.store.edit().putBoolean(key, value).apply();
  }

  public int getInt(String key, int defaultValue) {
    return this.store.getInt(key, defaultValue);
  }

  public void putInt(String key, int value) {
    this.store.edit().putInt(key, value).apply();
  }

  public String getString(String key, String defaultValue) {
    return this.store.getString(key, defaultValue);
  }

  public void putString(String key, String value) {
    this.store.edit().putString(key, value).apply();
  }

}
