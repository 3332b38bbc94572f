package com.zalderia.ezj.utils.photo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Avatar picking: starts the camera or the album, then the system crop, with request codes
 * 2107 (camera), 2106 (album) and 2108 (crop). Results go to the activity's onActivityResult,
 * which passes camera and album data back here; the crop returns its bitmap as the "data" extra.
 */
public class CropHelper {
	private static final int HEADER_ALBUM = 2106;
	private static final int HEADER_CAMERA = 2107;
	private static final int HEADER_CROP = 2108;
	/** Side in pixels of the square bitmap the crop returns. */
	private static final int CROP_SIZE = 200;

	private Activity mActivity;
	/** Working file the camera's photo is saved to before cropping. */
	private String mPath;

	public CropHelper(Activity activity, String path) {
		mActivity = activity;
		mPath = path;
	}

	/** Opens the camera, which returns its photo as the "data" bitmap extra. */
	public void startCamera() {
		start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), HEADER_CAMERA);
	}

	/** Opens the gallery to pick one image. */
	public void startAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		start(intent, HEADER_ALBUM);
	}

	/**
	 * Saves the camera's "data" bitmap to the working file and crops it, or crops the URI the
	 * camera returned instead; does nothing when the capture was cancelled.
	 */
	public void getDataFromCamera(Intent data) {
		if (data == null) {
			return;
		}
		if (data.getParcelableExtra("data") != null) {
			savePhoto(data, mPath);
			startCrop(Uri.fromFile(new File(mPath)));
		} else if (data.getData() != null) {
			startCrop(data.getData());
		}
	}

	/** Crops the picked image's URI; does nothing when the pick was cancelled. */
	public void getDataFromAlbum(Intent data) {
		if (data != null && data.getData() != null) {
			startCrop(data.getData());
		}
	}

	/** Opens the system crop on uri as a 1:1 square, returning the bitmap in the result. */
	private void startCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP_SIZE);
		intent.putExtra("outputY", CROP_SIZE);
		intent.putExtra("return-data", true);
		start(intent, HEADER_CROP);
	}

	/** Writes the crop result's "data" bitmap to path as PNG; does nothing without one. */
	public void savePhoto(Intent data, String path) {
		if (data == null) {
			return;
		}
		Bitmap bitmap = data.getParcelableExtra("data");
		if (bitmap == null) {
			return;
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void start(Intent intent, int requestCode) {
		try {
			mActivity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			// No camera, gallery or crop app on this device.
			e.printStackTrace();
		}
	}
}
