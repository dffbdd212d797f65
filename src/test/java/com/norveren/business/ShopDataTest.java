/*
 * Tests the shop header's editing flows (profile, shop background and shop location) end to end
 * against the backend stub. They run on a seller phone number used only here, so the saved fields
 * do not collide with other tests. setUp signs that seller in, installs a fake media store and
 * waits for the shop list to load. The photo flows go through photo(), which writes a JPEG for
 * both the picked file and the crop output, and shows(), which waits for the uploaded image to
 * appear at the expected width. The location flows go through locate(), which sets the GPS
 * provider state and last fix before opening the location screen; Lookup stands in for the
 * geocoder in one test.
 */
package com.norveren.business;

import static com.norveren.business.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.google.gson.JsonObject;
import com.norveren.business.activity.EditLocActivity;
import com.norveren.business.activity.GetPhotoActivity;
import com.norveren.business.activity.HomeActivity;
import com.norveren.business.activity.MyInfoActivity;
import com.norveren.business.manager.PrefersConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** J15 profile, J16 shop background, J17 shop location, from the shop header; on a seller of its own. */
@RunWith(RobolectricTestRunner.class)
public class ShopDataTest {

    /**
     * Used both to sign in and to read back the seller record from server(), so every assertion on
     * saved data refers to this one account.
     */
    private static final String PHONE = "13600150001";
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        signedInAs(PHONE);
        // Registered under the media store authority so the photo grid's query reaches Media and
        // lists the single cached tea.jpg.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        home = start(HomeActivity.class);
        ListView shop = home.findViewById(R.id.list_view);
        // More than one entry means the list holds the header plus at least one shop row, so the
        // header's buttons are bound before a test clicks them.
        waitFor(() -> shop.getAdapter().getCount() > 1);
    }

    @Test
    public void profileSavedWithNickSexAndHead() throws Exception {
        click(home, R.id.tv_modify_info);
        MyInfoActivity info = next();
        type(info, R.id.et_nick, "新茶人");
        click(info, R.id.rl_sex);
        // The head click opens the photo picker for a result; its intent is kept so that the
        // picker's answer can be replayed to the profile screen after the crop.
        click(info, R.id.rl_head);
        Intent pick = shadowOf(info).peekNextStartedActivityForResult().intent;
        Intent crop = photo(next());
        // A head picture is cropped to 200 by 200, the width that shows() checks at the end.
        assertEquals(200, crop.getIntExtra("outputX", 0));
        assertEquals(200, crop.getIntExtra("outputY", 0));
        // The picker's request is answered with RESULT_OK and null data; the save that follows
        // must still upload a head image, as the headImgUrl check shows.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, null);
        click(info, R.id.tv_save);
        assertEquals("提交成功", toast());
        assertTrue(info.isFinishing());
        JsonObject seller = server().seller(PHONE);
        assertEquals("新茶人", seller.get("nickName").getAsString());
        // After one tap on the sex row, the saved gender is "0".
        assertEquals("0", seller.get("gender").getAsString());
        assertTrue(seller.get("headImgUrl").getAsString().startsWith("http"));
        assertEquals("新茶人", text(home, R.id.tv_nick));
        shows(home.findViewById(R.id.iv_head), 200);
    }

    @Test
    public void emptyNickIsRefusedAndUnchangedJustCloses() throws Exception {
        // The stored nick is set to the value typed later, so the second save makes no change.
        PrefersConfig.getInstance().setAccountNick("茶");
        click(home, R.id.tv_modify_info);
        MyInfoActivity info = next();
        // A single space counts as empty: the save is refused with a toast and the screen stays
        // open.
        type(info, R.id.et_nick, " ");
        click(info, R.id.tv_save);
        assertEquals("请输入呢称", toast());
        assertFalse(info.isFinishing());
        type(info, R.id.et_nick, "茶");
        click(info, R.id.tv_save);
        assertTrue(info.isFinishing());
        // The unchanged save closes the screen; the pause gives any upload time to happen, and the
        // server's nick must still differ from the stored one, so nothing was submitted.
        idle(500);
        assertNotEquals("茶", server().seller(PHONE).get("nickName").getAsString());
    }

    @Test
    public void backgroundCroppedUploadedAndShown() throws Exception {
        click(home, R.id.tv_modify_bg);
        GetPhotoActivity photos = next();
        Intent crop = photo(photos);
        // A 16:5 aspect with 640 by 200 output keeps one scale: 640 / 16 = 40 = 200 / 5.
        assertEquals(16, crop.getIntExtra("aspectX", 0));
        assertEquals(5, crop.getIntExtra("aspectY", 0));
        assertEquals(640, crop.getIntExtra("outputX", 0));
        assertEquals(200, crop.getIntExtra("outputY", 0));
        // The toast and the finish follow straight after the crop answer, so the background
        // uploads without a separate save tap.
        assertEquals("提交成功", toast());
        assertTrue(photos.isFinishing());
        assertTrue(server().seller(PHONE).get("backgroundUrl").getAsString().startsWith("http"));
        shows(home.findViewById(R.id.iv_bg), 640);
    }

    @Test
    @Config(shadows = Lookup.class)
    public void locationFromTheDeviceWithItsAddressSaved() throws Exception {
        // GPS is on with a fix at 24.5, 118.1; the map must centre on that latitude, and Lookup
        // builds the address by appending 24.5 to its street line, which gives the text checked
        // below.
        EditLocActivity loc = locate(true, 24.5);
        assertEquals(24.5, ((MapView) loc.findViewById(R.id.bmapView)).getMap().getMapStatus().target.latitude, 0);
        assertEquals("GPS定位", text(loc, R.id.isGpsText));
        // With GPS on, no dialog appears; gpsOffOffersTheSettings covers the other case.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("茶园路24.5", text(loc, R.id.et_choose_loc));
        click(loc, R.id.tv_choose_loc_finish);
        assertEquals("提交成功", toast());
        assertTrue(loc.isFinishing());
        JsonObject seller = server().seller(PHONE);
        assertEquals("茶园路24.5", seller.get("address").getAsString());
        assertEquals("厦门市", seller.get("city").getAsString());
        // The saved position is the fix itself: lat comes from the argument and lng is the fixed
        // 118.1 set in locate().
        assertEquals(24.5, seller.get("lat").getAsDouble(), 0);
        assertEquals(118.1, seller.get("lng").getAsDouble(), 0);
        assertEquals("茶园路24.5", text(home, R.id.tv_address));
    }

    @Test
    public void withoutPositionOrAddressNothingIsSaved() throws Exception {
        EditLocActivity loc = locate(true, 24.5);
        // A blank address with a valid position is refused.
        type(loc, R.id.et_choose_loc, " ");
        click(loc, R.id.tv_choose_loc_finish);
        assertEquals("请先选择地址！", toast());
        // Clears the recorded toasts so the second refusal is checked on its own.
        ShadowToast.reset();
        // Lat 0 gives no last fix, so a typed address without a position is refused too; the
        // screen stays open and the server keeps its old address.
        loc = locate(true, 0);
        type(loc, R.id.et_choose_loc, "茶园路2号");
        click(loc, R.id.tv_choose_loc_finish);
        assertEquals("请先选择地址！", toast());
        assertFalse(loc.isFinishing());
        assertNotEquals("茶园路2号", server().seller(PHONE).get("address").getAsString());
    }

    @Test
    public void gpsOffOffersTheSettings() throws Exception {
        locate(false, 24.5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS未打开，是否进入设置页面进行设置？", shadowOf(dialog).getMessage());
        // Accepting the dialog must open the system location settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    /** Opens the location screen with GPS on or off and the device's last fix at lat (none at 0). */
    private EditLocActivity locate(boolean gps, double lat) throws Exception {
        LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // Provider state and fix are set before the screen opens, so the screen sees GPS on or off
        // and the fix from its first check.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        Location fix = null;
        // A latitude of 0 means no fix: setLastKnownLocation receives null.
        if (lat != 0) {
            fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(118.1);
        }
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        click(home, R.id.tv_to_locate);
        EditLocActivity loc = next();
        // Gives the screen time to read the fix and look up its address before the caller asserts.
        idle(200);
        return loc;
    }

    /** Picks the device's photo in the grid and answers the crop; gives the crop request. */
    private static Intent photo(GetPhotoActivity photos) throws Exception {
        // Written at 800 by 600 to the path Media reports, before the grid loads, so the listed
        // path exists.
        jpeg(new File(photos.getCacheDir(), "tea.jpg").getPath(), 800, 600);
        GridView grid = photos.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter() != null);
        // Position 1 leads to tea.jpg, as the crop request's data path confirms below.
        grid.performItemClick(null, 1, 1);
        Intent crop = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertTrue(crop.getData().getPath().endsWith("tea.jpg"));
        // The crop output file is written at the size the request asked for, so the app reads back
        // an image as wide as outputX: 200 for a head, 640 for a background.
        jpeg(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), crop.getIntExtra("outputX", 0),
                crop.getIntExtra("outputY", 0));
        // Answering with RESULT_OK and an empty intent tells the photo screen that the crop is
        // done.
        shadowOf(photos).receiveResult(crop, Activity.RESULT_OK, new Intent());
        return crop;
    }

    private static void jpeg(String path, int width, int height) throws Exception {
        try (OutputStream out = new FileOutputStream(path)) {
            // A blank ARGB_8888 bitmap compressed at quality 90; only its dimensions matter to the
            // tests.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Waits until the image view shows the uploaded picture (of the given width) in place of its default. */
    private static void shows(ImageView view, int width) throws Exception {
        // Polled because the image is set after the upload; both the drawable type and the exact
        // bitmap width must match before the wait ends.
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width);
    }

    /** The device's geocoder, finding an address at every position. */
    @Implements(Geocoder.class)
    public static class Lookup {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.CHINA);
            a.setAddressLine(0, "茶园路" + lat);
            a.setLocality("厦门市");
            return Collections.singletonList(a);
        }
    }

    /** The device's media store, holding one JPEG photo. */
    public static class Media extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Every query gets the same one-row cursor with only the DATA column, whatever its
            // URI, projection or selection.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {new File(getContext().getCacheDir(), "tea.jpg").getPath()});
            return c;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    /** A seller call to the backend, as the app's SMS sign-in makes them (a new seller comes only from register). */
}
