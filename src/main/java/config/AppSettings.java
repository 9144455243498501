package config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.config.BorderImages;
import app.config.BorderSize;
import app.config.MediaSources;
import app.config.PictureBookPlayer;
import colors.ColorScheme;
import core.BaseSettings;
import formatting.ElementStyle;
import layout.PaneMode;
import playback.RepeatMode;
import sharing.LinkService;
import styles.Style;
import styles.StyleList;
import styles.StyleRule;
import tags.TagRegistry;
import textstyles.ColorTheme;
import textstyles.TextStyleList;
import utils.TextUtils;

/**
 * The app's settings: what the app definition gives (features, config, styles, theme colours,
 * borders, video sources, links, language) and what the user chose (in the preferences).
 */
public class AppSettings extends BaseSettings {

  /** The text sizes the user can choose, in pixels. */
  public static final String[] TEXT_SIZES = {"14", "16", "18", "20", "22", "24", "28", "32"};

  private Set features;
  private StyleList styles;
  private ColorScheme colorScheme;
  /**
   * Built once and kept across reset, like planTags.
   */
  private final Map styleDefinitions = ElementStyle.createDefinitions();
  private TextStyleList textStyles;
  private LinkService linkService;
  private BorderImages borderImages;
  private BorderSize borderSize;
  private MediaSources mediaSources;
  private Language language;
  private BookSelections bookSelections;
  private boolean highlightVerse;
  private final TagRegistry planTags = new TagRegistry();

  public AppSettings(String name) {
    super(name);
    // Every field is set here, so none is null before the definition loads; only borderSize stays
    // null until setBorderSize.
    this.reset();
  }

  /**
   * Forgets what the definition gave; the user's preferences stay.
   */
  public void reset() {
    // Only the config is cleared; the preferences, style definitions and plan tags stay.
    this.getConfig().clear();
    this.features = new HashSet();
    this.styles = new StyleList();
    this.colorScheme = new ColorScheme(this);
    this.textStyles = new TextStyleList();
    this.linkService = new LinkService();
    this.borderImages = new BorderImages();
    this.borderSize = null;
    this.mediaSources = new MediaSources();
    this.language = new Language("en", "en");
    this.bookSelections = new BookSelections();
    this.highlightVerse = false;
  }

  public void addFeature(String name) {
    this.features.add(name);
  }

  public boolean hasFeature(String name) {
    return this.features.contains(name);
  }

  /**
   * A setting: the user's choice when there is one, else the definition's config.
   */
  public boolean isEnabled(String key) {
    // Needs attach first, since the preferences are null until then. A stored false overrides a
    // true config value.
    return this.getPreferences().getBoolean(key, this.getConfig().getBoolean(key));
  }

  public PaneMode getPaneMode() {
    // valueOf throws IllegalArgumentException when the stored string names no PaneMode constant.
    return PaneMode.valueOf(this.getPreferences().getString("pane-mode", PaneMode.SINGLE_PANE.name()));
  }

  public void setPaneMode(PaneMode mode) {
    this.getPreferences().putString("pane-mode", mode.name());
  }

  public BookSelections getBookSelections() {
    return this.bookSelections;
  }

  /**
   * True when the app has collections of books.
   */
  public boolean hasBibleText() {
    // The container is null until attach sets it.
    return this.getContainer().hasAnyVerses();
  }

  public boolean hasImages() {
    return this.hasFeature("has-images");
  }

  public boolean isAudioEnabled() {
    return this.hasFeature("has-audio");
  }

  public void setRepeatMode(RepeatMode mode) {
    this.getPreferences().putString("repeat-mode", mode.name());
  }

  public LinkService getLinkService() {
    return this.linkService;
  }

  public PushService getPushService() {
    // A new PushService on each call, fixed to the config value read now.
    return new PushService(this.getConfig().getBoolean("push-notifications"));
  }

  /**
   * The tags a plan file may use.
   */
  public TagRegistry getPlanTags() {
    return this.planTags;
  }

  public Language getLanguage() {
    return this.language;
  }

  public void setLanguage(Language language) {
    this.language = language;
  }

