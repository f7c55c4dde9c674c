/*
 * Shows a swipeable gallery of bundled asset photos and lets the user toggle captions, share the
 * current photo or set it as wallpaper. PhotoPagerAdapter builds one page per entry of three
 * parallel string-array resources: file names, titles and captions. Caption visibility lives in
 * captionsShown, is pushed to live pages through updateFragment and the adapter's weak fragment
 * map, and survives recreation under the "CaptionState" bundle key. Setting a wallpaper needs the
 * storage write permission first; the asset is then either streamed into WallpaperManager or
 * copied to the public pictures folder, registered with MediaStore and offered through a chooser.
 * A receiver that lives from onCreate to onDestroy turns the next wallpaper-changed broadcast into
 * a success toast while wallpaperSetPending is set.
 */
package com.veltelix.hellowallpaper;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own page-change listener, registered on the pager in onCreate, so it can
 * keep caption visibility in step while the user swipes.
 */
public class Gallery162482 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Being static, one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Created once with the activity so that onCreate registers and onDestroy unregisters the very
     * same receiver object, which Android requires.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream call. It is cleared on
     * IOException, or by the receiver once the change broadcast arrives. The chooser path never
     * sets it, so no success toast is shown there.
     */
    private boolean wallpaperSetPending = false;

    /**
     * Stays null until onCreate fetches it, and is handed to every fragment that getItem creates.
     */
    private ViewerSettings viewerSettings = null;

    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
    /**
     * Holds 2 once setAsWallpaper has run; the rationale dialog passes it to requestPermissions,
     * while onRequestPermissionsResult compares against the literal 2, so the two values must stay
     * equal.
     */
    private int permissionRequestCode;

    int pendingIndex = -1;
    /**
     * Only when true does onCreate jump the pager to the "index_position" intent extra.
     */
    private boolean restorePosition = false;
    /**
     * Evaluated once per instance. It gates the wallpaper options item, the wallpaper context item
     * and setWallpaperFromPhoto itself.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;

    /**
     * While false, onCreateOptionsMenu removes the captions toggle.
     */
    private boolean captionsAvailable = false;
    private boolean captionsShown = captionsAvailable;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Maps each of the two unpinned detail styles to its pinned counterpart and passes any other
     * style through unchanged; for example, DetailOverrides_UnpinnedNoImage from super becomes
     * DetailOverrides_PinnedNoImage.
     */
    @Override
    protected int getDetailOverridesResId() {
        // Call super to keep default settings
        int overridesResId = super.getDetailOverridesResId();

        if (overridesResId ==
                R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overridesResId ==
                R.style.DetailOverrides_UnpinnedNoImage) {
            overridesResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return overridesResId;
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.
                activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery162482_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Order matters: captionsShown is settled before the adapter exists, because getItem bakes the
     * current value into each new fragment.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery162482_activity_title);

        if (savedInstanceState != null) {
            // A saved bundle without the key yields true; a fresh launch starts from
            // captionsAvailable instead.
            captionsShown = savedInstanceState.getBoolean(
                    "CaptionState", true
            );
        } else {
            captionsShown = captionsAvailable;
        }

        viewerSettings = ViewerSettings.getInstance(this);

        /*
        * Setup for determining whether wallpaper was actually set (listen for
        * WALLPAPER_CHANGED broadcasts).
        */
        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before any wallpaper action can run, so a broadcast caused by setStream is
        // not missed; the matching unregister is in onDestroy.
        registerReceiver(wallpaperChangedReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = (PhotoViewPager)findViewById(R.id.pager);

        // Set paging margin
        viewPager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16,
                getResources().getDisplayMetrics()
        ));

        // Configure pager
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        if (restorePosition) {
            // -1 serves as the "no position" sentinel both when the intent has no extras and when
            // the key is absent, so neither case moves the pager.
            int position = -1;

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                position = extras.getInt("index_position", -1);
            }

            if (position != -1) {
                // Passing false jumps straight to the page without a scroll animation.
                viewPager.setCurrentItem(position, false);
            }
        }

        // onDelayedAdLoad repeats this exact call into the same layout.
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                com.veltelix.hellowallpaper.AdConfig.Placement.CONTENT
        );

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(wallpaperChangedReceiver);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                com.veltelix.hellowallpaper.AdConfig.Placement.CONTENT
        );
    }


    /**
     * Returns a chooser wrapping an ACTION_SEND intent whose EXTRA_STREAM is a content URI made by
     * appending the asset-relative path from getPhotoPath to a fixed provider authority. It
     * returns null when sharing is off or when the position has no file, because getPhotoPath then
     * returns its "" literal. For example, an entry "a.jpg" makes the URI end in
     * ".../gallery_835652_660998_162482/a.jpg".
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;

        if (shareEnabled) {
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                // The MIME type is fixed at image/jpeg whatever the file's extension.
                shareIntent.setType("image/jpeg");

                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    String uriString = "content://com.veltelix.hellowallpaper.provider.FileAssetProvider/";
                    uriString += photoPath;

                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriString));
                } else {
                    shareIntent = null;
                }
            }
        }

        if (shareIntent != null) {
            shareIntent = Intent.createChooser(shareIntent,
                    getString(R.string.share_using));
        }

        return shareIntent;
    }

    /**
     * Gives the asset-relative path of the photo at a position, or "" when the position is outside
     * the file array or the entry is empty. For example, entry "b.png" at index 1 yields
     * "Gallery162482/gallery_835652_660998_162482/b.png".
     */
    private String getPhotoPath(int position) {
        String filePath = "";

        String photoArray[] = getResources().
                getStringArray(R.array.Gallery162482_photo_files);

        if (position >= 0 && position < photoArray.length &&
                !"".equals(photoArray[position])) {
            filePath = "Gallery162482/gallery_835652_660998_162482/" + photoArray[position];
        }

        return filePath;
    }

    /**
     * Bounds-checks the position, then asks the adapter for that page's fragment.
     * FragmentStatePagerAdapter returns the existing fragment or creates one, and the override
     * also records it in fragmentRefs. Only after that are the captions set.
     */
    private void updateFragment(int position, boolean showCaptions, boolean doAnimation) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(showCaptions, doAnimation);
            }
        }
    }

    /*
    * ViewPager page change callbacks
    */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Updates both the page being left and the one sliding in at position + 1, without
        // animation, so they match during a swipe. On the last page, position + 1 fails the bounds
        // check in updateFragment.
        updateFragment(position, captionsShown, false);
        updateFragment(position + 1, captionsShown, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's pendingPage once a page is actually selected.
        viewPager.pendingPage = null;

        updateFragment(position, captionsShown, false);
    }

    /**
     * Inflates the menu, removes the captions and wallpaper items when those features are off,
     * then adds share in code as an always-visible action with an icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsAvailable) {
                // Remove captions menu item
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                // Remove set as wallpaper menu item
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The captions toggle animates only the visible page. It then walks every index in
     * fragmentRefs and updates the other live fragments without animation. References cleared by
     * destroyItem or reclaimed by the garbage collector give null and are skipped; pages created
     * later pick up captionsShown in getItem.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.captions:
                captionsShown = !captionsShown;

                int position = viewPager.getCurrentItem();
                updateFragment(position, captionsShown, true);

                for (int i=0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> weakRef = this.pagerAdapter.fragmentRefs.get(i);
                    if (weakRef != null) {
                        fragment = weakRef.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
                    if (i != position && photoFragment != null) {
                        photoFragment.setCaptionsVisible(captionsShown, false);
                    }
                }

                break;
            case R.id.set_as_wallpaper:
                setAsWallpaper();
                break;
            case R.id.share:
                Intent intent = createShareIntent(viewPager.getCurrentItem());
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * If the write permission is already granted, this goes straight to setWallpaperFromPhoto.
     * Otherwise it either shows a rationale dialog whose OK requests the permission, or requests
     * it directly, and returns. The work resumes in onRequestPermissionsResult on a grant;
     * cancelling the dialog or denying the request leaves the wallpaper unchanged.
     */
    private void setAsWallpaper() {

        permissionRequestCode = 2;
        // Check if the WRITE_EXTERNAL_STORAGE permission has been granted. Request the permission to write files if it
        // hasn't been granted.
        boolean permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        if (!permissionCheck) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button is handled; the negative button shares this
                        // listener and falls through doing nothing.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Gallery162482.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                        }
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                        this);
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener);
                android.support.v7.app.AlertDialog alert = builder.create();
                alert.show();
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
            return;
        }
        setWallpaperFromPhoto(viewPager.getCurrentItem());
    }

    /**
     * An empty grantResults array, as from an interrupted request, is ignored. On a grant the page
     * used is the one current when the result arrives, not when the request was made.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        if (requestCode == 2) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setWallpaperFromPhoto(viewPager.getCurrentItem());
                }
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Every item has id 0, so the group id (1 for wallpaper, 3 for share) is what
     * onContextItemSelected uses to tell them apart.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = viewPager.getCurrentItem();

        if (position != -1) {
            switch(item.getGroupId()) {
                case 1:
                    // Set as wallpaper
                    if (wallpaperEnabled) {
                        setAsWallpaper();
                    }
                    break;

                // Group 2 is never added by onCreateContextMenu; it is consumed with no action.
                case 2:
                    break;

                case 3:
                    if (shareEnabled) {
                        // Share
                        Intent intent = createShareIntent(position);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Uses one of two strategies. Before Gingerbread, when WallpaperSupport.canUseChooser() is
     * false, the asset is streamed straight into WallpaperManager. Otherwise the photo is copied
     * to the pictures folder, resolved to a MediaStore content URI and sent as ACTION_ATTACH_DATA
     * through a chooser. If no activity handles that, a fallback activity or the direct stream is
     * used.
     */
    private void setWallpaperFromPhoto(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
                    !WallpaperSupport.canUseChooser()) {
                // Set the wallpaper directly from the asset
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    try {
                        // Set before setStream so that the resulting broadcast finds it true and
                        // shows the success toast; the catch resets it so a later change by
                        // another app does not.
                        wallpaperSetPending = true;

                        InputStream is = getResources().getAssets().open(photoPath);

                        WallpaperManager wpm = WallpaperManager.getInstance(this);
                        try {
                            wpm.setStream(is);
                        } finally {
                            // The finally block closes the asset stream even when setStream
                            // throws.
                            is.close();
                        }

                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            if (wallpaperEnabled) {

                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    Uri uri = exportPhotoToPictures(position, wallpaperEnabled);

                    /*
                    * Retrieve images id from MediaStore if it has been scanned. If MediaStore query fails
                    * then try inserting image into MediaStore
                    */
                    File sourceFile = new File(uri.getPath());
                    String path = sourceFile.getAbsolutePath();

                    // Looks up the copy by its absolute path in the DATA column. A hit, say _ID
                    // 42, becomes EXTERNAL_CONTENT_URI with "/42" appended. Without a hit, an
                    // existing file is inserted as a new row holding only DATA. If neither works,
                    // uri becomes null and nothing is launched.
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Images.Media._ID},
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[] {path}, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        int imageId = cursor.getInt(cursor.getColumnIndex(
                                MediaStore.Images.Media._ID
                        ));
                        uri = Uri.withAppendedPath(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(imageId));
                    } else if (sourceFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, path);

                        uri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                values);
                    } else {
                        uri = null;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The grant flags let the chosen app open the content URI. NEW_TASK goes
                        // on the chooser intent, which is the one actually started.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();

                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app accepts ACTION_ATTACH_DATA. A fallback activity is preferred
                            // when one exists; otherwise the wallpaper is set directly as in the
                            // pre-Gingerbread branch.
                            if (WallpaperSupport.hasFallbackActivity()) {
                                WallpaperSupport.startFallbackActivity(this);
                            } else {
                                try {
                                    if (photoPath != "") {
                                        try {
                                            wallpaperSetPending = true;

                                            InputStream is = getResources().getAssets().open(photoPath);

                                            WallpaperManager wpm = WallpaperManager.getInstance(this);
                                            try {
                                                wpm.setStream(is);
                                            } finally {
                                                is.close();
                                            }

                                            getActivityTitleForAnalytics();
                                        } catch (IOException e2) {
                                            wallpaperSetPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException ignored) {

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private Uri exportPhotoToPictures(int position, boolean isForWallpaper) {
        Uri destinationUri = null;
        File destinationFile = null;

        String photoPath = getPhotoPath(position);
        if (photoPath != "") {
            Uri uri = Uri.parse(photoPath);
            if (uri != null) {
                String fileName;
                String fileExt;

                String sourceFilename = uri.getLastPathSegment();
                // The extension keeps its dot, for example ".png" from "sunset.png".
                String sourceExt = sourceFilename.substring(sourceFilename.lastIndexOf("."));

                if (isForWallpaper) {
                    if (sourceFilename == null || "".equals(sourceFilename)) {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    } else {
                        fileName = "wallpaper";
                        fileExt = sourceFilename.substring(sourceFilename.lastIndexOf("."));
                    }
                } else {
                    if (sourceFilename == null || "".equals(sourceFilename)) {
                        fileName = "image";
                        fileExt = ".jpg";
                    } else {
                        fileName = sourceFilename;
                        fileExt = sourceExt;
                    }
                }

                File directory;
                // From Froyo on, the platform's public pictures directory is used; older builds
                // build the same location by hand under external storage. Missing folders are
                // created on the next step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Hello Neighbor Wallpaper"
                    );
                } else {
                    directory = new File(
                            Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
                                    File.separator + "Hello Neighbor Wallpaper"
                    );
                }
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                String destinationPath = directory.getAbsolutePath();
                if (destinationPath != null) {
                    destinationPath = buildUniqueFileUri(destinationPath, fileName, fileExt);
                }

                if (destinationPath != null) {
                    destinationUri = Uri.parse(destinationPath);
                    if (destinationUri != null) {
                        destinationFile = new File(destinationUri.getPath());
                    }
                }

                if (destinationFile != null) {
                    try {
                        // openFd works only for assets stored uncompressed. Otherwise it throws an
                        // IOException, which is caught and reported below, and no scan is sent.
                        AssetFileDescriptor fd = getResources().getAssets().openFd(photoPath);
                        copyAssetToFile(fd, destinationFile);

                        // The scan lets MediaStore index the copy. setWallpaperFromPhoto queries
                        // right afterwards and may run before the scan finishes, which is why it
                        // falls back to inserting the row itself.
                        Intent mediaScanIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                destinationUri);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The partial copy is deleted but destinationUri is still returned. The
                        // caller then sees sourceFile missing, sets uri to null and launches
                        // nothing.
                        destinationFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        return destinationUri;
    }

    private static String buildUniqueFileUri(String filePath, String filename, String extension) {
        int counter = 0;
        String uniqueFilename = filename + extension;

        File testFile = new File(filePath, uniqueFilename);

        while (testFile.exists()) {
            counter += 1;
            uniqueFilename = filename + counter + extension;
            testFile = new File(filePath, uniqueFilename);
        }

        return "file://" + filePath + File.separator + uniqueFilename;
    }

    /*
    * Copies the contents of an asset into the given file.
    */
    private static void copyAssetToFile(AssetFileDescriptor assetFD, File destinationFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            // Copies in 8 KB chunks, writing only the count each read returned, so the last short
            // chunk is not padded.
            byte[] buffer = new byte[8192];

            in = new BufferedInputStream(assetFD.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destinationFile));

            int size = 0;

            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
            }
        } catch (IOException e) {
            // Logged and rethrown so exportPhotoToPictures can delete the partial file and show
            // its failure toast.
            e.printStackTrace();
            throw e;
        }
        finally {
            // The finally block closes both streams, input first, whether or not the copy
            // succeeded.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Saved under the same "CaptionState" key that onCreate and onRestoreInstanceState
            // read back with a default of true.
            savedInstanceState.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The caption state is read before super runs, so it is already in place while the
            // base class restores its state.
            captionsShown = savedInstanceState.getBoolean(
                    "CaptionState", true
            );
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
    * WallpaperChangedReceiver
    */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {

        /*
        * onReceive callback
        *
        * Sets a notification (toast) whenever the wallpaper is changed. By distinguishing
        * between the user performing the set wallpaper action and another app (e.g. launcher app),
        * we are able to provide notification of the wallpaper actually being set.
        *
        * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
        */
        public final void onReceive(Context context, Intent intent) {
            // Only a change that follows this activity's own direct setStream produces the toast;
            // clearing the flag means just the first broadcast after that counts.
            if (wallpaperSetPending) {
                Toast.makeText(context,
                        R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

                wallpaperSetPending = false;
            }
        }
    }

    /*
    * PhotoPagerAdapter class
    */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps page position to a weak reference to its fragment, so the map never keeps a
         * fragment alive after the FragmentManager drops it. instantiateItem fills it, destroyItem
         * clears entries, and the captions toggle reads it.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /*
        * PagerAdapter overrides
        */
        public final int getCount() {
            // Re-reads the file array on every call; the page count is its length, and the titles
            // and captions arrays are indexed by the same positions.
            String photoArray[] = getResources().
                    getStringArray(R.array.Gallery162482_photo_files);

            return photoArray.length;
        }

        /**
         * Builds a page from the same index in all three arrays, so the titles and captions arrays
         * need at least getCount() entries. The new fragment gets the current captionsShown and
         * the shared viewer settings.
         */
        public final Fragment getItem(int position) {
            Fragment fragment = null;

            Resources resources = getResources();

            if (resources != null) {
                String photoArray[] = resources.getStringArray(
                        R.array.Gallery162482_photo_files);
                String titleArray[] = resources.getStringArray(
                        R.array.Gallery162482_photo_titles);
                String captionArray[] = resources.getStringArray(
                        R.array.Gallery162482_photo_captions);

                if (photoArray != null &&
                        titleArray != null &&
                        captionArray != null) {

                    String photoPath = "Gallery162482/gallery_835652_660998_162482/" + photoArray[position];
                    String titleString = titleArray[position];
                    String captionString = captionArray[position];

                    fragment =
                            PhotoViewerFragment.newInstance(photoPath, titleString,
                                    captionString, captionsShown,
                                    viewerSettings);
                }
            }

            return fragment;
        }

        /**
         * The reference is cleared but its key stays in the map, so later lookups return a
         * reference whose get() gives null.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> weakRef;

            weakRef = fragmentRefs.get(position);
            if (weakRef != null) {
                weakRef.clear();
            }
        }

        /**
         * super hands back the existing fragment for this position or a new one from getItem. Any
         * older reference for the position is cleared and replaced, so fragmentRefs always points
         * at the latest fragment.
         */
        public final Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);

            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)object;
                WeakReference<Fragment> weakRef;

                weakRef = fragmentRefs.get(position);
                if (weakRef != null) {
                    weakRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }
    }
}
