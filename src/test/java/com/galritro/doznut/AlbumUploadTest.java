/*
 * Robolectric tests that drive the image flow from the page's JavaScript bridge onward: the
 * camera/album choice dialog and its permission prompts, the folder list built from media store
 * rows, the grid of a folder's images with selection, and the uploads. Helper img writes a real
 * PNG file and its media store row. Helper pick asks for the dialog on an ActMain started once per
 * test. Each test then reads the outcome from started intents, view state, the rows in
 * server.records("upload") and the WebView's last loaded URL.
 */
package com.galritro.doznut;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvatix.doznut.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/** The album picker, the camera and the image uploads, from the page's bridge on. */
public class AlbumUploadTest extends AppTest {
    /**
     * The camera choice requests all three permissions and the album choice requests only the two
     * storage ones, as the permission test checks by the request lengths.
     */
    private static final String[] PERMS = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started by the first pick call and reused by later ones, so both picks in the login/join
     * test act on one ActMain.
     */
    private ActMain main;

    /** A real PNG in a folder of external storage, with its media store row. */
    private String img(String folder, String name, long taken) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File f = new File(dir, name);
        try (OutputStream out = new FileOutputStream(f)) {
            // Width is 4 plus the name length, so files with different name lengths differ in
            // size. For example, "a.png" gives 9x4 and "bb.png" gives 10x4.
            Bitmap.createBitmap(4 + name.length(), 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues v = new ContentValues();
        // The path, folder name and DATE_TAKEN in this row are what the tests expect the album
        // screens to group by folder and order newest first.
        v.put(Media.DATA, f.getPath());
        v.put(Media.DISPLAY_NAME, name);
        v.put(Media.BUCKET_DISPLAY_NAME, dir.getName());
        v.put(Media.DATE_TAKEN, taken);
        v.put(Media.MIME_TYPE, "image/png");
        app.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
        return f.getPath();
    }

    /** The page asks for images; returns the album/camera dialog. */
    private Dialog pick(String albumType) throws Exception {
        if (main == null) main = startMain();
        ((ActMain.DozAndroidBridge) shadowOf(ActMain.mainWb).getJavascriptInterface("dozAndroidBridge")).showSelCameraAlbumDialog(albumType);
        // Runs the work posted to the main looper, so the dialog exists before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static View row(Activity a, int list, int pos) {
        ListView lv = a.findViewById(list);
        // Builds a fresh row view from the adapter rather than reading the one on screen. Clicks
        // on it reach whatever listeners getView binds.
        return lv.getAdapter().getView(pos, null, lv);
    }

    private ActAlbumListSub folder(String path) {
        return open(ActAlbumListSub.class, new Intent(app, ActAlbumListSub.class)
                .putExtra("listPath", Environment.getExternalStorageDirectory() + path));
    }

    private String lastUrl() {
        return shadowOf(ActMain.mainWb).getLastLoadedUrl();
    }

    /** Without storage or camera permission the dialog explains and asks; with it, album opens ActAlbumList. */
    @Test
    public void pickerAsksPermissionThenOpensAlbumList() throws Exception {
        shadowOf(app).denyPermissions(PERMS);
        Dialog d = pick("post");
        // Each pair is the language key of the expected explanation text and the expected request
        // code: 12 for the camera choice, 11 for the album choice.
        String[][] asks = {{"permission_camera", "12"}, {"permission_storage", "11"}};
        for (String[] ask : asks) {
            d.findViewById(ask[1].equals("12") ? R.id.custom_select_camera : R.id.custom_select_album).performClick();
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(new ClsLang(main).getLang(ask[0]), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            // The negative button leads on to the permission request. The loop then checks its
            // request code and that it asks for 3 permissions (camera) or 2 (album).
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
            assertEquals(Integer.parseInt(ask[1]), req.requestCode);
            assertEquals(ask[1].equals("12") ? 3 : 2, req.requestedPermissions.length);
        }
        // Each permission request shows up as a started activity. Draining them leaves the later
        // getNextStartedActivity call to see only the ActAlbumList intent.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", i.getAction());
        }
        assertTrue(d.isShowing());
        // With the rationale flag set for all three permissions, an album click shows another
        // dialog instead of opening the album list.
        for (String p : PERMS) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        d.findViewById(R.id.custom_select_album).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Once the permissions are granted, the album click opens ActAlbumList, closes the choice
        // dialog and leaves the album type "post" in ClsSetting.
        shadowOf(app).grantPermissions(PERMS);
        d.findViewById(R.id.custom_select_album).performClick();
        assertEquals(ActAlbumList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(d.isShowing());
        assertEquals("post", new ClsSetting(main).getAlbumType());
    }

    /** One row per image folder (name, count, thumbnail); a tap opens that folder's images. */
    @Test
    public void albumListShowsFoldersAndOpensOne() throws Exception {
        // Four images in three folders. Camera holds two; its Sub folder counts as an album of its
        // own; and an apostrophe in "Bob's" tests path handling.
        img("DCIM/Camera", "a.png", 1000);
        img("DCIM/Camera", "b.png", 3000);
        img("DCIM/Camera/Sub", "c.png", 5000);
        img("Pictures/Bob's", "d.png", 2000);
        ActAlbumList list = open(ActAlbumList.class, new Intent(app, ActAlbumList.class));
        ListAdapter ad = ((ListView) list.findViewById(R.id.album_list)).getAdapter();
        assertEquals(3, ad.getCount());
        String[][] want = {{"Camera", "2"}, {"Sub", "1"}, {"Bob's", "1"}};
        for (int i = 0; i < 3; i++) {
            View r = row(list, R.id.album_list, i);
            assertEquals(want[i][0], ((TextView) r.findViewById(R.id.item_album_list_title)).getText().toString());
            assertEquals(want[i][1], ((TextView) r.findViewById(R.id.item_album_list_cnt)).getText().toString());
            assertNotNull(((ImageView) r.findViewById(R.id.item_album_list_image)).getDrawable());
        }
        // Row 2 is Bob's. Its intent carries the folder path with a trailing slash.
        row(list, R.id.album_list, 2).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ActAlbumListSub.class.getName(), next.getComponent().getClassName());
        assertEquals(Environment.getExternalStorageDirectory() + "/Pictures/Bob's/", next.getStringExtra("listPath"));
    }

    /** A folder's images newest first, three to a row; taps select and unselect, badge and upload button follow. */
    @Test
    public void folderShowsImagesThreeToARowAndCountsPicks() throws Exception {
        String[] p = new String[4];
        // DATE_TAKEN values are 0, 1000, 2000 and 3000, so newest first is p[3], p[2], p[1], p[0].
        // x.png sits in the subfolder old, and is the newest file, yet it must not appear in this
        // folder's grid.
        for (int i = 0; i < 4; i++) p[i] = img("Pictures/Bob's", i + ".png", 1000 * i);
        img("Pictures/Bob's/old", "x.png", 9000);
        ActAlbumListSub sub = folder("/Pictures/Bob's/");
        ListAdapter ad = ((ListView) sub.findViewById(R.id.album_list_sub_list_grid)).getAdapter();
        // Four images at three per row make two rows. The second row holds only a left image,
        // leaving its center path null and its center view INVISIBLE.
        assertEquals(2, ad.getCount());
        DnAlbumListSubData r0 = (DnAlbumListSubData) ad.getItem(0), r1 = (DnAlbumListSubData) ad.getItem(1);
        assertArrayEquals(new String[]{p[3], p[2], p[1], p[0], null},
                new String[]{r0.getLeftImageFilePath(), r0.getCenterImageFilePath(), r0.getRightImageFilePath(), r1.getLeftImageFilePath(), r1.getCenterImageFilePath()});
        assertEquals(View.INVISIBLE, row(sub, R.id.album_list_sub_list_grid, 1).findViewById(R.id.item_album_list_sub_center).getVisibility());

        View r = row(sub, R.id.album_list_sub_list_grid, 0);
        View cntBack = sub.findViewById(R.id.album_list_sub_upload_cnt_back), btn = sub.findViewById(R.id.album_list_sub_upload_btn);
        assertEquals(View.GONE, btn.getVisibility());
        // Selecting left (p[3]) and right (p[1]) gives a count of 2, with the check mark, badge
        // and upload button shown.
        r.findViewById(R.id.item_album_list_sub_left).performClick();
        r.findViewById(R.id.item_album_list_sub_right).performClick();
        assertEquals("2", ((TextView) sub.findViewById(R.id.album_list_sub_upload_cnt)).getText().toString());
        assertEquals(View.VISIBLE, r.findViewById(R.id.item_album_list_sub_left_check).getVisibility());
        assertEquals(View.VISIBLE, btn.getVisibility());
        assertEquals(View.VISIBLE, cntBack.getVisibility());
        // Unselecting left drops the count to 1, leaving p[1] as the only value in the adapter's
        // static map. Unselecting right then hides the button and badge again.
        r.findViewById(R.id.item_album_list_sub_left).performClick();
        assertEquals("1", ((TextView) sub.findViewById(R.id.album_list_sub_upload_cnt)).getText().toString());
        assertEquals(p[1], DnAlbumListSubAdapter.uploadCntLinkedListImagePath.values().iterator().next());
        r.findViewById(R.id.item_album_list_sub_right).performClick();
        assertEquals(View.GONE, btn.getVisibility());
        assertEquals(View.GONE, cntBack.getVisibility());
    }

    /** Picks go in one batch, is_last only on the last; each reply reaches the page; both album screens close. */
    @Test
    public void postUploadsPicksAndTellsPage() throws Exception {
        // Newest first puts b on the left of row 0 and a in the center. Both are picked, and the
        // uploads are expected in the order a, then b.
        final String a = img("DCIM/Camera", "a.png", 1000), b = img("DCIM/Camera", "bb.png", 2000);
        shadowOf(app).grantPermissions(PERMS);
        pick("post").findViewById(R.id.custom_select_album).performClick();
        final ActAlbumList list = open(ActAlbumList.class, shadowOf(main).getNextStartedActivity());
        row(list, R.id.album_list, 0).performClick();
        final ActAlbumListSub sub = open(ActAlbumListSub.class, shadowOf(list).getNextStartedActivity());
        View r = row(sub, R.id.album_list_sub_list_grid, 0);
        r.findViewById(R.id.item_album_list_sub_left).performClick();
        r.findViewById(R.id.item_album_list_sub_center).performClick();
        sub.findViewById(R.id.album_list_sub_upload_btn).performClick();
        // Blocks until both album screens finish and the last loaded URL carries "is_last":"Y",
        // which only the final reply has.
        waitFor(() -> list.isFinishing() && sub.isFinishing() && lastUrl().contains("\"is_last\":\"Y\""));
        List<Map<String, String>> up = server.records("upload");
        assertEquals(2, up.size());
        String[][] want = {{"N", a}, {"Y", b}};
        for (int i = 0; i < 2; i++) {
            assertEquals(want[i][0], up.get(i).get("is_last"));
            assertEquals("post", up.get(i).get("target"));
            File stored = new File(up.get(i).get("file"));
            // A stored name ends with an underscore plus the original file name. Equal length
            // shows the bytes arrived whole, and the 9- and 10-pixel widths keep a and b apart.
            assertTrue(stored.getName().endsWith("_" + new File(want[i][1]).getName()));
            assertEquals(new File(want[i][1]).length(), stored.length());
        }
        // The page callback receives a JSON object that contains the stored name of the last
        // upload.
        assertTrue(lastUrl().startsWith("javascript:PostImageUploadComplete({"));
        assertTrue(lastUrl().contains(new File(up.get(1).get("file")).getName()));
    }

    /** Login uploads nothing and hides its progress again; join sends each pick through setProfileImageUpload. */
    @Test
    public void loginUploadsNothingJoinSendsEach() throws Exception {
        img("DCIM/Camera", "a.png", 1000);
        img("DCIM/Camera", "b.png", 2000);
        // pick("login") starts ActMain and sets the album type. The grid is then opened directly
        // through folder, skipping ActAlbumList.
        pick("login");
        final ActAlbumListSub sub = folder("/DCIM/Camera/");
        View r = row(sub, R.id.album_list_sub_list_grid, 0);
        r.findViewById(R.id.item_album_list_sub_left).performClick();
        r.findViewById(R.id.item_album_list_sub_center).performClick();
        sub.findViewById(R.id.album_list_sub_upload_btn).performClick();
        // With type login nothing is uploaded. After idling, the progress view is expected to be
        // hidden again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, sub.findViewById(R.id.photo_progress).getVisibility());
        // Switching the type to join while the same grid and selection stay lets the same button
        // send both picks again.
        pick("join");
        sub.findViewById(R.id.album_list_sub_upload_btn).performClick();

        waitFor(() -> sub.isFinishing() && server.records("upload").size() == 2);
        // The extra wait gives a late third upload time to arrive, so the size check of 2 can
        // catch it.
        Thread.sleep(300);
        List<Map<String, String>> up = server.records("upload");
        assertEquals(2, up.size());
        for (Map<String, String> u : up) {
            assertEquals("member", u.get("target"));
            // Profile uploads carry target "member" and no is_last field.
            assertNull(u.get("is_last"));
        }
    }

    /** The camera choice starts ACTION_IMAGE_CAPTURE with a FileProvider URI; the result (100) uploads the picture. */
    @Test
    public void cameraPictureIsUploaded() throws Exception {
        shadowOf(app).grantPermissions(PERMS);
        pick("post").findViewById(R.id.custom_select_camera).performClick();
        // The camera choice starts for result with request code 100 and a content URI from the
        // app's provider, whose authority is the package name plus ".provider", under
        // /external/.Dn/.
        ShadowActivity.IntentForResult f = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, f.intent.getAction());
        assertEquals(100, f.requestCode);
        Uri out = f.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        assertEquals(app.getPackageName() + ".provider", out.getAuthority());
        assertTrue(out.getPath().startsWith("/external/.Dn/"));
        // substring(9) drops the nine characters of "/external", so the JPEG is written to the
        // file under external storage that the URI names.
        try (OutputStream o = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), out.getPath().substring(9)))) {
            Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }

        // Answering code 100 with RESULT_OK is expected to upload the picture as the single, and
        // so last, file of a post.
        shadowOf(main).receiveResult(f.intent, Activity.RESULT_OK, null);
        waitFor(() -> lastUrl().startsWith("javascript:PostImageUploadComplete("));
        List<Map<String, String>> up = server.records("upload");
        assertEquals(1, up.size());
        assertEquals("Y", up.get(0).get("is_last"));
        // The stored name ends with "_" plus the captured file's name, and a nonzero length shows
        // the JPEG was sent.
        assertTrue(up.get(0).get("file").endsWith("_" + out.getLastPathSegment()));
        assertTrue(new File(up.get(0).get("file")).length() > 0);
    }
}
