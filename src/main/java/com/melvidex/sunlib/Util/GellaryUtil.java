/*
 * Loads gallery images upright, and saves, deletes and media-scans bitmaps in an AFM folder on
 * external storage. getBitmapToUri resolves the URI to a local file through getFromMediaUri only
 * to read its EXIF orientation with getExifRotation, then rotates the bitmap decoded from the URI
 * itself. savePhotoToGallery returns a bare file name, which deletePhotoToGallery expects, joining
 * it back to the same folder.
 */
package com.melvidex.sunlib.Util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.melvidex.sunlib.Log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GellaryUtil
{
	static String SCHEME_FILE = "file";
	static String SCHEME_CONTENT = "content";

	/**
	 * Returns null when any step throws, including decoding; a file that can't be resolved only
	 * means rotation 0, since getExifRotation treats null as unrotated.
	 */
	public static Bitmap getBitmapToUri(Context _context, Uri _uri)
	{
		Bitmap bitmap = null;
		try {
			File file = getFromMediaUri(_context.getContentResolver(), _uri);
			int rotation = getExifRotation(file);
			
			bitmap = MediaStore.Images.Media.getBitmap(_context.getContentResolver(), _uri);
			Matrix matrix = new Matrix();
			switch(rotation) {
			case 90:
				matrix.postRotate(90f);
				break;
			case 180:
				matrix.postRotate(180f);
				break;
			case 270:
				matrix.postRotate(270f);
				break;
			}
			// Runs for every rotation; for 90 or 270 the width and height swap in the result.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch(Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * File URIs map to their path and content URIs to a column of the first query row; the result
	 * is null for a null URI, other schemes, no row, a missing or empty column, or a
	 * SecurityException.
	 */
	public static File getFromMediaUri(ContentResolver resolver, Uri uri)
	{
		if(uri == null) {
			return null;
		}
		if(SCHEME_FILE.equals(uri.getScheme())) {
			return new File(uri.getPath());
		} if(SCHEME_CONTENT.equals(uri.getScheme())) {
			String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME};
			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, filePathColumn, null, null, null);
				if(cursor != null && cursor.moveToFirst()) {
					int columnIndex = -1;
					// For this gallery authority the display name column is read instead of the
					// data path, so the File may hold only a name.
					if(uri.toString().startsWith("content://com.google.android.gallery3d")) {
						columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
					} else {
						columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					}
					if(columnIndex != -1) {
						String filePath = cursor.getString(columnIndex);
						if(!TextUtils.isEmpty(filePath)) {
							return new File(filePath);
						}
					}
				}
			} catch(SecurityException ignored) {
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}
		return null;	
	}
	
	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 degrees; absent, flipped or other values, a
	 * null file and read errors all give 0.
	 */
	public static int getExifRotation(File imageFile)
	{
		if (imageFile == null) return 0;

		try {	
			// Read orientation from EXIF data
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
			
		} 
		catch (IOException e) {
			Log.e("Error getting Exif data", e.toString());
			return 0;
		}
	}
	
	/**
	 * Reads the data column from the first row of a managed query; the cursor is taken to be
	 * non-empty, and a missing column throws.
	 */
	public static String getPath(Activity _activity, Uri uri) 
	{
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = _activity.managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	
	public static String getName(Activity _activity, Uri uri) 
	{
		String[] projection = { MediaStore.Images.ImageColumns.DISPLAY_NAME };
		Cursor cursor = _activity.managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	
	/**
	 * Writes the bitmap as JPEG at quality 90 into the AFM folder, named by the current
	 * milliseconds plus ".afm", and creates the folder if absent; returns that name without the
	 * folder, or null if writing fails.
	 */
	public static String savePhotoToGallery(Activity activity, Bitmap bmp)
	{
		String imageFileName = String.valueOf(System.currentTimeMillis()) + ".afm";
		File imageFileFolder = new File(Environment.getExternalStorageDirectory() + "/AFM/");
		if(!imageFileFolder.exists()) {
			imageFileFolder.mkdir();
		}
		File imageFile = new File(imageFileFolder, imageFileName);
		
		try (FileOutputStream out = new FileOutputStream(imageFile)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			imageFileName = null;
		}
		return imageFileName;
	}
	
	/**
	 * Returns true when the named file in the AFM folder existed and delete was called, false when
	 * it was absent.
	 */
	public static boolean deletePhotoToGallery(Activity activity, String fileName)
	{
		boolean isSuccess = false;
		
		File imageFile = new File(Environment.getExternalStorageDirectory() + "/AFM/" + fileName);
		if(!imageFile.exists()) {
			isSuccess = false;
		} else {
			imageFile.delete();
			isSuccess = true;
		}
		
		return isSuccess;
	}
	
	public static boolean deleteAllPhotoToGallery(Activity activity)
	{
		boolean isSuccess = false;
		
		File imageFileFolder = new File(Environment.getExternalStorageDirectory() + "/AFM/");
		if(!imageFileFolder.exists()) {
			isSuccess = false;
		} else {
			// Deletes only direct entries; the folder's own delete result is returned, so any
			// entry left behind makes it false.
			for (File f : imageFileFolder.listFiles()) f.delete();
			isSuccess = imageFileFolder.delete();
		}
		
		return isSuccess;
	}
	
	/**
	 * Asks the media scanner, by broadcast, to index the file at the given path so gallery apps
	 * can list it.
	 */
	public static void scanPhoto(Activity activity, String imageFileName)
	{
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(imageFileName);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		activity.sendBroadcast(mediaScanIntent);
	}
}
