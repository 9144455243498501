package settingsui;

/**
 * The kind of control a setting is shown with.
 */
public enum SettingType {
  CHECKBOX,
  LIST,
  /**
   * Stored as "HH:MM" text under the setting's key.
   */
  TIME
}