  // Styles and colours.

  public Map getStyleDefinitions() {
    return this.styleDefinitions;
  }

  public TextStyleList getTextStyles() {
    return this.textStyles;
  }

  public StyleList getStyles() {
    return this.styles;
  }

  public ColorScheme getColorScheme() {
    return this.colorScheme;
  }

  /**
   * The colour themes that the definition's theme colours name, in definition order.
   */
  public List getColorThemes() {
    List result = new ArrayList();
    // Definition order is the order the theme setting lists them in.
    Iterator i = this.colorScheme.getThemeNames().iterator();
    while (i.hasNext()) result.add(new ColorTheme((String)i.next()));
    return result;
  }

  /**
   * The value of a style's property, a colour name giving its colour in the current theme; null
   * when the style or property is not defined.
   */
  public String getStyleValue(String selector, String property) {
    StyleRule rule = this.styles.findStyle(selector);
    String value = rule != null ? rule.getProperty(property) : null;
    // The fallback is null, so a colour name the current theme lacks gives null, not the name.
    return value != null ? this.colorScheme.resolve(value, null) : null;
  }

  public String getBackgroundColor() {
    return this.getStyleValue("body", "background-color");
  }

  /**
   * A highlighted verse fades into the page's background.
   */
  public String getFadeToColor() {
    return this.getBackgroundColor();
  }

  /**
   * The "body" style, empty when the definition has none.
   */
  public Style getBaseStyle() {
    Style style = this.styles.findStyle("body");
    return style != null ? style : new Style("");
  }

  /**
   * The page layout, style "ui.layout"; empty when the definition has none.
   */
  public Style getLayoutOptions() {
    Style style = this.styles.findStyle("ui.layout");
    return style != null ? style : new Style("");
  }

  /**
   * The text size the user chose (setting "text-size"), else config "text-size"; 0 when neither
   * gives one.
   */
  public int getFontSize() {
    String size = this.getPreferences().getString("text-size", this.getConfig().getString("text-size"));
    // A negative number becomes 0.
    return size != null ? Math.max(0, TextUtils.toInt(size)) : 0;
  }

  public void increaseFontSize() {
    this.stepFontSize(1);
  }

  public void decreaseFontSize() {
    this.stepFontSize(-1);
  }

  /**
   * Stores the next listed size above (step 1) or below (step -1) the current one, if any.
   */
  private void stepFontSize(int step) {
    int size = this.getFontSize();
    // Step 1 walks the ascending list from the start and step -1 from the end, so the first match
    // is the nearest size: 17 gives "18" going up and "16" going down. At 32 going up or 14 going
    // down nothing is stored; with no size (0), going up gives "14".
    for (int i = step > 0 ? 0 : TEXT_SIZES.length - 1; i >= 0 && i < TEXT_SIZES.length; i += step) {
      int listed = Integer.parseInt(TEXT_SIZES[i]);
      if (step > 0 ? listed > size : listed < size) {
        this.getPreferences().putString("text-size", TEXT_SIZES[i]);
        return;
      }
    }
  }

  public boolean isHighlightVerse() {
    return this.highlightVerse;
  }

  /**
   * Asks the next page to highlight its target verse once.
   */
  public void setHighlightVerse(boolean highlightVerse) {
    // Kept in memory only, not in the preferences; reset clears it.
    this.highlightVerse = highlightVerse;
  }

  // Borders and media.

  /**
   * The definition allows borders when it gives border images.
   */
  public boolean canShowBorder() {
    return !this.borderImages.isEmpty();
  }

  public BorderImages getBorderImages() {
    return this.borderImages;
  }

  public BorderSize getBorderSize() {
    return this.borderSize;
  }

  public void setBorderSize(BorderSize borderSize) {
    this.borderSize = borderSize;
  }

  public MediaSources getMediaSources() {
    return this.mediaSources;
  }

  public String getVideoFormat() {
    return this.getConfig().getString("video-format");
  }

  public PictureBookPlayer getBloomPlayer() {
    return new PictureBookPlayer(this.getConfig().getBoolean("player-independent"));
  }

}
