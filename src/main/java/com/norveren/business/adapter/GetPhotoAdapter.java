package com.norveren.business.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norveren.business.R;
import com.norveren.business.entry.LocalPic;
import com.norveren.business.http.AbHttpTask;
import com.norveren.business.util.DisplayUtil;

import java.util.ArrayList;

/**
 * 本地图片网格，第0项为拍照；缩略图在后台解码，滑动时不解码
 */
public class GetPhotoAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<LocalPic> mList;
	private boolean isScrolling;
	private int mSize;
	// 构造在工作线程执行，所以绑定主线程
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public GetPhotoAdapter(Context context, ArrayList<LocalPic> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
		mSize = DisplayUtil.screenWPx() / 3;
	}

	public void setIsScrolling(boolean scrolling) {
		boolean stopped = isScrolling && !scrolling;
		isScrolling = scrolling;
		if (stopped) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_local_photo, parent, false);
		}
		ImageView iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
		if (position == 0) {
			iv_pic.setTag(null);
			iv_pic.setImageResource(R.drawable.photograph);
			return convertView;
		}
		String path = mList.get(position).getImagePath();
		iv_pic.setTag(path);
		Bitmap bitmap = mCache.get(path);
		if (bitmap != null) {
			iv_pic.setImageBitmap(bitmap);
		} else {
			iv_pic.setImageResource(R.drawable.default_album);
			if (!isScrolling) {
				loadThumbnail(iv_pic, path);
			}
		}
		return convertView;
	}

	private void loadThumbnail(final ImageView iv, final String path) {
		AbHttpTask.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				// 格子已被复用则不再解码
				if (!path.equals(iv.getTag())) {
					return;
				}
				Bitmap cached = mCache.get(path);
				final Bitmap bitmap = cached != null ? cached : decodeThumbnail(path, mSize);
				if (bitmap == null) {
					return;
				}
				mCache.put(path, bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(iv.getTag())) {
							iv.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * 按短边不小于size的比例缩小解码
	 */
	public static Bitmap decodeThumbnail(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / Math.max(size, 1));
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
