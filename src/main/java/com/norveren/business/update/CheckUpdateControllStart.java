/*
 * Checks the server for a newer build, asks the user whether to install it, downloads the package
 * to external storage behind a progress dialog and then hands it to the system installer. Control
 * runs from checkNeedUpdate to showNoticeDialog to showDownloadDialog to downloadApk. That
 * method's task reports back only by posting DOWNLOAD, DOWNLOAD_FINISH or DOWNLOADING_FAILED to
 * mHandler. The four-argument constructor supplies the update info up front, so a caller can go
 * straight to showNoticeDialog. The progress, cancel flag and save path fields are shared between
 * the download task and the UI-side handler and dialogs.
 */
package com.norveren.business.update;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.norveren.business.R;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.base.BaseApplication;
import com.norveren.business.http.AbHttpTask;
import com.norveren.business.http.NetHandler;
import com.norveren.business.constant.NetAddress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateControllStart {

	private ProgressBar mProgress;
	private TextView mText;
	private Dialog mDownloadDialog;
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOADING_FAILED = 3;

	public  BaseActivity mContext;

	/**
	 * Set by the download task to the download folder on external storage and read by getApkFile,
	 * so it must be set before getApkFile runs.
	 */
	private String mSavePath;
	/**
	 * Percent written so far, computed in the download loop and shown on each DOWNLOAD message.
	 */
	private int progress;
	/**
	 * Set by the download dialog's cancel button; the loop checks it after each chunk and then
	 * stops without sending DOWNLOAD_FINISH, so nothing is installed.
	 */
	private boolean cancelUpdate = false;

	public UpdateGetData mUpdateinfo;
	private boolean mIsforceupdate = false;
	
	
	private OnNoUpdateListener mOnNoUpdateListener;
	private OnNextTimeClickListener mOnNextTimeClickListener;

	/**
	 * The no-argument Handler constructor binds it to the looper of the thread that builds this
	 * object; that must be the UI thread, since every case touches views or the activity.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(progress);
				mText.setText(progress + "%");
				break;
			// Starts the installer before closing the dialog and finishing the calling activity.
			case DOWNLOAD_FINISH:
				installApk();
				mDownloadDialog.dismiss();
				mContext.finish();
				break;
			case DOWNLOADING_FAILED:
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				mContext.finish();
			default:
				break;
			}
		};
	};

	public CheckUpdateControllStart(BaseActivity _context) {
		mContext = _context;
	}

	/**
	 * Used when the caller already holds the version info; the no-update listener is not set here
	 * and matters only to checkNeedUpdate.
	 */
	public CheckUpdateControllStart(BaseActivity _context , UpdateGetData _info,boolean _isforceupdate,OnNextTimeClickListener onNextTimeClickListener)
	{
		mContext = _context;
		mUpdateinfo = _info;
		mIsforceupdate = _isforceupdate;
		mOnNextTimeClickListener = onNextTimeClickListener;
	}

	/**
	 * Reads this app's versionCode from the package manager and returns 0 if the package cannot be
	 * found.
	 */
	public static int getVersionCode() {
		int i = 0;
		PackageManager pm = BaseApplication.getInstance().getPackageManager(); 
		String packagename = BaseApplication.getInstance().getPackageName();
		try {
			PackageInfo info = pm.getPackageInfo(packagename, 0);

			i = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return i;
	}

	private boolean isLowMemory() {
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(info);
		boolean isLowMemory = true;
		// availMem is in bytes, and shifting by 20 gives whole MiB: 25,165,824 >> 20 = 24, below
		// 30, so the update is refused; the system lowMemory flag also refuses it.
		if (info.availMem >> 20 < 30 || info.lowMemory) {
			isLowMemory = true;
		} else {
			isLowMemory = false;
		}
		return isLowMemory;
	}

	/**
	 * Needs mUpdateinfo to be set, by the four-argument constructor or by checkNeedUpdate, because
	 * its version text is the dialog message. The update button continues only if memory is not
	 * low and external storage is mounted; each failure just shows a toast.
	 */
	public void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(mUpdateinfo.getLastVersion().getVersion_info());
		builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (isLowMemory()) {
					Toast.makeText(mContext, "当前内存低，无法更新", Toast.LENGTH_SHORT).show();
				} else if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					Toast.makeText(mContext, "当前无SD卡，无法更新", Toast.LENGTH_SHORT).show();
				} else {
					showDownloadDialog();
				}
			}
		});
		// A forced update gets no later button, and with setCancelable(false) below the dialog
		// cannot be dismissed with Back, so updating is the only choice.
		if (!mIsforceupdate) {
			builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();	
					if (mOnNextTimeClickListener!=null)
					{
						mOnNextTimeClickListener.onNextTimeClick();
					}
					
				}
			});
		}
		Dialog noticeDialog = builder.create();
		noticeDialog.setCancelable(false);
		noticeDialog.show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.softupdate_progress, null);
		// These views are assigned before downloadApk starts, so the handler's DOWNLOAD case has
		// something to update.
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mText = (TextView) v.findViewById(R.id.update_text);
		builder.setView(v);
		// As with the notice dialog, a forced update offers no cancel and the dialog is not
		// cancelable.
		if (!mIsforceupdate) {
			builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					cancelUpdate = true;
				}
			});
		}
		mDownloadDialog = builder.create();
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.show();
		downloadApk();
	}

	/**
	 * Runs DownLoadApkTask with no parameters; the listener only supplies a name.
	 */
	public void downloadApk() {
		DownLoadApkTask mTask = new DownLoadApkTask();
		mTask.setListener(new TaskAdapter() {
			@Override
			public String getName() {
				return "downloadListener";
			}
		});
		mTask.execute();

	}

	public class DownLoadApkTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(String... params) {
			HttpURLConnection conn = null;
			FileOutputStream fos = null;
			try {
				Log.i("--->", "start downloading....");
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					String sdpath = Environment.getExternalStorageDirectory() + "/";
					mSavePath = sdpath + "download";
					URL url = new URL(NetAddress.VERSION_DOWNLOAD);
					conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					int length = conn.getContentLength();
					Log.i("-->", "file length:" + length);
					// getContentLength returns -1 when the server sends no length; progress cannot
					// be computed without it, so the download ends as failed.
					if (length < 0) {
						mHandler.sendEmptyMessage(DOWNLOADING_FAILED);
						return TaskResult.FAILED;
					}
					InputStream is = conn.getInputStream();
					File file = new File(mSavePath);
					if (!file.exists()) {
						file.mkdir();
					}
					File apkFile = getApkFile();
					Log.i("--->", "name:" + mUpdateinfo.getLastVersion().getFile_name());
					fos = new FileOutputStream(apkFile);

					int count = 0;
					byte[] buf = new byte[1024];

					// read returns -1 at end of stream, which triggers DOWNLOAD_FINISH; a DOWNLOAD
					// message is sent for every chunk before that check.
					do {
						int numread = is.read(buf);
						count += numread;
						// Float division keeps the fraction: 524,288 of 1,048,576 bytes gives 0.5
						// times 100, which is 50.
						progress = (int) (((float) count / length) * 100);
						mHandler.sendEmptyMessage(DOWNLOAD);
						if (numread <= 0) {
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);
					fos.close();
					is.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWNLOADING_FAILED);
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWNLOADING_FAILED);
			} finally {
				try {
					if (fos != null) fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (conn != null) conn.disconnect();
			}
			return TaskResult.OK;
		}
	}

	/**
	 * Resolves the APK name inside mSavePath and throws IOException unless the canonical path
	 * starts with the folder path plus a separator. A name with .. that leads out of the folder is
	 * one example. The download treats that as a failure, and installApk skips the install.
	 */
	private File getApkFile() throws IOException {
		File base = new File(mSavePath);
		File apk = new File(base, mUpdateinfo.getLastVersion().getFile_name());
		String basePath = base.getCanonicalPath() + File.separator;
		if (!apk.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name");
		}
		return apk;
	}

	/**
	 * Returns quietly if the name is rejected or the file is missing; otherwise it opens the file
	 * through a file URI with the package-archive MIME type, so the system installer handles it.
	 */
	private void installApk() {
		File apkfile;
		try {
			apkfile = getApkFile();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		mContext.startActivity(i);
	}

	/**
	 * Notified when a check ends without the update dialog; when it is null, the up-to-date case
	 * shows a toast instead and network errors stay silent.
	 */
	public interface OnNoUpdateListener {
		public void onNoUpdate();
	}

	/**
	 * Notified when the user picks the later button on an update that is not forced.
	 */
	public interface OnNextTimeClickListener {
		public void onNextTimeClick();
	}

	/**
	 * Posts the current versionCode with versionType "1" and decides from the reply whether to
	 * prompt.
	 */
	public void checkNeedUpdate() {
		NetHandler handler = new NetHandler() {
			
			@Override
			public void netSuccess(Message msg) {
				try {
					Gson gson = new Gson();
					UpdateGetData updateinfo = gson.fromJson((String)msg.obj, UpdateGetData.class);
					if (updateinfo.getIsUpdate().equals("1")) {
						// Only "0" means optional; any other value is handled as forced.
						if (updateinfo.getLastVersion().getIs_force_update().equals("0")) // 非强制更新
						{
							mUpdateinfo = updateinfo;
							mIsforceupdate = false;
						} else {
							mUpdateinfo = updateinfo;
							mIsforceupdate = true;
						}
						showNoticeDialog();
					} else {
						if (mOnNoUpdateListener != null) {
							mOnNoUpdateListener.onNoUpdate();
						}else {
							Toast.makeText(mContext, "当前已是最新版本", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(mContext, "获取最新版本异常", Toast.LENGTH_SHORT).show();
					if (mOnNoUpdateListener != null) {
						mOnNoUpdateListener.onNoUpdate();
					}
					e.printStackTrace();
				}
			}
			
			@Override
			public void netNull() {
				if (mOnNoUpdateListener != null) {
					Toast.makeText(mContext, "请检查网络连接", Toast.LENGTH_SHORT).show();
					mOnNoUpdateListener.onNoUpdate();
				}
			}
			
			@Override
			public void netFailure() {
				if (mOnNoUpdateListener != null) {
					Toast.makeText(mContext, "检查更新失败", Toast.LENGTH_SHORT).show();
					mOnNoUpdateListener.onNoUpdate();
				}
			}
		};
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("versionCode", getVersionCode());
			jObject.put("versionType", "1");
			AbHttpTask.getInstance().post(NetAddress.VersionCheck,jObject.toString(),handler);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
	}
	
	
	public void setmOnNextTimeClickListener(OnNextTimeClickListener mOnNextTimeClickListener) {
		this.mOnNextTimeClickListener = mOnNextTimeClickListener;
	}
	
	public void setmOnNoUpdateListener(OnNoUpdateListener mOnNoUpdateListener) {
		this.mOnNoUpdateListener = mOnNoUpdateListener;
	}

}
