package html;

/**
 * What a built page is for: a page of the app's web view, or a static HTML file.
 */
public enum OutputFormat {
	/**
	 * A static file keeps the browser's text selection; getStyleOptions turns it off only for APP.
	 */
	HTML,
	APP
}
