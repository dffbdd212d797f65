/*
 * Uploads local pictures one at a time and reports results to an UploadListener, while showing
 * progress dialogs and toasts on a BaseActivity. Each upload loads the file as a bitmap through
 * ImageLoader, compresses it to JPEG at quality 100, and hands the bytes to AbHttpTask along with
 * a NetHandler. For a list, the handler's success callback starts the next upload, so pictures go
 * strictly in sequence, tracked by the static index and listHandler. A reply counts as success
 * only when its success field is the string true, and the picture URL is read from the head.jpg
 * field of content.
 */
package com.norveren.business.util;

import android.graphics.Bitmap;
import android.os.Message;

import com.norveren.business.R;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.http.AbHttpTask;
import com.norveren.business.http.NetHandler;
import com.norveren.business.image.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadPhotoHelper {

    /**
     * Shared by every list upload, so only one list upload is tracked at a time; uploadList
     * replaces it when a new list starts.
     */
    private static NetHandler listHandler;
    /**
     * Position in imgPaths of the picture being uploaded. uploadList resets it to 0, and the
     * success callback advances it.
     */
    private static int index = 0;

    /**
     * 上传一张照片
     *
     * @param imgPath  图片本地路径
     * @param listener 上传结果监听
     */
    public static void uploadOne(final BaseActivity activity, String imgPath, final UploadListener listener) {
        NetHandler handler = new NetHandler() {
            @Override
            public void netNull() {
                activity.showToast(R.string.no_net);
                listener.onUploadFailure();
            }

            @Override
            public void netStart() {
                activity.showProgressDialog(R.string.is_uploading_pic);
            }

            @Override
            public void netSuccess(Message msg) {
                try {
                    JSONObject jObject = new JSONObject((String) msg.obj);
                    // A reply that is not true shows the server's content text as a toast before
                    // reporting failure.
                    if (jObject.getString("success").equals("true")) {
                        jObject = jObject.getJSONObject("content");
                        activity.removeProgressDialog();
                        //回调
                        listener.onUploadOneSuccess(jObject.getString("head.jpg"));

                    } else {
                        activity.showToast(jObject.getString("content"));
                        activity.removeProgressDialog();
                        listener.onUploadFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    activity.showToast(R.string.data_parse_error);
                    activity.removeProgressDialog();
                    listener.onUploadFailure();
                }
            }

            @Override
            public void netFailure() {
                activity.removeProgressDialog();
                activity.showToast(R.string.upload_pic_failure);
                listener.onUploadFailure();
            }
        };

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // bmp is used without a check, so imgPath must lead to a decodable image.
        Bitmap bmp = ImageLoader.getInstance().getLocalBitmap(imgPath, "orginal");
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        AbHttpTask.getInstance().uploadPhoto(baos.toByteArray(), handler);
    }

    /**
     * 一张一张地上传图片,图片上传完毕,将所有图片信息回调给上传监听
     *
     * @param activity
     * @param imgPaths 本地图片路径
     * @param listener
     */
    public static void uploadList(final BaseActivity activity, final ArrayList<String> imgPaths,
                                  final UploadListener listener) {
        // imgPaths must hold at least one path, because the first upload reads index 0 right away.
        index = 0;
        final int size = imgPaths.size();
        // URLs are appended in upload order, so they match the order of imgPaths. On any failure
        // they are dropped and only onUploadFailure is called.
        final ArrayList<String> imgUrls = new ArrayList<String>();
        listHandler = new NetHandler() {
            @Override
            public void netNull() {
                activity.showToast(R.string.no_net);
                activity.removeProgressDialog();
                listener.onUploadFailure();
            }

            @Override
            public void netStart() {
                // index + 1 gives a 1-based number; for example, the second picture shows 2.
                activity.showProgressDialog(activity.getString(R.string.is_uploading_which_pic, "" + (index + 1)));
            }

            @Override
            public void netSuccess(Message msg) {
                try {
                    JSONObject jObject = new JSONObject((String) msg.obj);
                    if (jObject.getString("success").equals("true")) {
                        jObject = jObject.getJSONObject("content");
                        imgUrls.add(jObject.getString("head.jpg"));

                        // Example with three paths: successes at index 0 and 1 start the next
                        // upload, and the success at index 2 equals size - 1 and ends the chain.
                        if (index == size - 1) {//全部上传完成
                            activity.removeProgressDialog();
                            listener.onUploadListSuccess(imgUrls);
                        } else {//继续下一张上传
                            index++;
                            uploadOneByOne(listHandler, imgPaths);
                        }

                    } else {
                        activity.showToast(jObject.getString("content"));
                        activity.removeProgressDialog();
                        listener.onUploadFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    activity.showToast(R.string.data_parse_error);
                    activity.removeProgressDialog();
                    listener.onUploadFailure();
                }
            }

            @Override
            public void netFailure() {
                activity.removeProgressDialog();
                activity.showToast(R.string.upload_pic_failure);
                listener.onUploadFailure();
            }
        };

        //先上传第一张
        uploadOneByOne(listHandler, imgPaths);
    }

    /**
     * 方法说明：一张一张地传图片
     */
    private static void uploadOneByOne(NetHandler handler, ArrayList<String> imgPaths) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads the static index, so index must be set before each call, as uploadList and the
        // success callback do.
        Bitmap bmp = ImageLoader.getInstance().getLocalBitmap(imgPaths.get(index), "orginal");
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        AbHttpTask.getInstance().uploadPhoto(baos.toByteArray(), handler);
    }

    /**
     * uploadOne reports only onUploadOneSuccess or onUploadFailure, and uploadList reports only
     * onUploadListSuccess or onUploadFailure.
     */
    public interface UploadListener {
        /**
         * 一张上传成功的回调
         *
         * @param imgUrl
         */
        void onUploadOneSuccess(String imgUrl);

        /**
         * 全部上传成功的回调
         *
         * @param imgUrls
         */
        void onUploadListSuccess(ArrayList<String> imgUrls);

        //上传失败的回调
        void onUploadFailure();
    }

}
