/*
 * Parameterized Robolectric tests that run one instance for each gallery name in
 * MainActivityTest.GALLERIES. Each test first calls start, which fills the shared fields gallery,
 * pager and mediaStore by tapping the gallery's row in the real launcher list. The tests then
 * check the action bar and Up navigation, paging and caption restore, the long-press menu, sharing
 * through FileAssetProvider, copying and offering a wallpaper, the storage permission flow, the
 * direct wallpaper fallback and the ad slot. The helpers page, chosen and longPressPhoto all rely
 * on the fields that start sets.
 */
package com.veltelix.hellowallpaper;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs each feature of a gallery screen for every one of the ten galleries.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Wraps each name in a one-element array, so the runner passes it to the constructor and "{0}"
     * uses it as the test's label.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> galleries() {
        List<Object[]> galleries = new ArrayList<>();
        for (String name : MainActivityTest.GALLERIES) {
            galleries.add(new Object[]{name});
        }
        return galleries;
    }

    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private AndromoActivity gallery;
    private PhotoViewPager pager;
    /**
     * The fake media store that start registers; the wallpaper tests read the paths it was given.
     */
    private LegacyMediaStore mediaStore;

    public GalleryTest(String name) {
        this.name = name;
    }

    @Test
    public void showsItsTitleAndAnUpArrowThatReturnsToTheLauncher() {
        start(null);
        ActionBar actionBar = gallery.getSupportActionBar();
        assertEquals(title(), actionBar.getTitle());
        // The Up arrow is shown only when the DISPLAY_HOME_AS_UP bit is set in the display
        // options.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The galleries pin the action bar above their content.
        TypedArray overlay = gallery.obtainStyledAttributes(new int[]{R.attr.windowActionBarOverlay});
        // The default of true makes the check fail unless the theme sets windowActionBarOverlay to
        // false explicitly.
        assertFalse(overlay.getBoolean(0, true));

        // Goes through AndromoActivity.onOptionsItemSelected, which starts the first parent class
        // name with CLEAR_TOP and finishes the gallery.
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(gallery).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void pagesThroughItsPhotosWithCaptionsHidden() throws IOException {
        start(null);
        // Every gallery has three photos.
        assertEquals(3, pager.getAdapter().getCount());
        // The page margin is 16dp converted to pixels at the test display's density and cut to an
        // int.
        assertEquals((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                gallery.getResources().getDisplayMetrics()), pager.getPageMargin());
        assertShowsPhoto(0, "photo1.jpg");
        assertEquals(View.GONE, page(0).findViewById(R.id.caption_panel).getVisibility());

        // Jumps straight to the last page without smooth scrolling.
        pager.setCurrentItem(2, false);
        assertShowsPhoto(2, "photo3.jpg");
        assertEquals(View.GONE, page(2).findViewById(R.id.caption_panel).getVisibility());
    }

    @Test
    public void recreatedWithCaptionsOnShowsThemOnEveryPage() {
        Bundle savedState = new Bundle();
        // A restored state whose CaptionState flag is true must make every page start with its
        // caption panel shown.
        savedState.putBoolean("CaptionState", true);
        start(savedState);

        // Title and caption for position i come from the gallery's <name>_photo_titles and
        // <name>_photo_captions arrays at index i.
        for (int position = 0; position < 3; position++) {
            pager.setCurrentItem(position, false);
            View page = page(position);
            assertEquals(View.VISIBLE, page.findViewById(R.id.caption_panel).getVisibility());
            assertEquals(gallery.getResources().getStringArray(arrayId("photo_titles"))[position],
                    ((TextView) page.findViewById(R.id.title)).getText().toString());
            assertEquals(gallery.getResources().getStringArray(arrayId("photo_captions"))[position],
                    ((TextView) page.findViewById(R.id.caption)).getText().toString());
        }
    }

    @Test
    public void longPressOnThePhotoOpensTheContextMenuWhoseItemsShareAndSetWallpaper() {
        start(null);
        // With the permission granted up front, the wallpaper item goes straight to copying and
        // does not ask first.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);

        AlertDialog menu = longPressPhoto();
        assertEquals(gallery.getString(R.string.photo_context_menu_title),
                shadowOf(menu).getTitle().toString());
        // The menu has two items: wallpaper at index 0 and share at index 1.
        assertEquals(2, shadowOf(menu).getAdapter().getCount());
        assertEquals(gallery.getString(R.string.photo_context_menu_wallpaper),
                shadowOf(menu).getAdapter().getItem(0).toString());
        assertEquals(gallery.getString(R.string.photo_context_menu_share),
                shadowOf(menu).getAdapter().getItem(1).toString());

        shadowOf(menu).clickOnItem(1);
        assertEquals(Intent.ACTION_SEND, chosen().getAction());
        // The wallpaper item is checked from a new long press, since the share click has already
        // been used on the first menu.
        shadowOf(longPressPhoto()).clickOnItem(0);
        assertEquals(Intent.ACTION_ATTACH_DATA, chosen().getAction());
    }

    @Test
    public void shareHandsOutTheCurrentPhotoThroughTheProvider() throws IOException {
        start(null);
        // Moves to the second page so the shared file must be photo2.jpg, which shows that sharing
        // follows the current page.
        pager.setCurrentItem(1, false);
        shadowOf(gallery).clickMenuItem(R.id.share);

        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is the provider authority followed by the asset path, for example
        // .../FileAssetProvider/Gallery162480/gallery_835652_660998_162480/photo2.jpg.
        assertEquals(Uri.parse("content://com.veltelix.hellowallpaper.provider.FileAssetProvider/"
                + asset("photo2.jpg")), stream);
        // Reading through the resolver goes through FileAssetProvider.openAssetFile and must yield
        // the asset's exact bytes.
        assertArrayEquals(read(gallery.getAssets().open(asset("photo2.jpg"))),
                read(gallery.getContentResolver().openInputStream(stream)));
    }

    @Test
    public void setAsWallpaperCopiesThePhotoToPicturesAndOffersIt() throws IOException {
        start(null);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);

        File[] folders = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).listFiles();
        // The first set creates exactly one folder under Pictures, and the copy inside it is named
        // wallpaper.jpg.
        assertEquals(1, folders.length);
        File copy = new File(folders[0], "wallpaper.jpg");
        assertArrayEquals(read(gallery.getAssets().open(asset("photo1.jpg"))),
                Files.readAllBytes(copy.toPath()));
        // The copy is announced to the media scanner by a broadcast that carries the copy's path.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(copy.getPath(), scan.getData().getPath());

        Intent attach = chosen();
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The offered URI is media store row 1, the id LegacyMediaStore.insert returns for its
        // first path.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1),
                attach.getData());
        assertEquals(copy.getPath(), mediaStore.paths.get(0));

        // A second set does not overwrite the first copy; it writes wallpaper1.jpg and inserts it
        // as the second row.
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        File secondCopy = new File(folders[0], "wallpaper1.jpg");
        assertTrue(secondCopy.exists());
        assertEquals(secondCopy.getPath(), mediaStore.paths.get(1));
        assertEquals(Intent.ACTION_ATTACH_DATA, chosen().getAction());
    }

    @Test
    public void setAsWallpaperAsksForTheStoragePermissionAndGoesOnOnlyWhenGranted() {
        start(null);
        // Makes the rationale appear, so the gallery shows its explanation dialog before
        // requesting anything.
        shadowOf(app.getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        android.support.v7.app.AlertDialog rationale =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is requested while the rationale dialog is still open.
        assertNull(shadowOf(gallery).getLastRequestedPermission());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, which makes the permission request.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        // The gallery uses request code 2 for the storage permission.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same request object means the negative button made no new request.
        assertSame(request, shadowOf(gallery).getLastRequestedPermission());

        // Without a rationale to show, the permission is requested at once.
        shadowOf(app.getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);

        // Cleared so that the denied result below can be shown to start no activity.
        shadowOf(gallery).clearNextStartedActivities();
        gallery.onRequestPermissionsResult(2, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // Granted before the result is reported, so the copy can be written and the chooser
        // opened.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(2, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_ATTACH_DATA, chosen().getAction());
    }

    @Test
    public void withNoActivityForTheChooserTheWallpaperIsSetDirectly() throws IOException {
        start(null);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With activity checking on, no activity resolves the chooser, so the gallery sets the
        // photo as wallpaper itself.
        shadowOf(app).checkActivities(true);
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);

        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app))
                .getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The pixel at (32, 32) of the system wallpaper must match the first photo decoded from
        // its asset.
        assertEquals(photoFile("photo1.jpg").getPixel(32, 32), wallpaper.getPixel(32, 32));
        // The success toast waits for the wallpaper-changed broadcast and is not shown when the
        // wallpaper is set.
        assertNull(ShadowToast.getLatestToast());
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Two broadcasts give only one toast, so the success message appears once per set.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fillsTheAdSlotOnCreateAndAgainOnDelayedLoad() {
        start(null);
        LinearLayout adSlot = (LinearLayout) gallery.findViewById(R.id.contentAdLayout);
        // The slot holds one ad view after creation and still one after a delayed reload, so the
        // reload replaces the view instead of adding one.
        assertEquals(1, adSlot.getChildCount());
        gallery.onDelayedAdLoad();
        assertEquals(1, adSlot.getChildCount());
    }

    /**
     * Starts the gallery as the launcher does, through its entry in the launcher's list.
     */
    @SuppressWarnings("unchecked")
    private void start(Bundle savedState) {
        // A new fake media store for each start, registered under the media store authority before
        // the gallery can query it.
        mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = MainActivityTest.galleryList(launcher);
        for (int i = 0; i < list.getCount(); i++) {
            // Taps the row whose text equals this gallery's title, which also tests MainActivity's
            // title-to-class pairing.
            if (title().equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The launch intent names the gallery class, and the activity is built with that intent as
        // its own.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        try {
            Class<AndromoActivity> galleryClass =
                    (Class<AndromoActivity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<AndromoActivity> controller =
                    Robolectric.buildActivity(galleryClass, intent);
            // setup(savedState) creates the activity as a recreation with that bundle as its saved
            // state.
            gallery = (savedState == null ? controller.setup() : controller.setup(savedState)).get();
        } catch (ClassNotFoundException e) {
            // A class name from the launcher that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
        pager = (PhotoViewPager) gallery.findViewById(R.id.pager);
    }

    private String title() {
        // Resolves <name>_activity_title, for example Gallery162480_activity_title, the same
        // resource MainActivity lists.
        return app.getString(app.getResources().getIdentifier(
                name + "_activity_title", "string", app.getPackageName()));
    }

    private int arrayId(String array) {
        return app.getResources().getIdentifier(name + "_" + array, "array", app.getPackageName());
    }

    private String asset(String file) {
        // For Gallery162480 and photo1.jpg this gives
        // Gallery162480/gallery_835652_660998_162480/photo1.jpg.
        return name + "/gallery_835652_660998_" + name.substring("Gallery".length()) + "/" + file;
    }

    private View page(int position) {
        // instantiateItem returns the page's fragment, and its view is what the checks read.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private void assertShowsPhoto(int position, String file) throws IOException {
        ImageView photo = (ImageView) page(position).findViewById(R.id.photo);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The check compares only the pixel at (32, 32) with the asset decoded by BitmapFactory.
        assertEquals(photoFile(file).getPixel(32, 32), shown.getPixel(32, 32));
    }

    private Bitmap photoFile(String file) throws IOException {
        return BitmapFactory.decodeStream(gallery.getAssets().open(asset(file)));
    }

    private AlertDialog longPressPhoto() {
        // The photo is registered for a context menu, so a long click opens it; idling the looper
        // lets the dialog appear.
        page(pager.getCurrentItem()).findViewById(R.id.photo).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The intent inside the chooser that the gallery started last.
     */
    private Intent chosen() {
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        // Fails unless the last started activity is a chooser, then returns the intent the chooser
        // wraps.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * The media store as an app of target SDK 28 with the storage permission sees it: its rows
     * name their files in _data, which Robolectric's own media provider refuses.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Row ids are list index plus one, so the first inserted path is row 1.
         */
        final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
            // Looks the path up from the first selection argument and answers with the id that
            // insert gave it, or with no rows.
            int index = paths.indexOf(selectionArgs[0]);
            if (index >= 0) {
                rows.addRow(new Object[]{index + 1});
            }
            return rows;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            // Returns the new list size as the id, so ids count up from 1.
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Always closes the stream, even when the read fails.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
