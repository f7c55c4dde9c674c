/*
 * Shows the app's bundled asset photos in a swipeable pager and lets the user toggle captions,
 * share the current photo, or set it as wallpaper. The pager adapter builds one fragment per entry
 * of a file-name string array, taking titles and captions from parallel arrays at the same
 * position. It also keeps weak references to live fragments by position, so a caption toggle can
 * reach pages that already exist. Setting a wallpaper first checks the external storage write
 * permission, then either streams the asset into WallpaperManager or copies it into a public
 * pictures folder and opens an attach-data chooser. A receiver registered in onCreate and
 * unregistered in onDestroy shows a success toast when a wallpaper change arrives while a direct
 * set is pending.
 */
package com.veltelix.hellowallpaper;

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
 * Implements the page-change listener so caption visibility is applied to pages as they scroll
 * into view or become selected.
 */
public class Gallery162487 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Set to 2 before any permission request so that the dialog path and
     * onRequestPermissionsResult agree on the code; case 2 there is the only code handled locally.
     */
    private int permissionRequestCode;
    int pendingIndex = -1;
    /**
     * With this false, onCreate skips the index_position extra and the pager opens on its first
     * page.
     */
    private boolean scrollToIndexOnCreate = false;
    /**
     * Evaluated once per instance; it hides the wallpaper menu and context items and makes
     * applyWallpaper return at once when false.
     */
    private boolean wallpaperAvailable = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareAvailable = true;
    private boolean captionsAvailable = false;
    /**
     * Final, so the same receiver instance registered in onCreate is the one unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

    /**
     * Flag indicating we are waiting for the result of the wallpaper update.
     */
    private boolean awaitingWallpaperResult = false;

    /**
     * Follows captionsAvailable on a fresh start, so with captions unavailable every page starts
     * with captions hidden.
     */
    private boolean captionsShown = captionsAvailable;
    /**
     * Null until onCreate fills it; getItem passes it to every fragment, so pages must not be
     * built before onCreate runs.
     */
    private ViewerSettings viewerSettings = null;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart, e.g.
        // DetailOverrides_UnpinnedNoImage becomes DetailOverrides_PinnedNoImage; any other id from
        // the parent passes through unchanged.
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery162487_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery162487_activity_title);

        if (savedInstanceState != null) {
            // A restored state defaults to true when the key is missing, unlike a fresh start,
            // which uses captionsAvailable.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsShown = captionsAvailable;
        }

        viewerSettings = ViewerSettings.getInstance(this);

        // Registered before any wallpaper can be set, so the WALLPAPER_CHANGED broadcast caused by
        // setStream reaches WallpaperChangeReceiver.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to whole pixels for the gap between pages, e.g. 32 px at a display
        // density of 2.0.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // The -1 sentinel means no usable extra, and in that case the pager keeps its default
        // first page.
        if (scrollToIndexOnCreate) {
            int initialItem = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                initialItem = extras.getInt("index_position", -1);
            }

            if (initialItem != -1) {
                pager.setCurrentItem(initialItem, false);
            }
        }

        // Loads the content ad into the layout slot on creation; onDelayedAdLoad repeats the same
        // call for a deferred load.
        AdLoader.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout),
                AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; the platform throws
        // IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout),
                AdConfig.Placement.CONTENT);
    }

    /**
     * Returns a chooser wrapping an ACTION_SEND intent whose stream is a content URI for the
     * asset. It returns null when sharing is off or the index has no photo file.
     */
    private Intent createShareIntent(int index) {
        if (shareAvailable) {
            // Attempt to create the share intent...
            Intent shareIntent = null;
            if (shareAvailable) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                String assetPath = getPhotoPath(index);

                if (assetPath != "") {
                    // The URI is the file provider authority followed by the relative asset path
                    // from getPhotoPath, so the provider resolves it inside the bundled assets.
                    Uri uri = Uri.parse(
                            "content://com.veltelix.hellowallpaper.provider.FileAssetProvider/" + assetPath);
                    shareIntent.putExtra(
                            Intent.EXTRA_STREAM, uri);
                } else {
                    shareIntent = null;
                }
            }

            if (shareIntent != null) {
                return Intent.createChooser(shareIntent,
                        getString(R.string.share_using));
            }
        }

        return null;
    }

    /**
     * Returns the relative asset path for an index, or "" when the index is outside the array or
     * its entry is blank. For example, both -1 and the array length give "". Callers use "" as the
     * no-photo marker.
     */
    private String getPhotoPath(int index) {
        String[] localImages = getResources().getStringArray(R.array.Gallery162487_photo_files);
        if (index >= 0 && index < localImages.length && !"".equals(localImages[index])) {
            return "Gallery162487/gallery_835652_660998_162487/" + localImages[index];
        } else {
            return "";
        }
    }

    /**
     * Pushes caption visibility into the page fragment at itemIndex. The bounds check matters
     * because onPageScrolled passes position + 1, which on the last page equals getCount().
     */
    private void updateFragmentCaptions(
            int itemIndex,
            boolean captionsShouldBeOn,
            boolean animated) {
        if (itemIndex >= 0
                && itemIndex < pagerAdapter.getCount()) {
            // On a FragmentStatePagerAdapter, instantiateItem returns the fragment already held
            // for that position, or creates one if none exists.
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, itemIndex);
            if (fragment != null) {
                fragment.setCaptionsVisible(captionsShouldBeOn, animated);
            }
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag the current page and the one to its right are both visible, so both are
        // synced without animation.
        updateFragmentCaptions(position, captionsShown, false);
        updateFragmentCaptions(position + 1, captionsShown, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int position) {
        pager.pendingPage = null;
        // Reapplies the shared caption flag to the page that just settled, without animation.
        updateFragmentCaptions(position, captionsShown, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Items for disabled features are removed after inflation, so only reachable actions
            // appear.
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperAvailable) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareAvailable) {
            // The share item is added in code with the fixed id R.id.share, which is the id
            // onOptionsItemSelected switches on.
            MenuItem shareMenuItem = menu.add(
                    Menu.NONE,
                    R.id.share,
                    Menu.NONE,
                    R.string.options_menu_share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions: {
                // Flips the shared flag, animates the change on the visible page, then updates
                // every other cached page without animation. Pages whose weak reference is cleared
                // are skipped, and pages created later receive the new flag through getItem.
                captionsShown = !captionsShown;
                int curIndex = pager.getCurrentItem();
                updateFragmentCaptions(curIndex, captionsShown, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cached = null;
                    WeakReference<Fragment> fr = pagerAdapter.fragmentCache.get(i);
                    if (fr != null) {
                        cached = fr.get();
                    }
                    // The cache holds only fragments from instantiateItem, which this adapter
                    // always creates as PhotoViewerFragment, so the cast holds.
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (i != curIndex && fragment != null) {
                        fragment.setCaptionsVisible(captionsShown, false);
                    }
                }
                return true;
            }
            case R.id.set_as_wallpaper: {
                // Wallpaper setting always goes through the permission check, which applies the
                // wallpaper straight away if permission is already granted.
                requestStoragePermissionAndSetWallpaper();
                return true;
            }
            case R.id.share: {
                // Shares whichever page is on screen when the item is tapped.
                Intent shareIntent = createShareIntent(pager.getCurrentItem());
                startActivity(shareIntent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes one of three paths. If permission is already granted, the current page is applied at
     * once. If a rationale should be shown, a dialog offers to request it. Otherwise the
     * permission is requested directly. Both request paths end in onRequestPermissionsResult with
     * code 2.
     */
    private void requestStoragePermissionAndSetWallpaper() {
        permissionRequestCode = 2;
        // Check whether this app has write external storage permission or not.
        int writeExternalStoragePermission = ContextCompat.checkSelfPermission(
                Gallery162487.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If do not grant write external storage permission.
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously;
                // after the user sees the explanation, try again to request
                // the permission.
                String message = this.getString(R.string.file_save_permission_request);

                // One listener serves both dialog buttons; only BUTTON_POSITIVE triggers a
                // request, so cancel simply closes the dialog.
                DialogInterface.OnClickListener clickListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Request user to grant write external storage permission.
                            ActivityCompat.requestPermissions(
                                    Gallery162487.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder
                        = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .create()
                        .show();

            } else {
                // request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        }
        else
        {
            // Permission already held, so the wallpaper is applied without a round trip through
            // the request callback.
            applyWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        // Only a non-empty result whose first entry is granted continues to the wallpaper. A
        // denial, or an empty array from an interrupted request, ends here silently.
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    applyWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default: {
                // Codes this activity does not own are forwarded to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Items are told apart by group id (1 for wallpaper, 3 for share), and every item id is 0,
        // so onContextItemSelected switches on the group.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperAvailable) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareAvailable) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int curIndex = pager.getCurrentItem();
        // Groups 1 to 3 are handled only while the pager reports a current index other than -1.
        if (curIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperAvailable) {
                        requestStoragePermissionAndSetWallpaper();
                    }
                    return true;
                // Group 2 is consumed without any action; onCreateContextMenu adds no item in that
                // group.
                case 2:
                    return true;
                case 3: {
                    if (shareAvailable) {
                        Intent shareIntent = createShareIntent(curIndex);
                        // The null check covers an index with no photo file, for which
                        // createShareIntent returns null.
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                }
            }
        }
        // Any other group falls through to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Sets the photo at the given index as wallpaper, either directly from the assets or
     * by copying it to the pictures folder and offering a "set as" chooser.
     *
     * @param index the index of the image to set as wallpaper.
     */
    private void applyWallpaper(int index) {

        // Guards direct calls as well as the menu paths, since the permission callback calls this
        // without checking availability.
        if (!wallpaperAvailable) {
            return;
        }

        // Builds below API 9 stream the asset straight into WallpaperManager unless
        // WallpaperSupport asks for the attach-data intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.canUseChooser()) {
            String imagePath = getPhotoPath(index);
            if (imagePath != "") {
                try {
                    // The flag is set before setStream so that the resulting WALLPAPER_CHANGED
                    // broadcast produces the success toast. It is cleared on IOException so that
                    // no success message follows the failure toast.
                    awaitingWallpaperResult = true;
                    InputStream is = getResources().getAssets().open(imagePath);
                    try {
                        WallpaperManager.getInstance(this).setStream(is);
                    } finally {
                        is.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    awaitingWallpaperResult = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (!wallpaperAvailable) {
            return;
        }

        // Newer path: copy the asset to a public file, find or create its media store row, then
        // hand the media URI to an ACTION_ATTACH_DATA chooser.
        String imagePath = getPhotoPath(index);
        if (imagePath != "") {
            // wallpaperAvailable is true here because of the earlier guard, so the copy is always
            // given the "wallpaper" base name.
            Uri pictureUri = copyPhotoToPictures(index, wallpaperAvailable);
            File pictureFile = new File(pictureUri.getPath());
            String filePath = pictureFile.getAbsolutePath();
            // Looks up an existing media row whose DATA column equals the copy's absolute path, so
            // a file that is already indexed is reused rather than inserted again.
            Cursor imageCursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[]{filePath}, null);

            Uri pictureMediaUri = null;
            if (imageCursor != null && imageCursor.moveToFirst()) {
                int id = imageCursor.getInt(imageCursor
                        .getColumnIndex(MediaStore.MediaColumns._ID));
                // Builds the item URI from the row id, e.g. id 42 gives EXTERNAL_CONTENT_URI
                // followed by /42.
                pictureMediaUri = Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            } else if (pictureFile.exists()) {
                // With no existing row, a new one is inserted holding only the file path, provided
                // the copy actually exists on disk.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                pictureMediaUri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            // The cursor is closed whichever branch produced the URI.
            if (imageCursor != null) {
                imageCursor.close();
            }

            // Without a media URI, no chooser is started and no message is shown.
            if (pictureMediaUri != null) {
                String mimeType = "image/*";
                Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                wallpaperIntent.setDataAndType(pictureMediaUri, mimeType);
                wallpaperIntent.putExtra("mimeType", mimeType);
                // Grant flags let the app chosen by the user open the media URI.
                wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooserIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                // NEW_TASK launches the chooser in its own task.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getActivityTitleForAnalytics();

                try {
                    startActivity(chooserIntent);
                } catch (ActivityNotFoundException e) {
                    // When no activity handles the chooser, an external setter is used if
                    // WallpaperSupport has one. Otherwise the asset is streamed directly, as on old
                    // builds.
                    if (WallpaperSupport.hasFallbackActivity()) {
                        WallpaperSupport.startFallbackActivity(this);
                    } else {
                        try {
                            if (imagePath != "") {
                                try {
                                    awaitingWallpaperResult = true;
                                    InputStream is = getResources().getAssets().open(imagePath);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(is);
                                    } finally {
                                        is.close();
                                    }
                                    getActivityTitleForAnalytics();
                                } catch (IOException e2) {
                                    awaitingWallpaperResult = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException e2) {
                        }
                    }
                }
            }
        }
    }

    private Uri copyPhotoToPictures(int index, boolean isWallpaper) {
        Uri targetUri = null;
        String imagePath = getPhotoPath(index);
        if (imagePath != "") {
            Uri sourceUri = Uri.parse(imagePath);
            if (sourceUri != null) {
                String sourceFileName = sourceUri.getLastPathSegment();
                // The extension runs from the last dot and includes it, e.g. "sunset.png" gives
                // ".png".
                String sourceExt = sourceFileName.substring(sourceFileName.lastIndexOf("."));
                String targetBaseName;
                // Wallpaper copies are named "wallpaper" plus the source extension, e.g.
                // wallpaper.png; other copies keep the source file name as their base.
                if (isWallpaper) {
                    targetBaseName = "wallpaper";
                    if (sourceFileName != null && !"".equals(sourceFileName)) {
                        sourceExt = sourceFileName.substring(sourceFileName.lastIndexOf("."));
                    } else {
                        sourceExt = ".jpg";
                    }
                } else {
                    targetBaseName = sourceFileName;
                    if (sourceFileName == null || "".equals(sourceFileName)) {
                        targetBaseName = "image";
                        sourceExt = ".jpg";
                    }
                }
                File targetDir;
                // API 8 and later use the public Pictures directory; older builds build the same
                // path from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Hello Neighbor Wallpaper");
                } else {
                    targetDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Hello Neighbor Wallpaper");
                }
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }
                String targetDirPath = targetDir.getAbsolutePath();
                if (targetDirPath != null) {
                    // Picks the first unused name in the folder, so earlier copies are never
                    // overwritten.
                    String targetPath = findAvailableFileName(targetDirPath, targetBaseName, sourceExt);
                    if (targetPath != null) {
                        targetUri = Uri.parse(targetPath);
                    }
                }
                if (targetUri != null) {
                    File targetFile = new File(targetUri.getPath());
                    if (targetFile != null) {
                        try {
                            copyAssetToFile(getResources().getAssets().openFd(imagePath), targetFile);
                            // The media scanner broadcast makes the new file visible to gallery
                            // apps and the media store.
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri);
                            sendBroadcast(intent);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed copy removes any partial file and shows the failure toast.
                            targetFile.delete();
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

        return targetUri;
    }

    private static String findAvailableFileName(String directory, String baseName, String extension) {
        String currentGuess = baseName + extension;
        int index = 0;
        File file = new File(directory, currentGuess);
        while (file.exists()) {
            index++;
            currentGuess = baseName + index + extension;
            file = new File(directory, currentGuess);
        }

        return "file://" + directory + File.separator + currentGuess;
    }

    /**
     * Streams the asset into the file in 8 KB chunks until read returns -1. Only r bytes are
     * written per pass because the last chunk is usually short. Failures are printed and rethrown
     * to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor fd, File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(fd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));

            byte[] b = new byte[8192];
            int r;
            while ((r = in.read(b)) != -1) {
                out.write(b, 0, r);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the caption flag under the same key that onCreate and onRestoreInstanceState read
        // back.
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The key and the true default match those in onCreate, so both restore paths agree.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds page fragments on demand from the resource arrays and tracks live fragments by
     * position for caption updates.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Weak references keep the cache from holding fragments alive. destroyItem clears an
         * entry's reference but leaves its key in the map.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final int getCount() {
            // The page count comes from the file-name array only; the title and caption arrays are
            // read at the same index, so each must be at least as long.
            return getResources().getStringArray(R.array.Gallery162487_photo_files).length;
        }

        @Override
        public final Fragment getItem(int i) {
            Resources res = getResources();
            if (res != null) {
                String[] localImages = res.getStringArray(R.array.Gallery162487_photo_files);
                String[] localImageTitles = res.getStringArray(R.array.Gallery162487_photo_titles);
                String[] localImageCaptions = res.getStringArray(R.array.Gallery162487_photo_captions);
                if (localImages != null && localImageTitles != null && localImageCaptions != null) {
                    // Each page gets its asset path under the fixed gallery folder, its title and
                    // caption from the parallel arrays, the caption flag current at creation time,
                    // and the shared viewer settings.
                    return PhotoViewerFragment.newInstance(
                            "Gallery162487/gallery_835652_660998_162487/" + localImages[i],
                            localImageTitles[i],
                            localImageCaptions[i],
                            captionsShown,
                            viewerSettings);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fr = fragmentCache.get(position);
            if (fr != null) {
                // Clearing the reference makes the caption loop in onOptionsItemSelected skip a
                // page whose fragment has been destroyed.
                fr.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
                // Any older reference for the position is cleared and replaced, so the cache
                // always points at the fragment most recently returned for that page.
                WeakReference<Fragment> fr = fragmentCache.get(position);
                if (fr != null) {
                    fr.clear();
                }
                fragmentCache.put(position, new WeakReference<Fragment>(fragment));
            }
            return obj;
        }
    }

    /**
     * Registered receivers run on the main thread, so the flag is read and reset on the same
     * thread as applyWallpaper.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The toast appears only while a direct set is pending. The flag is then reset, so
            // later wallpaper changes made elsewhere produce no message.
            if (awaitingWallpaperResult) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                awaitingWallpaperResult = false;
            }
        }
    }
}
