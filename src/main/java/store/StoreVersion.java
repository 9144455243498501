package store;

/**
 * The collection being read, as the pages see it: its layout.
 */
public class StoreVersion {
	private final StoreLayout layout;

	public StoreVersion(boolean rightToLeft) {
		// The right-to-left flag becomes the layout's right alignment.
		this.layout = new StoreLayout(rightToLeft);
	}

	public StoreLayout getLayout() {
		return this.layout;
	}
}
