/*
 * Tests GetPhotoActivity against an in-memory media store. Media is registered as the "media"
 * provider, setUp inserts three image rows backed by real JPEG files, and the tests read the
 * picker's grid, tap cells, and answer the camera and crop intents the picker starts. crop() plays
 * the crop app by writing a file where it was asked and returning RESULT_OK, and back() hands a
 * finished screen's result to its caller. ProductTest imports media, photo, grid, tap, crop, back
 * and pick to add product photos.
 */
package com.norveren.business;

import static com.norveren.business.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.norveren.business.activity.GetPhotoActivity;
import com.norveren.business.entry.LocalAlbum;
import com.norveren.business.entry.LocalPic;
import com.norveren.business.manager.PrefersConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** J25: picking a photo from the device's media store, the camera, and the crop by purpose. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    /** The device's media store: image rows (path, MIME type, date) answered as the store answers queries. */
    public static class Media extends ContentProvider {
        /**
         * A database in memory, made in onCreate; it lives only as long as the provider that
         * media() builds for each test.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Column names match the keys photo() fills, so inserted values land directly in these
            // columns.
            db.execSQL("create table images(_id integer primary key, _data text, mime_type text, date_modified int)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Ignores the uri: every query reads the one images table, with the caller's
            // projection, selection and order applied by SQLite.
            return db.query("images", columns, where, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Answers the uri with the new row id appended; a failed insert appends -1.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        /** scan_file: the store indexes the file and answers its content URI. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Treats any method name as a scan: arg is the file path, indexed as a new row holding
            // only that path.
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DATA, arg);
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
            return b;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    /**
     * Paths of the three seeded photos, as their files were written.
     */
    private String old, gif, newest;

    @Before
    public void setUp() throws Exception {
        // server() first, so the singletons are reset for this test's application before any photo
        // is inserted.
        server();
        media();
        // The dates set the order: new.png (200) is newer than old.jpg (100), and anim.gif (300)
        // is the newest row but, as the grid test shows, is not listed.
        old = photo("DCIM/Camera/old.jpg", "image/jpeg", 100);
        gif = photo("DCIM/Camera/anim.gif", "image/gif", 300);
        newest = photo("Pictures/Tea/new.png", "image/png", 200);
    }

    /** The media store as a fresh device has it: a provider for "media". */
    static void media() {
        // Registered under the authority "media", the one MediaStore URIs use, so the app's
        // content resolver reaches this provider.
        Robolectric.buildContentProvider(Media.class).create("media");
    }

    /** A photo file on the device, as the media store lists it. */
    static String photo(String name, String mime, int date) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        // Writes a real 80×80 JPEG body even under .png and .gif names, so decoding succeeds
        // whatever the extension.
        jpeg(f.getPath());
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, f.getPath());
        v.put("mime_type", mime);
        v.put("date_modified", date);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return f.getPath();
    }

    static void jpeg(String path) throws Exception {
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static GridView grid(Activity a) throws Exception {
        GridView g = a.findViewById(R.id.gridview);
        // The adapter appears only once loading finishes, so waitFor gives the load time.
        waitFor(() -> g.getAdapter() != null);
        return g;
    }

    static void tap(AdapterView<?> v, int position) throws Exception {
        // Pauses 600 ms before the item click and 100 ms after, letting earlier work and the
        // click's effects run.
        idle(600);
        // Passes a null view and id 0, so the listener can rely only on the position.
        v.performItemClick(null, position, 0);
        idle(100);
    }

    /** The crop app answers: it writes its output where the crop intent asked. */
    static Intent crop(Activity photos) throws Exception {
        // Requires the next started intent to be the crop action, then writes a JPEG at its
        // EXTRA_OUTPUT path before returning RESULT_OK with an empty intent.
        Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(out.getPath());
        shadowOf(photos).receiveResult(crop, Activity.RESULT_OK, new Intent());
        return crop;
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    static void back(Activity caller, Activity callee) {
        // Only a finished callee holds a result; its own intent is what the caller started, so the
        // result is routed to that request.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
    }

    /** Taps the add cell of a product's photo grid, picks the newest photo and crops it. */
    static void pick(Activity caller) throws Exception {
        GridView cells = caller.findViewById(R.id.gv_pics);
        // The add cell is the grid's last cell, hence count minus one.
        tap(cells, cells.getCount() - 1);
        Activity photos = next();
        // Position 1 is the newest listed photo; position 0 is the camera cell.
        tap(grid(photos), 1);
        crop(photos);
        back(caller, photos);
    }

    private static GetPhotoActivity open(int type) {
        return start(GetPhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(), GetPhotoActivity.class)
                .putExtra("type", type));
    }

    private static String path(GridView g, int position) {
        // The camera cell at position 0 has a LocalPic with no path.
        return ((LocalPic) g.getAdapter().getItem(position)).getImagePath();
    }

    @Test
    public void gridListsJpegAndPngNewestFirstAndHandsBackTheCroppedPhoto() throws Exception {
        GetPhotoActivity photos = open(GetPhotoActivity.TYPE_PRODUCT);
        GridView g = grid(photos);
        // Three cells: the camera cell plus the PNG and the JPEG. The GIF is left out, though it
        // is newest by date.
        assertEquals(3, g.getAdapter().getCount());
        assertNull(path(g, 0));
        assertEquals(newest, path(g, 1));
        assertEquals(old, path(g, 2));
        tap(g, 2);
        Intent crop = crop(photos);
        // The crop reads the picked file itself and writes elsewhere; that output path is what
        // PrefersConfig holds for the caller.
        assertEquals(Uri.fromFile(new File(old)), crop.getData());
        // Product photos are cropped square at 600 by 600.
        assertEquals(600, crop.getIntExtra("outputX", 0));
        assertEquals(600, crop.getIntExtra("outputY", 0));
        assertEquals(1, crop.getIntExtra("aspectX", 0));
        assertEquals(1, crop.getIntExtra("aspectY", 0));
        assertTrue(photos.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
        assertEquals(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(),
                PrefersConfig.getInstance().getPhotoPath());
        assertNotEquals(old, PrefersConfig.getInstance().getPhotoPath());
    }

    @Test
    public void eachPurposeCropsToItsOwnSizeAndTheOriginalIsHandedBackAsIs() throws Exception {
        // Rows are {type, aspectX, aspectY, outputX, outputY}: the shop background crops 16:5 at
        // 640 by 200, and the head crops 1:1 at 200.
        int[][] sizes = {{GetPhotoActivity.TYPE_HEAD, 1, 1, 200, 200}, {GetPhotoActivity.TYPE_SHOP_BG, 16, 5, 640, 200}};
        for (int[] s : sizes) {
            // Each round opens a new picker; its crop intent is only read, never answered.
            tap(grid(open(s[0])), 1);
            Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(s[1], crop.getIntExtra("aspectX", 0));
            assertEquals(s[2], crop.getIntExtra("aspectY", 0));
            assertEquals(s[3], crop.getIntExtra("outputX", 0));
            assertEquals(s[4], crop.getIntExtra("outputY", 0));
        }
        // TYPE_ORIGIN skips the crop: no activity starts, and the picked file's own path is
        // stored.
        GetPhotoActivity photos = open(GetPhotoActivity.TYPE_ORIGIN);
        tap(grid(photos), 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(photos.isFinishing());
        assertEquals(newest, PrefersConfig.getInstance().getPhotoPath());
    }

    @Test
    public void cameraCellTakesAPhotoIntoANewFileThenCropsIt() throws Exception {
        GetPhotoActivity photos = open(GetPhotoActivity.TYPE_HEAD);
        // Before starting the capture, the picker stores a new file path under the app's photo
        // folder, so the test writes a JPEG there as a camera would.
        tap(grid(photos), 0);
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        String shot = PrefersConfig.getInstance().getPhotoPath();
        assertTrue(shot.contains("/com.norveren.business/photo/"));
        jpeg(shot);
        // The data intent is null, since the camera's output is already in the file named up
        // front.
        shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = crop(photos);
        assertEquals(Uri.fromFile(new File(shot)), crop.getData());
        assertEquals(200, crop.getIntExtra("outputX", 0));
        assertTrue(photos.isFinishing());
    }

    @Test
    public void albumDialogShowsOnlyTheChosenFolder() throws Exception {
        GetPhotoActivity photos = open(GetPhotoActivity.TYPE_PRODUCT);
        GridView g = grid(photos);
        // Two folders hold photos, Camera and Tea, so the album list settles at two rows.
        click(photos, R.id.iv_select_album);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView albums = dialog.findViewById(R.id.list_view);
        waitFor(() -> albums.getAdapter().getCount() == 2);
        // Album order is not fixed, so the row named Camera is chosen whichever position it is in.
        tap(albums, ((LocalAlbum) albums.getAdapter().getItem(0)).getName().equals("Camera") ? 0 : 1);
        assertFalse(dialog.isShowing());
        // The camera cell plus old.jpg; the GIF in the same folder is still excluded.
        assertEquals(2, g.getAdapter().getCount());
        assertEquals(old, path(g, 1));
    }

    @Test
    public void missingCropAppIsToldByAToast() throws Exception {
        // With checkActivities(true), starting an intent that nothing resolves throws, as on a
        // device without a crop app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        GetPhotoActivity photos = open(GetPhotoActivity.TYPE_PRODUCT);
        tap(grid(photos), 1);
        assertEquals("无法调用系统裁剪", toast());
        // After the toast the picker stays open, so the user can choose again.
        assertFalse(photos.isFinishing());
    }
}
