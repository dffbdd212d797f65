package com.norveren.business.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.norveren.business.http.AbHttpTask;
import com.norveren.business.manager.FileHelper;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Images by type ("orginal" as is, "head_round" cut round) from memory, the file cache or the
 * network. The URLs in flight and the waiting views are touched on the main thread only; the
 * download callbacks post there.
 */
public class ImageLoader {
	private static final int MAX_SIDE = 2048;// 只为避免内存不足而缩小
	private static ImageLoader instance;// singleton
	private LruCache<String, Bitmap> mCache;
	private HashSet<String> mLoading = new HashSet<String>();
	private HashMap<ImageView, String> mWaiting = new HashMap<ImageView, String>();// view -> type
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public static ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	private ImageLoader() {
		mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * The view is tagged with the url, so a recycled row only ever gets the picture it last asked for.
	 */
	public void loadImage(String url, String type, ImageView iv, int defaultResId, ImgViewKeeper keeper) {
		iv.setTag(url);
		mWaiting.remove(iv);
		iv.setImageResource(defaultResId);
		if (TextUtils.isEmpty(url)) {
			return;
		}
		keeper.add(iv);
		Bitmap bm = getBitmap(url, type);
		if (bm != null) {
			iv.setImageBitmap(bm);
			return;
		}
		mWaiting.put(iv, type);
		if (mLoading.add(url)) {
			AbHttpTask.getInstance().downloadImage(url, type, fileName(url));
		}
	}

	public void netLoadSuccess(String url, String body, String title) {
		getBitmap(url, body);// decoded here, off the main thread
		finish(url, true);
	}

	public void removeFinishedUrl(String url) {
		finish(url, false);
	}

	private void finish(final String url, final boolean show) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!show) {
					mLoading.remove(url);
				}
				Iterator<Map.Entry<ImageView, String>> it = mWaiting.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<ImageView, String> entry = it.next();
					if (url.equals(entry.getKey().getTag())) {
						Bitmap bm = show ? getBitmap(url, entry.getValue()) : null;
						if (bm != null) {
							entry.getKey().setImageBitmap(bm);
						}
						it.remove();
					}
				}
			}
		});
	}

	public Bitmap getLocalBitmap(String path, String type) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIDE) {
			opts.inSampleSize *= 2;
		}
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		return bm != null && "head_round".equals(type) ? toRound(bm) : bm;
	}

	public void removeViewReference(Collection<ImageView> set) {
		mWaiting.keySet().removeAll(set);
	}

	public void clearCache() {
		mCache.evictAll();
	}

	private Bitmap getBitmap(String url, String type) {
		Bitmap bm = mCache.get(type + url);
		if (bm == null) {
			File file = FileHelper.getInstance().getImageFile(fileName(url));
			bm = file.exists() ? getLocalBitmap(file.getPath(), type) : null;
			if (bm != null) {
				mCache.put(type + url, bm);
			}
		}
		return bm;
	}

	private static Bitmap toRound(Bitmap src) {
		int size = Math.min(src.getWidth(), src.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, (size - src.getWidth()) / 2f, (size - src.getHeight()) / 2f, paint);
		return out;
	}

	/**
	 * The cache file is named by the MD5 of the whole url, so different urls never share a file.
	 */
	private static String fileName(String url) {
		try {
			return new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))).toString(16);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
