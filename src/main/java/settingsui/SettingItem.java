package settingsui;

/**
 * One setting of the settings screen: its control, its category and title (UI string keys), the
 * preference key it stores under, and its default. A list setting has parallel arrays of entry
 * labels and the values stored for them.
 */
public class SettingItem {

  /**
   * Only the type is fixed. The rest are set after construction and may stay null.
   */
  private final SettingType type;
  private String category;
  private String title;
  /**
   * Optional: a null summary adds no line on the settings screen.
   */
  private String summary;
  private String key;
  /**
   * Read for check boxes only; lists and times fall back to defaultValue.
   */
  private boolean defaultChecked;
  private String defaultValue;
  /**
   * entries[i] is the label of entryValues[i]. SettingsDialog indexes both arrays together, so
   * they must have the same length.
   */
  private String[] entries;
  private String[] entryValues;

  public SettingItem(SettingType type) {
    this.type = type;
  }

  public SettingType getType() {
    return this.type;
  }

  public String getCategory() {
    return this.category;
  }

  public String getTitle() {
    return this.title;
  }

  public String getSummary() {
    return this.summary;
  }

  public String getKey() {
    return this.key;
  }

  public boolean isDefaultChecked() {
    return this.defaultChecked;
  }

  public String getDefaultValue() {
    return this.defaultValue;
  }

  public String[] getEntries() {
    return this.entries;
  }

  public String[] getEntryValues() {
    return this.entryValues;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setDefaultChecked(boolean defaultChecked) {
    this.defaultChecked = defaultChecked;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public void setEntries(String[] entries) {
    this.entries = entries;
  }

  public void setEntryValues(String[] entryValues) {
    this.entryValues = entryValues;
  }

}
