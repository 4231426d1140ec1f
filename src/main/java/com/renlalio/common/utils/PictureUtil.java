/*
 * Decodes, scales, rotates, stamps and writes Android bitmaps. The decoders share a two-pass
 * pattern: a bounds-only decode fills outWidth and outHeight, calculateInSampleSize turns those
 * into a power-of-two step, and a second decode returns the reduced bitmap. The resize helpers
 * then bring a bitmap to an exact long-side length. The angle from getExifInterfacePictureRotate
 * is applied when writeBitmapByToDisk writes the file. The four resizers recycle their input
 * whenever they return a new bitmap, and the four-argument writer recycles what it writes, so a
 * caller must treat a bitmap as consumed once it is handed over.
 */
package com.renlalio.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.text.format.Time;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*技巧：如果要想拍摄和读取满屏的照片用这句 getBitmapFromResourceId(res, R.drawable.stone_2560x1600,screen_width,screen_height);screen_width,screen_height为屏幕的宽和高*/
public class PictureUtil {
	/**
	 * 根据手机方向获得图片需要旋转的角度
	 * 
	 * @param orientation
	 * @param camera_facing
	 * @return
	 */
	public static int getPictureRotate(double orientation, int camera_facing) {
		// Buckets a 0–360 reading by its distance from the nearest axis: 30 gives 90, 60 and 100
		// give 0, 150 and 200 give -90, 250 and 300 give 180, and 340 gives 90. A negative reading
		// falls into the first branch and gives 90. A reading above 360, or NaN, matches no branch
		// and gives 0.
		int result = 0;
		if (orientation <= 90) {
			result = 0;
			if (orientation < 45) {
				result = 90;
			}
		} else if (orientation > 90 && orientation <= 180) {
			result = 0;
			if (180 - orientation < 45) {
				result = -90;
			}
		} else if (orientation > 180 && orientation <= 270) {
			result = 180;
			if (orientation - 180 < 45) {
				result = -90;
			}
		} else if (orientation > 270 && orientation <= 360) {
			result = 180;
			if (360 - orientation < 45) {
				result = 90;
			}
		}
		return result;
	}

