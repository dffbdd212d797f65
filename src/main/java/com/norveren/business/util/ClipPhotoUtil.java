package com.norveren.business.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.norveren.business.R;
import com.norveren.business.constant.IntentCode;
import com.norveren.business.manager.FileHelper;
import com.norveren.business.manager.PrefersConfig;

import java.io.File;

public class ClipPhotoUtil {

    /**
     * 调用系统裁剪。The crop goes to a new file whose path is stored in PrefersConfig before launch,
     * because the result is read back from there.
     */
    public static void startPicClip(Activity activity, String srcPath, int aspectX, int aspectY, int outputX, int outputY) {
        String outPath = FileHelper.getInstance().getCurrentPhotoPath();
        PrefersConfig.getInstance().setPhotoPath(outPath);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(srcPath)), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outPath)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        try {
            activity.startActivityForResult(intent, IntentCode.REQUEST_FOR_CLIP);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.system_crop_error, Toast.LENGTH_SHORT).show();
        }
    }
}
