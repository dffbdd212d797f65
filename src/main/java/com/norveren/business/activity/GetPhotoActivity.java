/*
 * Lets the user pick a local picture from a grid or take a new one with the camera, then either
 * returns it as it is or sends it to a crop step whose aspect and size come from the "type" intent
 * extra. The picture list is built on a background task, and a blank LocalPic is put at index 0 to
 * act as the camera cell; the album dialog replaces the list but keeps that cell. The chosen path
 * is stored in PrefersConfig, and RESULT_OK is set without any data Intent. For the shop
 * background type, the cropped image is uploaded and its URL is posted to the server before the
 * activity finishes.
 */
package com.norveren.business.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;

import com.norveren.business.R;
import com.norveren.business.adapter.GetPhotoAdapter;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.constant.IntentCode;
import com.norveren.business.entry.LocalPic;
import com.norveren.business.entry.SyncBundle;
import com.norveren.business.http.AbHttpTask;
import com.norveren.business.http.NetHandler;
import com.norveren.business.manager.FileHelper;
import com.norveren.business.manager.MyFragmentManager;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.util.AlbumHelper;
import com.norveren.business.util.ClipPhotoUtil;
import com.norveren.business.util.UploadPhotoHelper;
import com.norveren.business.util.UploadPhotoHelper.UploadListener;
import com.norveren.business.widget.dialog.SelectAlbumDialog;
import com.norveren.business.widget.dialog.SelectAlbumDialog.ISelectAlbum;
import com.norveren.business.constant.NetAddress;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取图片
 */
public class GetPhotoActivity extends BaseActivity {

	/**
	 * Values for the "type" extra. They decide whether a picked picture is returned directly or
	 * cropped, and to which aspect and output size.
	 */
	public static final int TYPE_ORIGIN = 0;// 原图
	public static final int TYPE_PRODUCT = 1;// 商品，600X600
	public static final int TYPE_HEAD = 2;// 头像，200X200
	public static final int TYPE_SHOP_BG = 3;// 店铺背景，640X200

	/**
	 * Request code for the camera intent; crop results come back under IntentCode.REQUEST_FOR_CLIP
	 * instead.
	 */
	private static final int REQUEST_FOR_CAMERA = 3001;// 拍照返回
	private View view_back;
	private ImageView iv_select_album;
	private GridView gridview;
	private int mType;
	/**
	 * Grid data. Index 0 is always a blank LocalPic that stands for the camera cell, so real
	 * pictures start at index 1.
	 */
	private ArrayList<LocalPic> mList;
	private GetPhotoAdapter mAdapter;

	@Override
	protected int findContentView() {
		return R.layout.activity_get_photo;
	}

	@Override
	protected void findViews() {
		view_back = findAndCastView(R.id.rl_back);
		iv_select_album = findAndCastView(R.id.iv_select_album);
		gridview = findAndCastView(R.id.gridview);
	}

	@Override
	protected void setViews(Bundle savedInstanceState) {
		// With no "type" extra this defaults to TYPE_ORIGIN, so the picture is returned uncropped.
		// A value outside the four constants makes picture clicks and camera results do nothing.
		mType = getIntent().getIntExtra("type", TYPE_ORIGIN);
	}

