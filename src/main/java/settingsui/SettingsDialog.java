package settingsui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.ArrayAdapter;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import config.Preferences;
import core.BaseContainer;

/**
 * The settings screen: a dialog that lists the settings under their categories, each with its
 * title, its summary and its current value. A tap on a check box turns it over; a list or a time
 * asks for the new value. The value is stored under the setting's key, the listener is told, and
 * the screen shows again.
 */
public class SettingsDialog {

  private final Context context;
  private final SettingsList settings;
  private final Preferences preferences;
  private final Runnable listener;

  public SettingsDialog(Context context, SettingsList settings, Preferences preferences, Runnable listener) {
    this.context = context;
    this.settings = settings;
    this.preferences = preferences;
    this.listener = listener;
  }

  /**
   * Shows the settings, the categories in the order of their first setting, each under its
   * heading.
   */
  public void show() {

    // The categories, in order.
    List categories = new ArrayList();
    // A category's first appearance fixes its place, so settings of one category need not be
    // adjacent.
    for (Object o : this.settings) {
      String category = ((SettingItem)o).getCategory();
      if (!categories.contains(category)) categories.add(category);
    }

    // A row for each heading (no setting) and each setting.
    final List rows = new ArrayList();
    // rows and labels are parallel: list position i shows labels[i], and rows[i] is its setting,
    // or null for a heading.
    List labels = new ArrayList();
    for (Object category : categories) {
      SpannableString heading = new SpannableString(BaseContainer.translate((String)category));
      heading.setSpan(new StyleSpan(Typeface.BOLD), 0, heading.length(), 0);
      rows.add(null);
      labels.add(heading);
      for (Object o : this.settings) {
        SettingItem item = (SettingItem)o;
        if (category.equals(item.getCategory())) {
          rows.add(item);
          labels.add(this.describe(item));
        }
      }
    }

    // A heading takes no tap.
    ArrayAdapter adapter = new ArrayAdapter(this.context, android.R.layout.simple_list_item_1, labels) {
      @Override
      public boolean isEnabled(int position) {
        // Headings are disabled, so the click listener gets only settings' rows and the cast below
        // never sees null.
        return rows.get(position) != null;
      }
    };
    // A tap on an item closes this dialog. changed() then builds a new one, so shown values are
    // never stale.
    new AlertDialog.Builder(this.context).setTitle(BaseContainer.translate("Menu_Settings"))
        .setAdapter(adapter, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            change((SettingItem)rows.get(which));
          }
        }).show();

  }

  /**
   * The setting's title, its summary when it has one, and its current value: a check box's mark,
   * the entry of a list's value, or a time.
   */
  private String describe(SettingItem item) {
    StringBuilder text = new StringBuilder(BaseContainer.translate(item.getTitle()));
    if (item.getSummary() != null) text.append('\n').append(BaseContainer.translate(item.getSummary()));
    text.append('\n');
    // A checked box shows ☑ (U+2611), an unchecked one ☐ (U+2610).
    if (item.getType() == SettingType.CHECKBOX) text.append(this.isChecked(item) ? "\u2611" : "\u2610");
    else text.append(this.getEntry(item, this.getValue(item)));
    return text.toString();
  }

  private boolean isChecked(SettingItem item) {
    // The stored value wins; the default applies until the key is first written.
    return this.preferences.getBoolean(item.getKey(), item.isDefaultChecked());
  }

  private String getValue(SettingItem item) {
    return this.preferences.getString(item.getKey(), item.getDefaultValue());
  }

  /**
   * The translated entry of the value; the value itself when no entry has it, "" for none.
   */
  private String getEntry(SettingItem item, String value) {
    // No entry values, or a value not among them, gives -1. A time has none, so its stored "HH:MM"
    // is shown as it stands.
    int index = item.getEntryValues() != null ? Arrays.asList(item.getEntryValues()).indexOf(value) : -1;
    // With entryValues {"1", "2"}, the value "2" shows the translation of entries[1].
    return index >= 0 ? BaseContainer.translate(item.getEntries()[index]) : value != null ? value : "";
  }

  /**
   * Changes the setting: a check box at once, a list or a time once the user chose its value.
   */
  private void change(final SettingItem item) {
    if (item.getType() == SettingType.CHECKBOX) {
      this.preferences.putBoolean(item.getKey(), !this.isChecked(item));
      this.changed();
    } else if (item.getType() == SettingType.LIST) {
      // The entries, the current one checked.
      String[] entries = new String[item.getEntries().length];
      // Labels go through getEntry, so they are translated the same way as on the settings screen.
      for (int i = 0; i < entries.length; i++) entries[i] = this.getEntry(item, item.getEntryValues()[i]);
      // -1 when the stored value is not an entry value; the choice list then checks no item.
      int checked = Arrays.asList(item.getEntryValues()).indexOf(this.getValue(item));
      new AlertDialog.Builder(this.context).setTitle(BaseContainer.translate(item.getTitle()))
          .setSingleChoiceItems(entries, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Dismissed before changed() shows the settings again, so the choice list does not
              // stay over them.
              dialog.dismiss();
              // which indexes entryValues, as the labels were built in the same order.
              preferences.putString(item.getKey(), item.getEntryValues()[which]);
              changed();
            }
          }).show();
    } else {
      // A time is stored as "HH:MM"; midnight until there is one.
      String value = this.getValue(item);
      // No value, or text that is not digits:digits, opens the picker at 0:00. "7:05" opens it at
      // 7:05.
      String[] time = value != null && value.matches("\\d+:\\d+") ? value.split(":") : new String[] {"0", "0"};
      new TimePickerDialog(this.context, new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
          // Padded: 7 h 5 min is stored as "07:05", which the check above accepts.
          preferences.putString(item.getKey(), String.format("%02d:%02d", hour, minute));
          changed();
        }
      }, Integer.parseInt(time[0]), Integer.parseInt(time[1]), true).show();
    }
  }

  /**
   * Tells the listener, then shows the settings with the new value.
   */
  private void changed() {
    // The listener runs before the screen is rebuilt; the new value is already stored when it
    // runs.
    this.listener.run();
    this.show();
  }

}
