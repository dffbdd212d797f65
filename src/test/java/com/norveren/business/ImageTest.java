/*
 * Checks the product-list pictures and the account head against BackendServer. A file withheld by
 * renaming it in the server's data directory leaves the default picture, and restoring it lets a
 * fresh row load it. After leaving and going offline, a new home screen still gets the head. pic
 * builds the row for a goods id through the adapter, and size reports a bitmap's dimensions or
 * "default".
 */
package com.norveren.business;

import static com.norveren.business.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.norveren.business.activity.HomeActivity;
import com.norveren.business.entry.ProductInfo;
import com.norveren.business.manager.FileHelper;
import com.norveren.business.manager.PrefersConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubserver.BackendServer;

/** J26: server images in place of the defaults, the file cache, the memory cache emptied on leaving. */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {

    /**
     * 101's picture is the 48x32 seed-longjing.jpg of the server's data (the head too); 102's, seed-tieguanyin.jpg,
     * is held back from there (404) at first. Offline after leaving, a new screen has the head from the file cache; 101's picture, from memory
     * before, is gone with the files.
     */
    @Test
    public void serverImagesReplaceDefaultsAndAreCached() throws Exception {
        BackendServer backend = signedIn();
        // The file is moved aside for the first half and back before the retry, so one row shows
        // both the default and the server image.
        File own = new File(data, "seed-tieguanyin.jpg"), held = new File(data, "held.jpg");
        Files.move(own.toPath(), held.toPath());
        PrefersConfig.getInstance().setAccountHeadUrl("http://127.0.0.1:" + backend.getPort() + "/files/seed-longjing.jpg");
        HomeActivity home = start(HomeActivity.class);
        ImageView head = home.findViewById(R.id.iv_head);
        ImageView pic = pic(home, "101");
        waitFor(() -> size(pic).equals("48x32"));
        assertEquals("32x32", size(head));
        ImageView missing = pic(home, "102");
        // A real sleep and then an idle give the failed request time to end, since no change can
        // be waited on before the default is checked.
        Thread.sleep(500);
        idle(100);
        assertEquals(R.drawable.default_album, shadowOf(missing.getDrawable()).getCreatedFromResId());
        Files.move(held.toPath(), own.toPath());
        // A new getView call for 102 asks for the image again now that the file is back.
        ImageView retried = pic(home, "102");
        waitFor(() -> size(retried).equals("48x32"));

        home.onBackPressed();
        home.onBackPressed();
        assertTrue(home.isFinishing());
        // Null network info makes the connectivity manager report no connection for the next
        // start.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("32x32", size(start(HomeActivity.class).findViewById(R.id.iv_head)));
        for (File f : FileHelper.getInstance().getImageFile("").listFiles()) {
            assertTrue(f.delete());
        }
        ImageView gone = pic(home, "101");
        assertEquals(R.drawable.default_album, shadowOf(gone.getDrawable()).getCreatedFromResId());
    }

    private static ImageView pic(HomeActivity home, String goodsId) throws Exception {
        ListView list = home.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getCount() > 1);
        // Position 0 is skipped, and the goods id must exist further on.
        int i = 1;
        while (!goodsId.equals(((ProductInfo) list.getAdapter().getItem(i)).getGoodsId())) {
            i++;
        }
        return list.getAdapter().getView(i, null, list).findViewById(R.id.iv_product_pic);
    }

    private static String size(ImageView iv) {
        // A drawable built from a resource keeps that resource id in its shadow. Only a
        // BitmapDrawable whose id is -1 counts as a loaded image, for example 48x32.
        if (!(iv.getDrawable() instanceof BitmapDrawable) || shadowOf(iv.getDrawable()).getCreatedFromResId() != -1) {
            return "default";
        }
        Bitmap bm = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        return bm.getWidth() + "x" + bm.getHeight();
    }
}
