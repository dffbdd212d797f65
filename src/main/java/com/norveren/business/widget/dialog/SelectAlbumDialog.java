package com.norveren.business.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norveren.business.R;
import com.norveren.business.adapter.GetPhotoAdapter;
import com.norveren.business.entry.LocalAlbum;
import com.norveren.business.entry.LocalPic;
import com.norveren.business.http.AbHttpTask;
import com.norveren.business.util.AlbumHelper;

import java.util.ArrayList;

/**
 * 选择相册：按文件夹列出本地图片，选中后把该相册的图片交给监听
 */
public class SelectAlbumDialog extends Dialog {

	public interface ISelectAlbum {
		void onSelect(ArrayList<LocalPic> list);
	}

	private static final int COVER_SIZE = 120;
	private ISelectAlbum mListener;
	private ArrayList<LocalAlbum> mAlbums = new ArrayList<LocalAlbum>();
	private ArrayList<Bitmap> mCovers = new ArrayList<Bitmap>();
	private BaseAdapter mAdapter;

	public SelectAlbumDialog(Context context) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_select_album);
		ListView list_view = (ListView) findViewById(R.id.list_view);
		mAdapter = new AlbumAdapter();
		list_view.setAdapter(mAdapter);
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mListener != null) {
					mListener.onSelect(new ArrayList<LocalPic>(mAlbums.get(position).getmList()));
				}
				dismiss();
			}
		});
		loadAlbums();
	}

	public void setSelectListener(ISelectAlbum listener) {
		mListener = listener;
	}

	private void loadAlbums() {
		final Handler handler = new Handler(Looper.getMainLooper());
		AbHttpTask.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				ArrayList<LocalAlbum> albums;
				try {
					albums = AlbumHelper.getLocalAlbum2();
				} catch (Exception e) {
					albums = new ArrayList<LocalAlbum>();
				}
				final ArrayList<LocalAlbum> result = albums;
				final ArrayList<Bitmap> covers = new ArrayList<Bitmap>();
				for (LocalAlbum album : result) {
					covers.add(GetPhotoAdapter.decodeThumbnail(album.getmList().get(0).getImagePath(), COVER_SIZE));
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						mAlbums.addAll(result);
						mCovers.addAll(covers);
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	private class AlbumAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mAlbums.size();
		}

		@Override
		public Object getItem(int position) {
			return mAlbums.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_local_album, parent, false);
			}
			LocalAlbum album = mAlbums.get(position);
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			if (mCovers.get(position) != null) {
				image.setImageBitmap(mCovers.get(position));
			} else {
				image.setImageResource(R.drawable.default_album);
			}
			((TextView) convertView.findViewById(R.id.tv_name)).setText(album.getName() + "(" + album.getmList().size() + ")");
			return convertView;
		}
	}
}