	/**
	 * 获得Jpeg照片的旋转信息
	 * 
	 * @param picturePath
	 * @return
	 */
	public static int getExifInterfacePictureRotate(String picturePath) {
		// An IOException, a missing tag and every other tag value, such as the mirrored ones, all
		// leave the result at 0, so a caller cannot tell a failure from an upright photo.
		int degree = 0;
		ExifInterface exifInterface;
		try {
			exifInterface = new ExifInterface(picturePath);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				degree = 0;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 将图片写入路径为filePath的文件里
	 * 
	 * @param filePath
	 * @param bitmap
	 * @param quality
	 * @return
	 * @throws IOException
	 */
	public static boolean writeBitmapByToDisk(Bitmap bitmap, String filePath,
			int quality, float rotate) throws IOException {
		// The file is opened, and so truncated, before any work is done. If the FileOutputStream
		// constructor throws, nothing is open and the exception reaches the caller. The output is
		// JPEG whatever the path's extension, and quality is the 0–100 value that compress takes.
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(filePath));
		boolean isSuccess = false;
		try {
			// The rotation pivots on the centre, and createBitmap sizes its result to the rotated
			// bounds, so a 90 degree turn of a 400x300 bitmap gives 300x400. Both the input and
			// the rotated copy are recycled after compressing. If createBitmap returns the same
			// object, recycleBitMap skips the second, already recycled, copy.
			if (rotate != 0) {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				Matrix matrix = new Matrix();
				matrix.postRotate(rotate, width / 2F, height / 2F);
				Bitmap alterBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
						height, matrix, true);
				isSuccess = alterBitmap.compress(Bitmap.CompressFormat.JPEG,
						quality, bos);
				recycleBitMap(bitmap, alterBitmap);
			} else {
				isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, quality,
						bos);
				recycleBitMap(bitmap);
			}
			bos.flush();
		} finally {
			bos.close();
		}
		return isSuccess;
	}

	/**
	 * Unlike the rotating overload, this one does not recycle the bitmap, so the caller still owns
	 * it.
	 */
	public static boolean writeBitmapByToDisk(Bitmap bitmap, String filePath,
			int quality) throws IOException {
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(filePath));
		boolean isSuccess;
		try {
			isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG,
					quality, bos);
			bos.flush();
		} finally {
			bos.close();
		}
		return isSuccess;

	}

	/**
	 * 根据系统当前时间对一个小于等于原图大小的bitmap进行修饰
	 * 
	 * @param bitmap
	 */
	public static Bitmap decorateBitmapWithCurrentCalendar(Bitmap bitmap) {
		// Draws onto the given bitmap itself, which must be mutable, because a Canvas cannot wrap
		// an immutable bitmap.
		Time t = new Time();
		t.setToNow(); // 取得系统时间。
		// Time.month is zero-based, hence the +1. The fields are not zero-padded, so 9:05:03 on
		// March 2 reads as 3月2日   9:5:3.
		String tempStr = (t.month + 1) + "月" + t.monthDay + "日" + "   "
				+ t.hour + ":" + t.minute + ":" + t.second;
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		Typeface font = Typeface.create("宋体", Typeface.BOLD);
		paint.setColor(Color.RED);
		paint.setTypeface(font);
		paint.setTextSize(22);
		paint.setAntiAlias(true);
		canvas.drawBitmap(bitmap, 0, 0, null);
		// The baseline sits 20 pixels above the bottom edge and the text starts at the horizontal
		// midpoint, in 22-pixel bold red.
		canvas.drawText(tempStr, bitmapWidth / 2, bitmapHeight - 20, paint);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bitmap;
	}

	/**
	 * 根据原始图片和要求显示它的高和宽(reqWidth和reqHeight)，将它按2的倍数缩小
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Needs options already filled by an inJustDecodeBounds pass. For 4000x3000 asked down to
		// 800x600, the halves are 2000x1500. Step 1 passes (1500>600, 2000>800), step 2 passes
		// (750>600, 1000>800) and step 4 fails (375), so 4 is returned and the decode comes out at
		// 1000x750. When sampling happens at all, each side stays above the request. A failed
		// bounds pass leaves the sizes at -1, which gives 1.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Keep doubling while both halved dimensions stay above the
			// requested size
			while (halfHeight / inSampleSize > reqHeight
					&& halfWidth / inSampleSize > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * 根据原始图片和要求显示它的高和宽(reqWidth和reqHeight)，按较短边的比例计算缩小倍数
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static int getScaleInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Unlike calculateInSampleSize, this scales only when both sides exceed the request, and
		// it uses the shorter side's ratio with no power-of-two rule. For example, 1000 wide and
		// 3000 high against 300x600 gives 1000/300 = 3 by integer division.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight && width > reqWidth) {
			if (width < height)
				inSampleSize = Math.round(width / reqWidth);
			else
				inSampleSize = Math.round(height / reqHeight);
		}
		return inSampleSize;
	}

	/**
	 * Returns the bitmap decoded at calculateInSampleSize's step, or null if the resource cannot
	 * be decoded. Exact sizing is left to the resize helpers.
	 */
	public static Bitmap getBitmapFromResourceId(Resources res, int resourceId,
			int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resourceId, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resourceId, options);

	}

	/**
	 * The returned options carry outWidth and outHeight from a bounds pass, with inSampleSize left
	 * unset, ready for either sample-size method.
	 */
	public static BitmapFactory.Options getOptions(Resources res, int resourceId) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resourceId, options);
		return options;
	}

	/**
	 * 由图片路径得到bitmap
	 * 
	 * @param filepath
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static Bitmap getBitmapFromFilePath(String filepath,
			int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// A missing or undecodable file makes both passes fail, so null is returned.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepath, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filepath, options);

	}

	/**
	 * 由输入流得到bitmap
	 * 
	 * @param is
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static Bitmap getBitmapFromStream(InputStream is, int reqWidth,
			int reqHeight) {

		// The stream is read to its end (and closed), so both decode passes can run on the bytes.
		try {
			// An IOException while reading gives null, the same value a failed decode gives.
			return getBitmapFromByteArray(IOstreamUtil.readBytesFromInputByteArrayOutputStream(is),
					reqWidth, reqHeight);
		} catch (IOException e) {
			return null;
		}

	}

	/**
	 * 根据图片路径filepath得到以destWidth和 destHeight为显示大小的宽和高的图片
	 * 
	 * @param filepath
	 *            原图片路径
	 * @param destWidth
	 *            返回的图片Bitmap的显示宽度
	 * @param destHeight
	 *            返回的图片Bitmap的显示高度
	 * @return
	 */
	public static Bitmap getBitmapFromFilePath(String filepath,
			int destWidth, int destHeight, int rotateAngle) {
		// Rotation is applied after sampling, so a 90 degree turn of a 1000x750 decode yields
		// 750x1000. createBitmap places the rotated result at the origin, so no pivot is needed.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepath, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, destWidth,
				destHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap primalBitmap = BitmapFactory.decodeFile(filepath, options);
		if (rotateAngle != 0 && primalBitmap != null) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotateAngle);
			primalBitmap = Bitmap.createBitmap(primalBitmap, 0, 0,
					primalBitmap.getWidth(), primalBitmap.getHeight(), matrix,
					true);
		}
		return primalBitmap;
	}

	/**
	 * 根据图片byte数组，返回一个宽为reqWidth和高为reqHeight的bitmap
	 * 
	 * @param bytes
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static Bitmap getBitmapFromByteArray(byte[] bytes, int reqWidth,
			int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// bytes must be non-null. Both passes read the same array, which is why streams are first
		// turned into bytes.
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

	}

	/**
	 * 根据文件的FileDescriptor 展开bitmap
	 * 
	 * @param fd
	 * @param newWidth
	 * @param newHeight
	 * @return
	 */
	public static Bitmap getBitmapFromFileDescriptor(FileDescriptor fd,
			int newWidth, int newHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fd, null, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, newWidth,
				newHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fd, null, options);

	}

	/**
	 * 及时释放bitmap占用的内存，在gc的基础上加以加速
	 */
	public static void recycleBitMap(Bitmap... bitmapArray) {
		// A call with no arguments, with nulls, or with the same bitmap twice has no extra effect:
		// nulls are skipped, and the second copy is already recycled.
		if (bitmapArray != null && bitmapArray.length > 0) {
			for (Bitmap bitmap : bitmapArray) {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * 将照片文件缩小，压缩，处理旋转角度
	 */
	public static void resizePhotoFile(String filePath, int width, int height) {
		Bitmap primalBitmap = null;
		Bitmap thumbBitmap = null;
		try {
			// The angle is read before the file at the same path is rewritten, because writing
			// replaces the photo whose tags are being read. Any exception, including the one
			// thrown for a null bitmap from a failed decode, ends the method quietly.
			int rotateAngle = getExifInterfacePictureRotate(filePath);
			primalBitmap = getBitmapFromFilePath(filePath, width, height);
			// extractThumbnail recycles primalBitmap when it returns a new bitmap, and
			// writeBitmapByToDisk then recycles the thumbnail.
			thumbBitmap = extractThumbnail(primalBitmap, width);
			writeBitmapByToDisk(thumbBitmap, filePath, 80, rotateAngle);
		} catch (Exception e) {
		}
	}

	/**
	 * 按比例等比缩放图片
	 * 
	 * @param bitmap
	 * @param length
	 *            :bitmap的最长边
	 * @return
	 */
	public static Bitmap extractThumbnail(final Bitmap bitmap, int length) {
		Bitmap thumb_bmp = null;
		// length becomes the long side and the short side keeps the aspect ratio. For example,
		// 4000x3000 with length 1000 has a ratio of 1.333 and becomes 1000x750, and 3000x4000
		// becomes 750x1000. A square bitmap, or one whose long side already equals length, is
		// returned as is and not recycled. ThumbnailUtils centre-crops to the target, which here
		// differs from the scaled image only by rounding.
		int b_width = bitmap.getWidth();
		int b_height = bitmap.getHeight();
		double realScale = b_width / ((double) b_height * 1.0);
		try {
			if (b_width > b_height && b_width != length) {
				thumb_bmp = ThumbnailUtils.extractThumbnail(bitmap, length,
						(int) Math.round(length / realScale));
			} else if (b_width < b_height && b_height != length) {

				thumb_bmp = ThumbnailUtils.extractThumbnail(bitmap,
						(int) Math.round(length * realScale), length);
			} else {

				thumb_bmp = bitmap;
			}
			if (bitmap != null && bitmap != thumb_bmp && !bitmap.isRecycled())
				bitmap.recycle();
		} catch (Exception e) {
			// Any exception from the thumbnail call yields null.
			thumb_bmp = null;
		}
		return thumb_bmp;
	}

	/**
	 * 按比例缩放图片
	 * 
	 * @param bitmap
	 * @param length
	 *            :bitmap的最长边
	 * @return
	 */
	public static Bitmap getRateBitmap(final Bitmap bitmap, double rate,
			int length) {
		Bitmap thumb_bmp = null;
		// rate is the short side over the long side and is not taken from the bitmap. For example,
		// 4000x3000 with rate 0.5 and length 1000 targets 1000x500. Because ThumbnailUtils
		// centre-crops, the top and bottom of the picture are cut rather than squeezed. Portrait
		// input swaps the two target sides.
		int b_width = bitmap.getWidth();
		int b_height = bitmap.getHeight();
		try {
			if (b_width > b_height && b_width != length) {
				thumb_bmp = ThumbnailUtils.extractThumbnail(bitmap, length,
						(int) Math.round(length * rate));
			} else if (b_width < b_height && b_height != length) {

				thumb_bmp = ThumbnailUtils.extractThumbnail(bitmap,
						(int) Math.round(length * rate), length);
			} else {

				thumb_bmp = bitmap;
			}
			if (bitmap != null && bitmap != thumb_bmp && !bitmap.isRecycled())
				bitmap.recycle();
		} catch (Exception e) {
			thumb_bmp = null;
		}
		return thumb_bmp;
	}

	public static Bitmap getRateScaleBitmap(final Bitmap bitmap, double rate,
			int length) {
		Bitmap thumb_bmp = null;
		// Stretches rather than crops: each axis gets its own scale. For example, 4000x3000 with
		// rate 0.5 and length 1000 is drawn at 0.25 across and 0.1667 down into a new 1000x500
		// ARGB_8888 bitmap. Unlike getRateBitmap, nothing here catches exceptions.
		int b_width = bitmap.getWidth();
		int b_height = bitmap.getHeight();
		int new_height = (int) Math.round(length * rate);
		Matrix matrix = new Matrix();
		Canvas canvas;
		if (b_width > b_height && b_width != length) {
			thumb_bmp = Bitmap.createBitmap(length, new_height,
					Bitmap.Config.ARGB_8888);
			matrix.postScale(length * 1.0f / b_width, new_height * 1.0f
					/ b_height);
			canvas = new Canvas(thumb_bmp);
			canvas.drawBitmap(bitmap, matrix, null);
		} else if (b_width < b_height && b_height != length) {
			// In the portrait case the target is length*rate wide and length high, so 3000x4000
			// becomes 500x1000, at scales of 500/3000 and 1000/4000.
			thumb_bmp = Bitmap.createBitmap(((int) Math.round(length * rate)),
					length, Bitmap.Config.ARGB_8888);
			matrix.postScale(new_height * 1.0f / b_width, length * 1.0f
					/ b_height);
			canvas = new Canvas(thumb_bmp);
			canvas.drawBitmap(bitmap, matrix, null);
		} else {
			thumb_bmp = bitmap;
		}
		if (bitmap != null && bitmap != thumb_bmp && !bitmap.isRecycled())
			bitmap.recycle();
		return thumb_bmp;
	}

	/**
	 * 按比例缩放图片
	 * 
	 * @param bitmap
	 * @param length
	 *            :bitmap的最长边
	 * @return
	 */
	public static Bitmap resizeBitmap(final Bitmap bitmap, double rate,
			int length) {
		Bitmap resizedBitmap = null;
		// Targets the same sizes as getRateScaleBitmap, produced by createScaledBitmap with
		// filtering. In portrait the two sizes swap, so 3000x4000 with rate 0.5 and length 1000
		// becomes 500x1000.
		int b_width = bitmap.getWidth();
		int b_height = bitmap.getHeight();
		int new_width = length;
		int new_height = (int) Math.round(length * rate);
		if (b_width > b_height && b_width != length) {
			resizedBitmap = Bitmap.createScaledBitmap(bitmap, new_width,
					new_height, true);
		} else if (b_width < b_height && b_height != length) {
			resizedBitmap = Bitmap.createScaledBitmap(bitmap, new_height,
					new_width, true);
		} else {
			resizedBitmap = bitmap;
		}
		if (bitmap != null && bitmap != resizedBitmap && !bitmap.isRecycled())
			bitmap.recycle();
		return resizedBitmap;
	}

	/** Decodes a drawable resource at full size. */
	public static Bitmap readBitmap(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * Writes the photo srcPath to dstPath as a JPEG at quality 80, scaled by resizeBitmap to the
	 * long side length and the side ratio rate, with its EXIF angle baked in. False on failure.
	 */
	public static boolean saveScaledImage(String srcPath, String dstPath, double rate, int length) {
		// The decode asks for length by length*rate, which only reaches the nearest power-of-two
		// step. resizeBitmap then sets the exact size and recycles the decoded bitmap, and the
		// writer recycles the result. A null decode short-circuits to false before anything is
		// written.
		Bitmap bitmap = getBitmapFromFilePath(srcPath, length, (int) Math.round(length * rate));
		try {
			return bitmap != null && writeBitmapByToDisk(resizeBitmap(bitmap, rate, length), dstPath,
					80, getExifInterfacePictureRotate(srcPath));
		} catch (IOException e) {
			return false;
		}
	}

}