	@Override
	protected void registerListeners() {
		view_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		iv_select_album.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectAlbumDialog dialog = new SelectAlbumDialog(GetPhotoActivity.this);
				dialog.setSelectListener(new ISelectAlbum() {

					@Override
					public void onSelect(ArrayList<LocalPic> list) {
						// The list is rebuilt in place because the adapter was built with this
						// list object, and the camera placeholder is put back at index 0.
						mList.clear();
						mList.add(0, new LocalPic());
						mList.addAll(list);
						mAdapter.notifyDataSetChanged();
					}
				});
				dialog.show();
			}
		});
		gridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the camera cell. The target path is saved to PrefersConfig before
				// the camera starts, because onActivityResult reads it back from there.
				if (position == 0) {
					String path = FileHelper.getInstance().getCurrentPhotoPath();
					PrefersConfig.getInstance().setPhotoPath(path);
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
					startActivityForResult(intent, REQUEST_FOR_CAMERA);
				} else {
					// Grid positions map directly to mList indexes, since the placeholder fills
					// index 0 in both. For example, TYPE_SHOP_BG crops at a 16:5 aspect to
					// 640x200.
					if (mType == TYPE_ORIGIN) {
						PrefersConfig.getInstance().setPhotoPath(mList.get(position).getImagePath());
						setResult(RESULT_OK);
						finish();
					} else if (mType == TYPE_PRODUCT) {
						ClipPhotoUtil.startPicClip(GetPhotoActivity.this, mList.get(position).getImagePath(), 1, 1, 600, 600);
					} else if (mType == TYPE_HEAD) {
						ClipPhotoUtil.startPicClip(GetPhotoActivity.this, mList.get(position).getImagePath(), 1, 1, 200, 200);
					} else if (mType == TYPE_SHOP_BG) {
						ClipPhotoUtil.startPicClip(GetPhotoActivity.this, mList.get(position).getImagePath(), 16, 5, 640, 200);
					}
				}
			}
		});
		gridview.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any state other than idle counts as scrolling for the adapter.
				if (scrollState == SCROLL_STATE_IDLE) {
					mAdapter.setIsScrolling(false);
				} else {
					mAdapter.setIsScrolling(true);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	@Override
	protected void doOtherEvents() {
		// The Handler is built on the UI thread, so messages from the background task run there.
		// Message 100 shows the loading dialog, and 200 attaches the adapter once getList has
		// built it.
		@SuppressLint("HandlerLeak")
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 100:
					showProgressDialog(R.string.is_loading);
					break;
				case 200:
					gridview.setAdapter(mAdapter);
					removeProgressDialog();
					break;
				}
			}
		};
		// The order matters here: mAdapter only exists after getList returns, so message 200 must
		// be sent after it.
		AbHttpTask.getInstance().addTask(new Runnable() {

			@Override
			public void run() {
				handler.sendEmptyMessage(100);
				getList();
				handler.sendEmptyMessage(200);
			}
		});
	}

	/**
	 * Runs on the background task thread, so the toast is posted with runOnUiThread. If
	 * AlbumHelper throws or returns null, the list falls back to an empty one, and the grid still
	 * shows the camera cell.
	 */
	private void getList() {
		try {
			mList = AlbumHelper.getLocalPicList2();
		} catch (Exception e1) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showToast("读写错误");
				}
			});
		}
		if (mList == null) {
			mList = new ArrayList<LocalPic>();
		}
		mList.add(0, new LocalPic());
		mAdapter = new GetPhotoAdapter(this, mList);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The crop has finished. For a shop background, the image at the PrefersConfig path is
		// uploaded and the URL goes to modifyShopBg. Upload failure is ignored and the activity
		// stays open. Other types finish at once with RESULT_OK.
		if (requestCode == IntentCode.REQUEST_FOR_CLIP && resultCode == RESULT_OK && data != null) {
			if (mType == TYPE_SHOP_BG) {
				UploadPhotoHelper.uploadOne(this, PrefersConfig.getInstance().getPhotoPath(), new UploadListener() {

					@Override
					public void onUploadOneSuccess(String url) {
						modifyShopBg(url);
					}

					@Override
					public void onUploadListSuccess(ArrayList<String> list) {
					}

					@Override
					public void onUploadFailure() {
					}
				});
			} else {
				setResult(RESULT_OK);
				finish();
			}
		} else if (requestCode == REQUEST_FOR_CAMERA && resultCode == RESULT_OK) {
			String path = PrefersConfig.getInstance().getPhotoPath();
			if (mType == TYPE_ORIGIN) {
				setResult(RESULT_OK);
				finish();
			} else if (mType == TYPE_PRODUCT) {
				ClipPhotoUtil.startPicClip(this, path, 1, 1, 600, 600);
			} else if (mType == TYPE_HEAD) {
				ClipPhotoUtil.startPicClip(this, path, 1, 1, 200, 200);
			} else if (mType == TYPE_SHOP_BG) {
				ClipPhotoUtil.startPicClip(this, path, 16, 5, 640, 200);
			}
		}
	}

	/**
	 * Posts the account phone number and the uploaded URL as JSON. When the code is "GOOD", it
	 * stores the URL, syncs TYPE_MODIFY_SHOP_INFO to the fragments and finishes. Otherwise it
	 * shows the server's "content" text. netFinish removes the dialog that netStart showed.
	 */
	private void modifyShopBg(final String url) {
		NetHandler mHttpHandler = new NetHandler() {

			@Override
			public void netNull() {
				showToast(R.string.no_net);
			}

			@Override
			public void netStart() {
				showProgressDialog(R.string.is_submitting);
			}

			@Override
			public void netSuccess(Message msg) {
				try {
					JSONObject jObject = new JSONObject((String) msg.obj);
					if ("GOOD".equals(jObject.getString("code"))) {
						showToast(R.string.submit_success);
						PrefersConfig.getInstance().setShopBgUrl(url);
						SyncBundle bundle = new SyncBundle(SyncBundle.TYPE_MODIFY_SHOP_INFO);
						MyFragmentManager.getInstance().sync(bundle);
						finish();
					} else {
						showToast(jObject.getString("content"));
					}
				} catch (JSONException e) {
					showToast(R.string.data_parse_error);
					e.printStackTrace();
				}
			}

			@Override
			public void netFailure() {
				showToast(R.string.unknown_error);
			}

			@Override
			public void netFinish() {
				removeProgressDialog();
			}
		};
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("phoneNum", PrefersConfig.getInstance().getAccountPhone());
			jObject.put("backgroundUrl", url);
			AbHttpTask.getInstance().post2(NetAddress.MODIFY_SHOP_BG, jObject.toString(), mHttpHandler);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
}
