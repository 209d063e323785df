/*
 * Decodes, converts, saves and draws Android bitmaps, and checks file names for image extensions.
 * decodeFile reads the image bounds first, then decodes a subsampled copy and scales it to fit the
 * requested size. draw centres a bitmap, shrinking it first if needed. The rotate and mirror
 * variants build a transformed copy and pass it to draw or drawMirror. The remaining helpers
 * convert between Drawable, Bitmap and byte arrays, write a bitmap to a file, or mask a bitmap to
 * rounded corners.
 */
package com.mellenia.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.mellenia.backup.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageDecode {

	private static final boolean DBG = false;
	
	private static final String TAG = ImageDecode.class.getSimpleName();

	/**
	 * Only the file name is lowercased, so the match is case-insensitive only if the six suffix
	 * strings from resources are themselves lowercase.
	 */
	public static boolean isImageFile(Context context, String strfile) {

		if (strfile.toLowerCase().endsWith(context.getString(R.string.fjpeg))
				|| strfile.toLowerCase().endsWith(
						context.getString(R.string.fjpg))
				|| strfile.toLowerCase().endsWith(
						context.getString(R.string.fgif))
				|| strfile.toLowerCase().endsWith(
						context.getString(R.string.fpng))
				|| strfile.toLowerCase().endsWith(
						context.getString(R.string.fbmp))
				|| strfile.toLowerCase().endsWith(
						context.getString(R.string.fico))) {
			return true;
		}

		return false;
	}

	/**
	 * The drawable must report a positive intrinsic width and height, because those become the
	 * bitmap size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (DBG) Log.i(TAG, "drawable转bitmap.");
		// Opaque drawables get RGB_565, which has no alpha channel. Any other opacity gets
		// ARGB_8888 so transparency survives.
		Bitmap bitmap =
		Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888
						: Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// Bounds are set to the full bitmap so draw fills the canvas instead of using whatever
		// bounds the drawable had before.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		if (DBG) Log.i(TAG, "bitmap è½¬ drawable.");
		return new BitmapDrawable(bitmap);
	}

	public static byte[] bitmapToBytes(Bitmap bitmap) {
		if (DBG) Log.i(TAG, "bitmap è½¬ bytes.");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	public static Bitmap bytesToBimap(byte[] bytes) {
		if (DBG) Log.i(TAG, "bytes è½¬ bitmap.");
		// An empty array returns null without decoding. Undecodable bytes also give null, from
		// BitmapFactory.
		return bytes.length == 0 ? null : BitmapFactory.decodeByteArray(bytes,
				0, bytes.length);
	}

	/**
	 * Returns the result of compress. It returns false when the path has no parent directory or
	 * the file cannot be opened.
	 */
	public static boolean saveBitmap2file(Bitmap bmp, CompressFormat format,
			int quality, String pathFileName) {
		if (DBG) Log.i(TAG, "bit map è½¬ file.");
		boolean reuslt = false;
		OutputStream stream = null;
		try {
			File filename = null;

			filename = new File(pathFileName);
			if (filename != null) {
				// A bare name such as "a.png" has no parent File and is rejected rather than
				// written to the working directory.
				if (filename.getParentFile() != null) {

					if (filename.getParentFile().exists()
							&& filename.getParentFile().isDirectory()) {

					} else {
						// Missing parent directories are created. The result of mkdirs is not
						// checked, so a failure shows up as FileNotFoundException on open.
						filename.getParentFile().mkdirs();
					}
				} else {
					return false;
				}

			} else {
				return false;
			}

			stream = new FileOutputStream(pathFileName);
			reuslt = bmp.compress(format, quality, stream);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			FileOperator.closeQuietly(stream);
		}
		return reuslt;
	}

	/**
	 * Returns a bitmap fitted inside dWidth by dHeight with its aspect ratio kept. Images already
	 * within both limits are returned at full size. Returns null when the file is missing or
	 * cannot be decoded.
	 */
	public static Bitmap decodeFile(String pathname, double dWidth,
			double dHeight) {

		if (DBG) Log.i(TAG, "decode file.");
		Bitmap bitmap = null;

		boolean ratio = false;

		int b;
		FileInputStream boundsIn = null;
		FileInputStream decodeIn = null;
		try {

			// read only the image bounds first
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are
			// allocated. That is why a second stream is opened for the real decode.
			opts.inJustDecodeBounds = true;
			boundsIn = new FileInputStream(pathname);
			BitmapFactory.decodeStream(boundsIn, null,
					opts);

			int dx = opts.outWidth;
			int dy = opts.outHeight;

			Log.v(TAG, "decodeFile(), pathname2: " + pathname + ", dWidth: " + dx
					+ ", dHeight: " + dy);

			// halve the size until it fits to get the sample size
			b = 1;
			// Example: 4000x3000 into 800x600. Halving gives 2000x1500 (b=2), 1000x750 (b=3), then
			// 500x375 (b=4), which is strictly smaller on both sides, so the loop stops with b=4.
			// b grows by one per halving, not by powers of two.
			if ((double) dx > dWidth || (double) dy > dHeight) {
				ratio = true;
				for (;;) {
					if ((double) dx < dWidth && (double) dy < dHeight) {
						break;
					}
					dx /= 2;
					dy /= 2;
					b++;
				}
			}

			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			// RGB_565 halves memory compared with ARGB_8888 but drops alpha.
			bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			bfOptions.inDither = false;
			bfOptions.inSampleSize = b;
			decodeIn = new FileInputStream(pathname);
			bitmap = BitmapFactory.decodeStream(decodeIn,
					null, bfOptions);

			if (ratio && null != bitmap) {

				// Continuing the example, a 1000x750 decode gives 0.8 for both ratios. The smaller
				// ratio is applied uniformly, giving 800x600, so both sides fit.
				float scaleWidht = (float) dWidth / bitmap.getWidth();
				float scaleHeight = (float) dHeight / bitmap.getHeight();

				Matrix matrix = new Matrix();
				matrix.postRotate(0);
				if (scaleWidht > scaleHeight) {
					matrix.postScale(scaleHeight, scaleHeight);
				} else {
					matrix.postScale(scaleWidht, scaleWidht);
				}
				Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				// createBitmap can return the source itself when the matrix is identity. Recycling
				// is skipped in that case so the returned bitmap stays usable.
				if (resizedBitmap != bitmap) {
					bitmap.recycle();
				}
				return resizedBitmap;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			FileOperator.closeQuietly(boundsIn);
			FileOperator.closeQuietly(decodeIn);
		}

		return bitmap;
	}

	/**
	 * autofit draw
	 * 
	 * @param canvas
	 * @param bmp
	 * @param rect
	 */
	public static void draw(Canvas canvas, Bitmap bmp, Rect rect) {

		// Only the rect's size is used. Placement below is relative to the canvas origin, not to
		// rect.left and rect.top.
		int nWidth = rect.right - rect.left;
		int nHeight = rect.bottom - rect.top;

		int nBmpWidth = bmp.getWidth();
		int nBmpHeight = bmp.getHeight();

		// Only bitmaps larger than the rect are shrunk. Smaller ones are centred at their own
		// size. Example: a 400x100 bitmap in a 200x100 rect scales by min(0.5, 1) = 0.5 to 200x50
		// and is drawn at (0, 25).
		if (nBmpWidth > (rect.right - rect.left)
				|| nBmpHeight > (rect.bottom - rect.top)) {
			float scaleWidth = ((float) nWidth / nBmpWidth);
			float scaleHeight = ((float) nHeight / nBmpHeight);

			float scale = scaleHeight;
			if (scaleWidth < scaleHeight) {
				scale = scaleWidth;
			}
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);

			bmp = Bitmap.createBitmap(bmp, 0, 0, nBmpWidth, nBmpHeight, matrix,
					true);
		}

		int left = (nWidth - bmp.getWidth()) / 2;
		int top = (nHeight - bmp.getHeight()) / 2;

		canvas.drawBitmap(bmp, left, top, null);
	}

	/**
	 * The rotated copy is recycled after drawing, so callers keep ownership only of bmp.
	 */
	public static void drawRotate(Canvas canvas, Bitmap bmp, Rect rect,
			int rotate) {

		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);
		int nBmpWidth = bmp.getWidth();
		int nBmpHeight = bmp.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, nBmpWidth, nBmpHeight,
				matrix, true);
		draw(canvas, bitmap, rect);
		// The identity check keeps bmp alive when createBitmap returns the input unchanged, as
		// with a rotation of 0.
		if (null != bitmap && bitmap != bmp && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}

	}

	/**
	 * The image is fitted into the top two thirds of the rect height. A vertically flipped, fading
	 * reflection is drawn directly under it.
	 */
	public static void drawMirror(Canvas canvas, Bitmap bmp, Rect rect) {

		int nWidth = rect.right - rect.left;
		// Integer arithmetic: a rect height of 100 gives 200/3 = 66.
		int nHeight = (rect.bottom - rect.top) * 2 / 3;

		int nBmpWidth = bmp.getWidth();
		int nBmpHeight = bmp.getHeight();

		Bitmap newbmp = bmp;

		if (nBmpWidth > (rect.right - rect.left)
				|| nBmpHeight > nHeight) {

			float scaleWidth = ((float) nWidth / nBmpWidth);
			float scaleHeight = ((float) nHeight / nBmpHeight);

			float scale = scaleHeight;
			if (scaleWidth < scaleHeight) {
				scale = scaleWidth;
			}

			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);

			newbmp = Bitmap.createBitmap(bmp, 0, 0, nBmpWidth, nBmpHeight,
					matrix, true);
		}

		int left = (nWidth - newbmp.getWidth()) / 2;
		int top = (nHeight - newbmp.getHeight()) / 2;

		canvas.drawBitmap(newbmp, left, top, null);

		// draw the reflection flipped below the image
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.scale(1, -1);
		// After scale(1, -1) and this translate, a source y maps to 2*(h+top) - y. The copy drawn
		// at top therefore occupies h+top to 2h+top, mirrored, right under the image.
		canvas.translate(0, -(newbmp.getHeight() + top) * 2);
		canvas.drawBitmap(newbmp, left, top, null);
		canvas.restore();

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

		// fade the reflection out
		LinearGradient lg = new LinearGradient(0, 0, 0, newbmp.getHeight(),
				0xe0ffffff, 0x00000000, Shader.TileMode.CLAMP);
		p.setShader(lg);
		// MULTIPLY with a gradient running from nearly opaque white to transparent keeps the top
		// of the reflection close to the image and fades it toward the bottom.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

		canvas.save();
		// The fade rect is placed exactly over the reflection band computed above.
		canvas.translate(left, newbmp.getHeight() + top);
		canvas.drawRect(0, 0, nWidth, newbmp.getHeight(), p);
		canvas.restore();
	}

	/**
	 * Unlike drawRotate, the rotated copy is not recycled here.
	 */
	public static void drawRotateMirror(Canvas canvas, Bitmap bmp, Rect rect,
			int rotate) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);
		int nBmpWidth = bmp.getWidth();
		int nBmpHeight = bmp.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, nBmpWidth, nBmpHeight,
				matrix, true);
		drawMirror(canvas, bitmap, rect);
	}
	
	/**
	 * Returns a new ARGB_8888 bitmap the size of the input. Pixels outside a rounded rectangle of
	 * radius roundPx are left transparent.
	 */
	public static Bitmap drawRoundedCornerBitmap(Canvas canvas, Bitmap bitmap, float roundPx) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
        Canvas cvs = new Canvas(output);
     
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
     
        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent so the corners start empty.
        cvs.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        cvs.drawRoundRect(rectF, roundPx, roundPx, paint);
     
        // SRC_IN keeps source pixels only where the rounded rect was painted, so the fill colour
        // matters only for its alpha.
        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        cvs.drawBitmap(bitmap, rect, rect, paint);
     
        return output;
    }
}
