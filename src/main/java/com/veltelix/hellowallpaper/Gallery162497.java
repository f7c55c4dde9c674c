/*
 * Shows a swipeable gallery of photos bundled as app assets, one fragment per page, and lets the
 * user toggle captions, share the current photo or set it as wallpaper. The file names come from a
 * string array resource, and getPhotoPath turns a page index into an asset path for the adapter,
 * the share intent and the wallpaper code alike. Caption visibility is one flag on the activity:
 * new pages are built with it, live pages get it through the adapter's weak references, and it is
 * saved across recreation. Setting a wallpaper first asks for storage permission, copies the asset
 * into the public pictures folder, registers the copy with MediaStore and offers it to other apps,
 * with WallpaperManager.setStream as the last resort. A receiver for wallpaper-changed broadcasts
 * shows the success toast only while wallpaperPending is set.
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own page-change listener, so the caption state follows the pager as pages
 * scroll or are selected.
 */
public class Gallery162497 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance of this activity uses the same checker; isParentReachable passes
     * it this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Registered in onCreate and unregistered in onDestroy, so those two calls must stay paired or
     * the receiver leaks or unregistering throws.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedIndex = -1;
    /**
     * The caption state every page should show; onCreate and onRestoreInstanceState read it back
     * from "CaptionState" with true as the default.
     */
    private boolean captionsVisible = false;
    private ViewerSettings viewerSettings = null;
    /**
     * When false, onCreateOptionsMenu removes the captions item, and a fresh start (no saved
     * state) begins with captions hidden.
     */
    private boolean captionsAvailable = false;
    /**
     * Gates reading the "index_position" extra in onCreate; while false, the pager always opens on
     * its first page.
     */
    private boolean hasIndexExtra = false;
    /**
     * Set to 2 by requestWallpaperSet and passed by the rationale dialog, matching the only code
     * onRequestPermissionsResult handles itself.
     */
    private int permissionRequestCode;
    /**
     * Controls the share menu item, the share context item and whether createShareIntent builds
     * anything at all.
     */
    private boolean shareAvailable = true;
    /**
     * Computed once per instance; when false the wallpaper menu entries are left out and
     * setImageAsWallpaper does nothing.
     */
    private boolean wallpaperAvailable = !DeviceCapabilities.isWallpaperUnsupported();
    /**
     * Raised just before WallpaperManager.setStream and cleared by the receiver or by a failed
     * stream, so the success toast only follows this activity's own direct wallpaper change.
     */
    private boolean wallpaperPending = false;

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts, e.g. UnpinnedNoImage
     * becomes PinnedNoImage; any other style id is returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery162497_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The caption flag and viewerSettings are set before the adapter exists because getItem reads
     * both when it builds the first pages.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery162497_activity_title);
        // After recreation the saved flag wins, defaulting to true if absent; a fresh start copies
        // captionsAvailable.
        if (bundle != null) {
            this.captionsVisible = bundle.getBoolean("CaptionState", true);
        } else {
            this.captionsVisible = this.captionsAvailable;
        }
        // Must be assigned before setAdapter below, since every fragment built by getItem receives
        // this object.
        this.viewerSettings = ViewerSettings.getInstance(this);
        registerReceiver(this.wallpaperChangeReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(R.id.pager);
        // The margin is 16dp in pixels, e.g. 32px at density 2.0.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        // A valid "index_position" extra jumps straight to that page without animation; missing
        // extras or -1 leave the pager on page 0.
        if (this.hasIndexExtra) {
            Bundle extras = getIntent().getExtras();
            int index = extras != null ? extras.getInt("index_position", -1) : -1;
            if (index != -1) {
                this.pager.setCurrentItem(index, false);
            }
        }
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration from onCreate.
        unregisterReceiver(this.wallpaperChangeReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Returns a chooser around ACTION_SEND whose stream is the FileAssetProvider content URI
     * followed by the asset path, e.g. file "a.jpg" at position 0 gives
     * ".../FileAssetProvider/Gallery162497/gallery_835652_660998_162497/a.jpg". Returns null when
     * sharing is off or the position has no photo.
     */
    private Intent createShareIntent(int position) {
        if (this.shareAvailable) {
            Intent intent = null;
            if (this.shareAvailable) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.veltelix.hellowallpaper.provider.FileAssetProvider/" + photoPath));
                } else {
                    intent = null;
                }
            }
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Callers treat the empty result as "no photo here"; it is returned for a negative index, an
     * index past the array, or a blank entry.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery162497_photo_files);
        if (position < 0 || position >= photoFiles.length || "".equals(photoFiles[position])) {
            return "";
        }
        // The same folder prefix is used by PhotoPagerAdapter.getItem, so pages and exported or
        // shared files point at the same asset.
        return "Gallery162497/gallery_835652_660998_162497/" + photoFiles[position];
    }

    /**
     * instantiateItem hands back the live fragment for the position or creates one, and records it
     * in fragmentRefs as a side effect. Positions outside 0 to getCount() - 1 are ignored, which
     * is what makes position + 1 on the last page harmless.
     */
    private void setCaptionsAt(int position, boolean visible, boolean animate) {
        PhotoViewerFragment photoViewerFragment;
        if (position >= 0 && position < this.pagerAdapter.getCount() && (photoViewerFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, position)) != null) {
            photoViewerFragment.setCaptionsVisible(visible, animate);
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Both page position and page position + 1 can be on screen mid-swipe, so both get the
        // current caption state; position + 1 past the end is ignored.
        setCaptionsAt(position, this.captionsVisible, false);
        setCaptionsAt(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        this.pager.pendingPage = null;
        // The newly selected page is forced to the shared caption state without animation.
        setCaptionsAt(position, this.captionsVisible, false);
    }

    /**
     * Menu items for unavailable features are removed after inflation, while share is added in
     * code rather than coming from the menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!this.captionsAvailable) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperAvailable) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareAvailable) {
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                // Always shown as an action, keeping share in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Caption toggling animates only the visible page and updates other pages silently.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.captions:
                this.captionsVisible = !this.captionsVisible;
                int currentItem = this.pager.getCurrentItem();
                setCaptionsAt(currentItem, this.captionsVisible, true);
                // Update the other pages that are still alive without animation
                for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> reference = this.pagerAdapter.fragmentRefs.get(i);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (!(i == currentItem || photoViewerFragment == null)) {
                        photoViewerFragment.setCaptionsVisible(this.captionsVisible, false);
                    }
                }
                return true;
            // Goes through the permission check rather than calling setImageAsWallpaper directly.
            case R.id.set_as_wallpaper:
                requestWallpaperSet();
                return true;
            case R.id.share:
                startActivity(createShareIntent(this.pager.getCurrentItem()));
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Three outcomes: with permission granted the wallpaper is set at once; if Android wants a
     * rationale, a dialog explains first and OK requests the permission; otherwise the permission
     * is requested directly. Requests come back to onRequestPermissionsResult with code 2.
     */
    private void requestWallpaperSet() {
        this.permissionRequestCode = 2;
        // A result other than PERMISSION_GRANTED means storage access is still needed before
        // exporting the photo.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any button other than the positive one closes the dialog without asking
                        // for the permission.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery162497.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery162497.this.permissionRequestCode);
                        }
                    }
                };
                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return;
        }
        setImageAsWallpaper(this.pager.getCurrentItem());
    }

    /**
     * Other request codes go to the superclass. For code 2, the wallpaper is set only when the
     * first result is a grant; a denial or an empty result array (an interrupted request) does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setImageAsWallpaper(this.pager.getCurrentItem());
        }
    }

    /**
     * Context items are told apart by group id, not item id: group 1 is wallpaper and group 3 is
     * share, both with item id 0.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperAvailable) {
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareAvailable) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = this.pager.getCurrentItem();
        // With no current page, the selection is left to the superclass.
        if (currentItem == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Group 2 is consumed without doing anything; unknown groups go to the superclass.
        switch (menuItem.getGroupId()) {
            case 1:
                if (!this.wallpaperAvailable) {
                    return true;
                }
                requestWallpaperSet();
                return true;
            case 2:
                return true;
            case 3:
                if (!this.shareAvailable) {
                    return true;
                }
                // A null intent means the current page has no photo, so nothing is started.
                Intent shareIntent = createShareIntent(currentItem);
                if (shareIntent == null) {
                    return true;
                }
                startActivity(shareIntent);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * On Gingerbread or later, or where WallpaperSupport.canUseChooser allows it, the photo is
     * exported to a file and offered to other apps; on older platforms without the chooser it is
     * written to WallpaperManager directly from the asset stream.
     */
    private void setImageAsWallpaper(int position) {
        if (this.wallpaperAvailable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.canUseChooser()) {
                if (this.wallpaperAvailable) {
                    String photoPath = getPhotoPath(position);
                    if (photoPath != "") {
                        // exportPhotoUri copies the asset to a new file; the plain path is taken
                        // back out of its file URI.
                        File file = new File(exportPhotoUri(position, this.wallpaperAvailable).getPath());
                        String absolutePath = file.getAbsolutePath();
                        // Looks for an existing MediaStore row with this file path. A hit reuses
                        // its id, e.g. _ID 42 gives .../images/media/42; a miss inserts a new row
                        // only if the copied file exists. If neither works, uri stays null and
                        // nothing further happens.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{absolutePath}, null);
                        Uri uri = null;
                        if (cursor == null || !cursor.moveToFirst()) {
                            if (file.exists()) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put(MediaStore.Images.Media.DATA, absolutePath);
                                uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            }
                        } else {
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID))));
                        }
                        // The cursor is closed once the URI is known, whether or not a row was
                        // found.
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (uri != null) {
                            // ACTION_ATTACH_DATA with an image type lets the user pick any app
                            // that can use the image, such as a wallpaper picker.
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The grants let the receiving app open the image.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // Started as a new task so the chosen app runs outside this activity's
                            // task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooser);
                                return;
                            } catch (ActivityNotFoundException notFound) {
                                if (WallpaperSupport.hasFallbackActivity()) {
                                    WallpaperSupport.startFallbackActivity(this);
                                    return;
                                }
                                // No activity can take the image, so set it directly from the asset
                                try {
                                    if (photoPath != "") {
                                        try {
                                            InputStream stream = getResources().getAssets().open(photoPath);
                                            // Set before setStream so the WALLPAPER_CHANGED
                                            // broadcast that follows shows the success toast; an
                                            // IOException resets it.
                                            this.wallpaperPending = true;
                                            try {
                                                WallpaperManager.getInstance(this).setStream(stream);
                                            } finally {
                                                stream.close();
                                            }
                                            getActivityTitleForAnalytics();
                                        } catch (IOException ioException) {
                                            this.wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException ignored) {
                                    // Nothing more can be done here
                                }
                            }
                        }
                    }
                }
            } else {
                // Same direct path as the fallback above, with the same wallpaperPending rules:
                // raised before setStream and cleared with a failure toast on IOException.
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    try {
                        InputStream stream = getResources().getAssets().open(photoPath);
                        this.wallpaperPending = true;
                        try {
                            WallpaperManager.getInstance(this).setStream(stream);
                        } finally {
                            stream.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException ioException) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    // Copies the photo asset into the public pictures folder and returns the file URI of the copy
    private Uri exportPhotoUri(int position, boolean asWallpaper) {
        // Returns null when the index has no photo. The file URI is still returned when the copy
        // fails; the partial copy is removed and the failure reported.
        String photoPath = getPhotoPath(position);
        File file = null;
        if (photoPath == "") {
            return null;
        }
        Uri photoUri = Uri.parse(photoPath);
        if (photoUri == null) {
            return null;
        }
        String lastPathSegment = photoUri.getLastPathSegment();
        String baseName = "wallpaper";
        // The extension is everything from the last dot, e.g. "sunset.jpg" gives ".jpg".
        String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
        // Wallpaper exports keep the base name "wallpaper", so "sunset.jpg" is saved as
        // wallpaper.jpg or a numbered variant. Other exports use the whole last segment as the
        // base name, extension included.
        if (asWallpaper) {
            if (lastPathSegment == null || "".equals(lastPathSegment)) {
                baseName = "wallpaper";
                extension = ".jpg";
            } else {
                extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
            }
        } else if (lastPathSegment != null && !"".equals(lastPathSegment)) {
            baseName = lastPathSegment;
        } else {
            baseName = "image";
            extension = ".jpg";
        }
        File directory;
        // From Froyo on, the app folder sits in the public pictures directory; older builds
        // assemble the same "Pictures" path under external storage by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Hello Neighbor Wallpaper");
        } else {
            directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Hello Neighbor Wallpaper");
        }
        // Creates the folder and any missing parents on first export.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String absolutePath = directory.getAbsolutePath();
        String uniqueFilePath = absolutePath != null ? uniqueFilePath(absolutePath, baseName, extension) : null;
        Uri fileUri = uniqueFilePath != null ? Uri.parse(uniqueFilePath) : null;
        if (fileUri != null) {
            file = new File(fileUri.getPath());
        }
        if (file != null) {
            try {
                copyAssetToFile(getResources().getAssets().openFd(photoPath), file);
                // Asks the media scanner to index the new copy so gallery apps can see it.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
        return fileUri;
    }

    // Appends a counter to the base name until no file of that name exists
    private static String uniqueFilePath(String directory, String baseName, String extension) {
        int i = 0;
        String fileName = baseName + extension;
        File file = new File(directory, fileName);
        // The counter starts at 1 and rises until a free name is found, e.g. with wallpaper.jpg
        // and wallpaper1.jpg present the result ends in wallpaper2.jpg.
        while (file.exists()) {
            i++;
            fileName = baseName + i + extension;
            file = new File(directory, fileName);
        }
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Streams the asset into the file in 8 KB chunks until read returns -1. Both streams are
     * closed in the finally block, and closing the buffered output also flushes its last bytes.
     * Any IOException is logged and rethrown, so exportPhotoUri can delete the partial file and
     * show its failure toast.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException closeException) {
                closeException.printStackTrace();
                throw closeException;
            }
        }
    }

    /**
     * Stores the caption flag under "CaptionState", the key onCreate and onRestoreInstanceState
     * read back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            bundle.putBoolean("CaptionState", this.captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            // Like onCreate, a missing key counts as captions shown.
            this.captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * These lifecycle overrides only pass through to the superclass.
     */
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

    /**
     * Builds one PhotoViewerFragment per entry of the photo files array. The state adapter
     * destroys off-screen fragments and saves their state, so fragmentRefs holds weak references
     * keyed by position, letting the activity reach live pages without keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final int getCount() {
            // The array is read again on each call, so the page count always equals the number of
            // photo file entries.
            return Gallery162497.this.getResources().getStringArray(R.array.Gallery162497_photo_files).length;
        }

        /**
         * Returns null when resources or any of the three arrays are unavailable.
         */
        @Override
        public final Fragment getItem(int position) {
            Resources resources = Gallery162497.this.getResources();
            if (resources == null) {
                return null;
            }
            String[] photoFiles = resources.getStringArray(R.array.Gallery162497_photo_files);
            String[] photoTitles = resources.getStringArray(R.array.Gallery162497_photo_titles);
            String[] photoCaptions = resources.getStringArray(R.array.Gallery162497_photo_captions);
            if (photoFiles == null || photoTitles == null || photoCaptions == null) {
                return null;
            }
            // The titles and captions arrays are indexed by the same position, so they must be at
            // least as long as the files array. New pages start with the current caption state.
            return PhotoViewerFragment.newInstance("Gallery162497/gallery_835652_660998_162497/" + photoFiles[position], photoTitles[position], photoCaptions[position], Gallery162497.this.captionsVisible, Gallery162497.this.viewerSettings);
        }

        /**
         * Only the weak reference is cleared; the map entry for the position stays until
         * instantiateItem replaces it.
         */
        @Override
        public final void destroyItem(ViewGroup viewGroup, int position, Object obj) {
            super.destroyItem(viewGroup, position, obj);
            WeakReference<Fragment> weakReference = this.fragmentRefs.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        /**
         * Called both by the pager and by setCaptionsAt; any older reference for the position is
         * cleared and replaced, so the map points at the current fragment.
         */
        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int position) {
            Object item = super.instantiateItem(viewGroup, position);
            if (item != null) {
                Fragment fragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> weakReference = this.fragmentRefs.get(position);
                if (weakReference != null) {
                    weakReference.clear();
                }
                this.fragmentRefs.put(position, new WeakReference<>(fragment));
            }
            return item;
        }
    }

    /**
     * ACTION_WALLPAPER_CHANGED arrives for any wallpaper change, including ones made by other
     * apps, so the toast depends on wallpaperPending. The chooser path never raises that flag, so
     * a wallpaper set through another app shows no toast from here.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery162497.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery162497.this.wallpaperPending = false;
            }
        }
    }
}
