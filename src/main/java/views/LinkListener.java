package views;

/**
 * Told when a link in a web view's page is clicked; each view's owner says what a link does.
 */
public abstract class LinkListener {
	// Raised with the clicked link's URL
	public abstract void onLinkClicked(String link);
}
