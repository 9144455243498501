package data;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the images that pages show above their text from the assets.
 */
public class ImageLoader {
	private final AssetManager assets;

	public ImageLoader(AssetManager assets) {
		this.assets = assets;
	}

	/**
	 * The image at the asset path; an IOException when there is none, null when it is not an image.
	 */
	public Drawable loadDrawable(String path) throws IOException {
		// The stream closes whether decoding succeeds or not; the path names the image's source.
		try (InputStream in = assets.open(path)) {
			return Drawable.createFromStream(in, path);
		}
	}
}
