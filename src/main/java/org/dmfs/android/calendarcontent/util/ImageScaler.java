package org.dmfs.android.calendarcontent.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import org.dmfs.logging.Logger;

import java.io.ByteArrayOutputStream;

/**
 * A helper class that downscales an image to given bounds and encodes it as PNG.
 * 
 * The operations are executed only when {@link #encodeToPng()} is called.
 */
public final class ImageScaler
{
	private final static String tag = ImageScaler.class.getCanonicalName();

	/**
	 * The original width of an image.
	 */
	public final int originalWidth;
	/**
	 * The original height of an image.
	 */
	public final int originalHeight;

	private final Bitmap bitmap;
	private final byte[] data;

	private int offsetX = 0;
	private int offsetY = 0;
	private int width;
	private int height;
	private float scale = 1;


	/**
	 * Create a new {@link ImageScaler} from the given image data.
	 * 
	 * @param data
	 * @throws IllegalArgumentException
	 *             If the data can't be decoded.
	 */
	public ImageScaler(byte[] data)
	{
		this.data = data;
		// decodeByteArray returns null for undecodable data, which turns into the exception below.
		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

		if (bitmap == null)
		{
			throw new IllegalArgumentException("Could not decode image data.");
		}

		// The working size starts at the full image, so encodeToPng returns the data unchanged
		// unless bounds force scaling.
		originalWidth = width = bitmap.getWidth();
		originalHeight = height = bitmap.getHeight();
	}


	/**
	 * Sets the upper bounds for the bitmap. The bitmap will get scaled if it exceeds the boundaries.
	 * 
	 * @param maxWidth
	 *            max width of the image.
	 * @param maxHeight
	 *            max height of the image.
	 */
	public void setBounds(int maxWidth, int maxHeight)
	{
		// The scale is only ever lowered. A later call with bounds that fit keeps the earlier
		// scale.
		if (width > maxWidth || height > maxHeight)
		{
			// The smaller ratio keeps the aspect ratio. Example: 2000x1000 within 500x500 gives
			// min(0.25, 0.5) = 0.25, so 500x250.
			scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
		}
	}


	/**
	 * Encode the image and apply all operations.
	 * 
	 * @return A byte array with the PNG encoded image, or the original data if nothing had to be changed.
	 */
	public byte[] encodeToPng()
	{
		Bitmap actual;

		if (scale < 1f)
		{
			// scale if needed
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			// The matrix is applied to the region given by offset, width and height, with
			// filtering.
			actual = Bitmap.createBitmap(bitmap, offsetX, offsetY, width, height, matrix, true);
			Logger.info(tag, "cropped & scaled image from " + originalWidth + "x" + originalHeight + " down to " + actual.getWidth() + "x" + actual.getHeight());
		}
		else if (width < originalWidth || height < originalHeight)
		{
			actual = Bitmap.createBitmap(bitmap, offsetX, offsetY, width, height);
			Logger.info(tag,
				"cropped photo image " + originalWidth + "x" + originalHeight + " to " + actual.getWidth() + "x" + actual.getHeight());
		}
		else
		{
			// When nothing changed, the caller gets the original bytes, which may not be PNG.
			return data;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless; the quality value 100 has no effect on the output.
		actual.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
