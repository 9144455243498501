package store;

/**
 * The page layout of a collection: whether its text is aligned to the right.
 */
public class StoreLayout {
	private final boolean rightAligned;

	public StoreLayout(boolean rightAligned) {
		this.rightAligned = rightAligned;
	}

	public boolean isRightAligned() {
		return this.rightAligned;
	}
}
