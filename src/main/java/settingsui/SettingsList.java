package settingsui;

import java.util.ArrayList;

/**
 * The settings that the settings screen shows, in order.
 */
public class SettingsList extends ArrayList {

  public SettingItem addSetting(SettingType type) {
    SettingItem item = new SettingItem(type);
    // Returned for the caller to set the rest. Its place in the list is its place on screen within
    // its category.
    this.add(item);
    return item;
  }

}
