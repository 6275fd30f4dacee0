/*
 * Shrinks and rotates an image file in place, and decodes image files into bitmaps of a fixed
 * size. Decode failures and running out of memory are logged and end the call early rather than
 * being thrown. correctImageRotationAndSize collects a scale step and an EXIF rotation step in one
 * Matrix and redraws the bitmap through it once. It then overwrites the file as JPEG and marks its
 * EXIF orientation as normal, so the already rotated pixels are not turned again. The decodeFile
 * overloads decode the full image and then stretch it to the requested size.
 */
package com.melvovel.aiqcore.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class with utils for working with bitmap images.
 */
public final class BitmapUtils {
	private static final String TAG = BitmapUtils.class.getSimpleName();

	public static void correctImageRotationAndSize(String path, int allowedSize, int quality) throws IOException {
		Bitmap bitmap = null;

		// Load bitmap
		try {
			// The whole image is decoded at full size before any scaling, so a large file can run
			// out of memory here.
			bitmap = BitmapFactory.decodeFile(path);
		} catch(OutOfMemoryError oome) {
			Log.e(TAG, "Ran out of memory while trying to load/resize bitmap [path]: [" + path + "]");
			// Returns without touching the file; the caller gets no exception for either failure.
			return;
		}
		if (bitmap == null) {
			Log.w(TAG, "Failed to decode bitmap (file may be corrupt) [path]: [" + path + "]");
			return;
		}

		Matrix matrix = new Matrix();

		// Resize image
		int originalWidth = bitmap.getWidth();
		int originalHeight = bitmap.getHeight();
		float allowedSizeFloat = allowedSize;
		float widthScaleFactor = allowedSizeFloat / originalWidth;
		float heightScaleFactor = allowedSizeFloat / originalHeight;
		// Picks the smaller factor so both sides fit. For example, allowedSize 1000 and a
		// 4000x3000 image give 0.25 and 0.333, so 0.25 is used and the result is 1000x750.
		float scaleFactor = widthScaleFactor < heightScaleFactor ? widthScaleFactor : heightScaleFactor;
		// Images that already fit are never enlarged: a factor of 1 or more leaves the matrix
		// without a scale.
		if (scaleFactor < 1.0) {
			float newWidth = originalWidth * scaleFactor;
			float newHeight = originalHeight * scaleFactor;
			Log.d(TAG, "Reducing bitmap size [scaleFactor, oldWidth, oldHeight, newWidth, newHeight]: " +
				"[" + scaleFactor + ", " + originalWidth + ", " + originalHeight + ", " + newWidth + ", " + newHeight + "]");
			matrix.setScale(scaleFactor, scaleFactor);
		}

		// Check orientation from EXIF data
		ExifInterface ei = new ExifInterface(path);
		// A missing tag reads as UNDEFINED. Flip and transpose values also fall to the default
		// branch and get no correction.
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		int rotationAngle = 0;
		switch(orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90: rotationAngle = 90; break;
			case ExifInterface.ORIENTATION_ROTATE_180: rotationAngle = 180; break;
			case ExifInterface.ORIENTATION_ROTATE_270: rotationAngle = 270; break;
			default:
				Log.d(TAG, "None/unsupported EXIF orientation, not applying any rotation [orientation]: [" + exifOrientationToString(orientation) + "]");
		}
		if (rotationAngle > 0) {
			Log.d(TAG, "Correcting orientation based on EXIF data [orientation]: [" + exifOrientationToString(orientation) + "]");
			// postRotate applies the rotation after the scale already held in the matrix.
			matrix.postRotate(rotationAngle);
		}
		try {
			// Save the bitmap (including transformations)
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// createBitmap can return the source itself when nothing changes, so only a separate
			// copy allows the source to be recycled.
			if (rotatedBitmap != bitmap) {
				bitmap.recycle();
			}
			boolean success;
			// Closed before the EXIF data below is rewritten, also when compress fails.
			try (FileOutputStream fos = new FileOutputStream(path)) {
				success = rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			}
			if (!success) throw new IOException("Failed to save rotated bitmap to file [path]: ["+ path + "]");
			Log.v(TAG, "Successfully saved transformed bitmap [path]: ["+ path + "]");
			rotatedBitmap.recycle();

			// After transformation, update orientation
			ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
			// ei was read before the file was overwritten, so this writes its earlier tags, now
			// with a NORMAL orientation, into the new JPEG.
			ei.saveAttributes();
		} catch(OutOfMemoryError oome) {
			// Only logged; the method still returns normally.
			Log.e(TAG, "Ran out of memory while trying to transform bitmap [path]: [" + path + "]");
		}
	}

	public static Bitmap decodeFile(String path, int width, int height) {
		return decodeFile(new File(path), width, height);
	}

	/**
	 * Returns null for a missing file, an undecodable file, running out of memory or any other
	 * exception, such as a width or height of zero. The output is exactly width by height, so the
	 * aspect ratio is not kept: 400x200 asked as 100x100 is squashed.
	 */
	public static Bitmap decodeFile(File file, int width, int height) {
		Bitmap bmp;

		if(!file.exists()) {
			return null;
		}

		try {
			Bitmap decodeBitmap = BitmapFactory.decodeFile(file.getPath());
			if (decodeBitmap == null) {
				Log.w(TAG, "Failed to decode bitmap (file may be corrupt) [path]: [" + file.getPath() + "]");
				return null;
			}

			bmp = Bitmap.createScaledBitmap(decodeBitmap, width, height, true);
			if (bmp != decodeBitmap) {
				decodeBitmap.recycle();
			}
		} catch(OutOfMemoryError oome) {
			Log.w(TAG, "Out of memory while decoding bitmap (file probably too large) [path]: [" + file.getPath() + "]");
			return null;
		} catch(Exception e) {
			Log.w(TAG, "Exception while decoding bitmap (file may be corrupt) [path]: [" + file.getPath() + "]", e);
			return null;
		}

		return bmp;
	}

	/**
	 * Used only to build log text; values it does not list print as "(UNKNOWN)".
	 */
	private static String exifOrientationToString(int orientation) {
		switch(orientation) {
			case ExifInterface.ORIENTATION_UNDEFINED: return "UNDEFINED";
			case ExifInterface.ORIENTATION_NORMAL: return "NORMAL";
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: return "FLIP_HORIZONTAL";
			case ExifInterface.ORIENTATION_ROTATE_180: return "ROTATE_180";
			case ExifInterface.ORIENTATION_FLIP_VERTICAL: return "FLIP_VERTICAL";
			case ExifInterface.ORIENTATION_TRANSPOSE: return "TRANSPOSE";
			case ExifInterface.ORIENTATION_ROTATE_90: return "ROTATE_90";
			case ExifInterface.ORIENTATION_TRANSVERSE: return "TRANSVERSE";
			case ExifInterface.ORIENTATION_ROTATE_270: return "ROTATE_270";
			default: return "(UNKNOWN)";
		}
	}

	private BitmapUtils() {
		// Intentionally left empty!
	}
}
