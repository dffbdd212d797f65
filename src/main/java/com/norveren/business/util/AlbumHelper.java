/*
 * Reads the device's external image store through the application ContentResolver and turns its
 * rows into LocalPic objects, returned either as one flat list or grouped into LocalAlbum objects.
 * The first two methods run two queries in a fixed order. Thumbnails come first and are stored in
 * a map from image id to thumbnail path; each image row then looks up its thumbnail by id. The two
 * later methods make a single query limited to JPEG and PNG rows, keep only each file path, and
 * group by parent folder where albums are built. On success each method passes its elapsed
 * milliseconds to LogUtil.d.
 */
package com.norveren.business.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Thumbnails;

import com.norveren.business.base.BaseApplication;
import com.norveren.business.entry.LocalAlbum;
import com.norveren.business.entry.LocalPic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AlbumHelper {

	/**
	 * 检索本地所有图片
	 * 
	 * @return
	 */
	public static ArrayList<LocalPic> getLocalPicList() {
		long millis = System.currentTimeMillis();
		ContentResolver cr = BaseApplication.getInstance().getContentResolver();
		HashMap<String, String> thumbnailList = new HashMap<String, String>();
		ArrayList<LocalPic> tmpList = new ArrayList<LocalPic>();
		String[] projection1 = { Thumbnails.IMAGE_ID, Thumbnails.DATA };
		// The thumbnail map must be filled before the image query runs, because each image row
		// reads its thumbnail path from it.
		Cursor cursor1 = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, projection1, null,
				null, Thumbnails.IMAGE_ID + " DESC");

		// This method returns null, not an empty list, when either query gives no cursor, so
		// callers must handle null.
		if (cursor1 == null)
			return null;

		while (cursor1.moveToNext()) {
			// If an image id has several thumbnail rows, the path read last overwrites the earlier
			// ones.
			thumbnailList.put(cursor1.getString(0), cursor1.getString(1));
		}
		cursor1.close();

		String[] projection2 = { Images.Media._ID, Images.Media.DATA,
				Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME };
		// Sorted by _ID descending, so the returned list holds the highest ids first.
		Cursor cursor2 = cr.query(Images.Media.EXTERNAL_CONTENT_URI, projection2,
				null, null, Images.Media._ID + " DESC");

		if (cursor2 == null)
			return null;

		while (cursor2.moveToNext()) {
			LocalPic localPic = new LocalPic();
			localPic.setImageId(cursor2.getString(0));
			localPic.setImagePath(cursor2.getString(1));
			localPic.setBucketId(cursor2.getString(2));
			localPic.setBucketName(cursor2.getString(3));
			// An image with no thumbnail row gets a null thumbnail path.
			localPic.setThumbnailPath(thumbnailList.get(cursor2.getString(0)));

			tmpList.add(localPic);
		}
		cursor2.close();
		LogUtil.d("photo_time", (System.currentTimeMillis() - millis) + "");
		return tmpList;
	}

	/**
	 * 获取本地所有相册的所有图片
	 * 
	 * @return
	 */
	public static ArrayList<LocalAlbum> getLocalAlbum() {
		long millis = System.currentTimeMillis();
		ContentResolver cr = BaseApplication.getInstance().getContentResolver();
		HashMap<String, String> thumbnailList = new HashMap<String, String>();
		ArrayList<LocalAlbum> tmpList = new ArrayList<LocalAlbum>();
		HashMap<String, ArrayList<LocalPic>> dateMap = new HashMap<String, ArrayList<LocalPic>>();

		String[] projection1 = { Thumbnails.IMAGE_ID, Thumbnails.DATA };
		Cursor cursor1 = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, projection1, null,
				null, Thumbnails.IMAGE_ID + " DESC");
		// Unlike getLocalPicList, no cursor here gives an empty list.
		if (cursor1 == null)
			return tmpList;

		while (cursor1.moveToNext()) {
			thumbnailList.put(cursor1.getString(0), cursor1.getString(1));
		}
		cursor1.close();

		String[] projection2 = { Images.Media._ID, Images.Media.DATA,
				Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor2 = cr.query(Images.Media.EXTERNAL_CONTENT_URI, projection2,
				null, null, Images.Media._ID + " DESC");
		if (cursor2 == null)
			return tmpList;

		while (cursor2.moveToNext()) {
			LocalPic localPic = new LocalPic();
			localPic.setImageId(cursor2.getString(0));
			localPic.setImagePath(cursor2.getString(1));
			localPic.setBucketId(cursor2.getString(2));
			localPic.setBucketName(cursor2.getString(3));
			localPic.setThumbnailPath(thumbnailList.get(cursor2.getString(0)));

			// Pictures are grouped by bucket id, and within a group they keep the query order,
			// highest _ID first. Rows with a null bucket id share one group, since HashMap accepts
			// a null key.
			if (dateMap.containsKey(localPic.getBucketId())) {
				dateMap.get(localPic.getBucketId()).add(localPic);
			} else {
				ArrayList<LocalPic> tmpArrayList = new ArrayList<LocalPic>();
				tmpArrayList.add(localPic);
				dateMap.put(localPic.getBucketId(), tmpArrayList);
			}
		}
		cursor2.close();

		// HashMap iteration order is unspecified, so albums come back in no defined order; each
		// album is built from one non-empty group.
		for (Map.Entry<String, ArrayList<LocalPic>> entry : dateMap.entrySet()) {
			LocalAlbum localAlbum = new LocalAlbum(entry.getValue());
			tmpList.add(localAlbum);
		}

		LogUtil.d("photo_time", (System.currentTimeMillis() - millis) + "");
		return tmpList;
	}

	/**
	 * 检索本地所有jpeg和png图片
	 * 
	 * @return
	 */
	public static ArrayList<LocalPic> getLocalPicList2()
			throws SQLiteDiskIOException {
		long millis = System.currentTimeMillis();
		ContentResolver cr = BaseApplication.getInstance().getContentResolver();
		ArrayList<LocalPic> tmpList = new ArrayList<LocalPic>();

		Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// A null projection returns all columns. The two placeholders are bound to the MIME types
		// in order, and rows come newest date_modified first. Only the image path is copied into
		// each LocalPic.
		Cursor mCursor = cr.query(mImageUri, null, "mime_type=? or mime_type=?",
				new String[] { "image/jpeg", "image/png" }, "date_modified desc");
		// A null cursor gives an empty list, and no timing is logged.
		if (mCursor != null) {
			while (mCursor.moveToNext()) {
				String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
				LocalPic localPic = new LocalPic();
				localPic.setImagePath(path);
				tmpList.add(localPic);
			}
			mCursor.close();
			LogUtil.d("photo_time", (System.currentTimeMillis() - millis) + "");
		}
		return tmpList;

	}

	/**
	 * 获取本地所有相册的所有图片,按所在文件夹分组
	 * 
	 * @return
	 */
	public static ArrayList<LocalAlbum> getLocalAlbum2()
			throws SQLiteDiskIOException {
		long millis = System.currentTimeMillis();
		ContentResolver cr = BaseApplication.getInstance().getContentResolver();
		ArrayList<LocalAlbum> tmpList = new ArrayList<LocalAlbum>();
		HashMap<String, ArrayList<LocalPic>> dateMap = new HashMap<String, ArrayList<LocalPic>>();

		Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor mCursor = cr.query(mImageUri, null, "mime_type=? or mime_type=?",
				new String[] { "image/jpeg", "image/png" }, "date_modified desc");
		if (mCursor == null)
			return tmpList;
		while (mCursor.moveToNext()) {
			String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
			LocalPic localPic = new LocalPic();
			localPic.setImagePath(path);
			// Pictures whose folder path is empty, such as a file directly under the root, are
			// skipped and join no album.
			String folderPath = StrUtil.getFolderPath(path);
			if (folderPath.isEmpty()) // 文件夹路径为空时过滤掉
				continue;

			if (dateMap.containsKey(folderPath)) {
				dateMap.get(folderPath).add(localPic);
			} else {
				ArrayList<LocalPic> tmpArrayList = new ArrayList<LocalPic>();
				tmpArrayList.add(localPic);
				dateMap.put(folderPath, tmpArrayList);
			}
		}
		mCursor.close();

		// As in getLocalAlbum, album order follows HashMap iteration and is unspecified.
		for (Map.Entry<String, ArrayList<LocalPic>> entry : dateMap.entrySet()) {
			LocalAlbum localAlbum = new LocalAlbum(entry.getValue());
			tmpList.add(localAlbum);
		}
		LogUtil.d("photo_time", (System.currentTimeMillis() - millis) + "");
		return tmpList;
	}

}
