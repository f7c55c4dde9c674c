/*
 * Shows the bundled gallery photos in a swipeable pager and lets the user toggle captions, share
 * the current photo, or set it as the wallpaper. The inner adapter builds one page fragment per
 * entry in the photo file array, using the parallel title and caption arrays. It also keeps weak
 * references to the live fragments so that a caption toggle can reach pages that were already
 * created. Setting a wallpaper first needs write-storage permission. The asset is then copied to
 * the public pictures directory, registered with the media store and offered to a "set as"
 * chooser, with direct WallpaperManager fallbacks. A broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, confirms only those wallpaper changes that were made directly.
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

public class Gallery162485 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * One static checker is shared by every instance; isParentReachable asks it about this
     * activity under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    int initialIndex = -1;
    /**
     * When true, onCreate opens the pager at the position given by the index_position extra;
     * otherwise the pager starts at its default first page.
     */
    private boolean openAtIndex = false;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Worked out once per instance from DeviceCapabilities. It controls whether the wallpaper menu
     * item and context entry appear, and whether applyPhotoAsWallpaper does anything.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    private boolean captionsAvailable = false;
    /**
     * Kept in a field so the rationale dialog's listener can pass it to requestPermissions later;
     * setAsWallpaper sets it to 2, which is the case handled in onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before a direct WallpaperManager.setStream call, and cleared on an IOException or
     * by the receiver after it shows the success toast. The chooser path never sets it, so no
     * success toast follows a wallpaper chosen there.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts as captionsAvailable, then onCreate and onRestoreInstanceState overwrite it from
     * saved state.
     */
    private boolean captionsVisible = captionsAvailable;
    /**
     * Passed to every page fragment the adapter creates, so it must be assigned before the adapter
     * is attached to the pager.
     */
    private ViewerSettings viewerSettings = null;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        // Swaps either unpinned detail style for its pinned form and keeps the image or no-image
        // choice; any other style the superclass returns passes through unchanged.
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from a string-array resource, not from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery162485_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery162485_activity_title);
        // After recreation the saved flag wins, and it defaults to true if the key is missing; a
        // fresh start falls back to captionsAvailable.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsAvailable;
        }
        // Must run before setAdapter, because getItem reads viewerSettings for each fragment it
        // builds.
        viewerSettings = ViewerSettings.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy. Registering twice or removing either call
        // would unbalance the pair, and unregisterReceiver throws for a receiver that is not
        // registered.
        registerReceiver(wallpaperChangeReceiver, intentFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages; at a density of 2.0 this gives 32
        // px.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // The listener is attached before any setCurrentItem call, so jumping to the requested
        // index also goes through onPageSelected and syncs captions.
        pager.setOnPageChangeListener(this);
        if (openAtIndex) {
            Bundle extras = getIntent().getExtras();
            int index = -1;
            if (extras != null) {
                // A missing bundle or missing extra leaves index at -1, which skips the jump.
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }
        // The same content ad placement is loaded again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Returns a chooser that wraps an ACTION_SEND intent of type image/jpeg. Its stream extra is a
     * content URI formed from the file-asset provider authority plus the asset-relative path from
     * getPhotoPath. It returns null when sharing is disabled or the position has no photo.
     */
    private Intent createShareIntent(int position) {
        Intent sendIntent = null;
        if (!shareEnabled) return null;
        if (shareEnabled) {
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/jpeg");
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.veltelix.hellowallpaper.provider.FileAssetProvider/" + photoPath));
            } else {
                sendIntent = null;
            }
        }
        if (sendIntent != null) {
            return Intent.createChooser(sendIntent, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Builds the asset-relative path by prefixing the gallery folder to the file name at that
     * position. It returns the empty string for a negative index, an index at or past the array
     * length, or a blank entry; for example, position 3 in a three-entry array gives "".
     */
    private String getPhotoPath(int position) {
        String[] photoFilePaths = getResources().getStringArray(R.array.Gallery162485_photo_files);
        if (position >= 0 && position < photoFilePaths.length && !"".equals(photoFilePaths[position])) {
            return "Gallery162485/gallery_835652_660998_162485/" + photoFilePaths[position];
        }
        return "";
    }

    private void updateFragmentCaptions(int position, boolean showCaptions, boolean animated) {
        // The bounds check matters because onPageScrolled also asks for position + 1, which equals
        // the count while the last page is scrolled.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            // instantiateItem returns the fragment the adapter already holds for that position, or
            // creates one, so this may build a page that is not yet on screen.
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(showCaptions, animated);
            }
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag both the left page and the one after it can be visible, so both are
        // synced, without animation.
        updateFragmentCaptions(position, captionsVisible, false);
        updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's pendingPage field on each selection before the selected page's
        // captions are synced.
        pager.pendingPage = null;
        updateFragmentCaptions(position, captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The inflated menu holds both items, and each is removed when its feature is off.
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // Share is added in code instead of through the menu resource, and is always shown as
            // a toolbar action with the share icon.
            MenuItem sharePhotoMenuItem = menu.add(Menu.NONE,  R.id.share,  Menu.NONE,  R.string.options_menu_share);
            if (sharePhotoMenuItem != null) {
                sharePhotoMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sharePhotoMenuItem != null) {
                    sharePhotoMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharePhotoMenuItem.setIcon( R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int currentItem;
        PhotoViewerFragment fragment;
        switch (item.getItemId()) {
            case  R.id.captions:
                // Flips the shared flag, animates the change on the visible page, and updates
                // every other tracked fragment instantly. Positions with no reference, or whose
                // fragment has been collected or cleared, are skipped, and those pages pick up the
                // new flag when getItem creates them.
                captionsVisible = !captionsVisible;
                currentItem = pager.getCurrentItem();
                updateFragmentCaptions(currentItem, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
                    fragment = fragmentRef != null ? (PhotoViewerFragment) fragmentRef.get() : null;
                    if (i != currentItem && fragment != null) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            case  R.id.set_as_wallpaper:
                setAsWallpaper();
                return true;
            case  R.id.share:
                // Uses the same chooser as the context menu's share entry, built for the current
                // page.
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setAsWallpaper() {
        // Handles three cases. If the permission is already granted, the wallpaper is applied at
        // once. If the platform wants a rationale shown, a dialog whose OK button requests the
        // permission appears. Otherwise the permission is requested directly. In both request
        // cases the outcome arrives in onRequestPermissionsResult under code 2.
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            applyPhotoAsWallpaper(pager.getCurrentItem());
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Any button other than the positive one dismisses the dialog without
                    // requesting the permission.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(Gallery162485.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery162485.this.permissionRequestCode);
                    }
                }
            };
            new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty results array, as when the request is interrupted, is treated like a
                // denial, and nothing happens.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // The current page is read again here, so if the user swiped while the permission
                // prompt was open, the newly shown photo is used.
                applyPhotoAsWallpaper(pager.getCurrentItem());
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // Entries are told apart by group id: group 1 is wallpaper and group 3 is share, and
            // both have item id 0.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int currentItem = pager.getCurrentItem();
        if (currentItem != -1) {
            // Group 2 has no entry in this menu but is still consumed without action; any other
            // group goes to the superclass.
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        setAsWallpaper();
                    }
                    return true;
                case 2:
                    return true;
                default:
                    return super.onContextItemSelected(item);
                case 3:
                    if (shareEnabled) {
                        intent = createShareIntent(currentItem);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets the photo at this position as wallpaper. Platforms older than Gingerbread that cannot
     * use the chooser stream the asset straight into WallpaperManager. All others export a copy to
     * public storage, find or create its media store row, and offer an ACTION_ATTACH_DATA chooser.
     * A missing chooser target falls back to WallpaperSupport's activity or, failing that, to the
     * direct stream.
     */
    private void applyPhotoAsWallpaper(int position) {
        InputStream inputStream;
        if (wallpaperEnabled) {
            // Old platforms without the "set as" chooser set the wallpaper directly from the asset
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.canUseChooser()) {
                String fallbackPhotoPath = getPhotoPath(position);
                if (fallbackPhotoPath != "") {
                    try {
                        // Set before setStream so that the wallpaper-changed broadcast, which may
                        // arrive once the stream is applied, finds the flag and shows the success
                        // toast.
                        wallpaperPending = true;
                        inputStream = getResources().getAssets().open(fallbackPhotoPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (wallpaperEnabled) {
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    // exportPhotoUri returns a file URI whose path is the absolute path of the
                    // copy; that path is the key for the media store lookup below.
                    Uri photoUri = exportPhotoUri(position, wallpaperEnabled);
                    File photoFile = new File(photoUri.getPath());
                    String filePath = photoFile.getAbsolutePath();
                    Uri intentUri = null;
                    // Looks for an existing image row whose DATA column equals the exported file
                    // path. An existing row's id is reused, and a new row is inserted only if the
                    // file is on disk. If neither happens, intentUri stays null and nothing is
                    // launched.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        intentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID))));
                    } else if (photoFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        intentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (intentUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(intentUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The flags grant the chosen app read and write access to the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // Requests a new task for the chooser activity.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException e1) {
                            // When no app handles the chooser, WallpaperSupport's own activity is
                            // tried first, and only without one is the asset streamed directly as
                            // on old platforms.
                            if (WallpaperSupport.hasFallbackActivity()) {
                                WallpaperSupport.startFallbackActivity(this);
                            } else {
                                try {
                                    String alternatePhotoPath = getPhotoPath(position);
                                    if (alternatePhotoPath != "") {
                                        try {
                                            wallpaperPending = true;
                                            inputStream = getResources().getAssets().open(alternatePhotoPath);
                                            try {
                                                WallpaperManager.getInstance(this).setStream(inputStream);
                                            } finally {
                                                inputStream.close();
                                            }
                                            getActivityTitleForAnalytics();
                                            return;
                                        } catch (IOException e) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                    return;
                                } catch (NullPointerException e2) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the asset at this position to the public pictures folder under a free name and
     * returns its file URI, or null when the position has no photo. For a wallpaper export the
     * name is "wallpaper" plus the source extension, so "photo.png" becomes "wallpaper.png", or
     * "wallpaper1.png" if that already exists. When the copy fails, the partial file is deleted
     * and a toast is shown, but the URI is still returned.
     */
    private Uri exportPhotoUri(int position, boolean exportAsWallpaper) {
        File destFile = null;
        String photoAssetPath = getPhotoPath(position);
        if (photoAssetPath != "") {
            Uri photoUri = Uri.parse(photoAssetPath);
            if (photoUri != null) {
                String sourceFilename = photoUri.getLastPathSegment();
                String extension = sourceFilename.substring(sourceFilename.lastIndexOf("."));
                String baseName;
                if (exportAsWallpaper) {
                    baseName = "wallpaper";
                    if (sourceFilename != null && !"".equals(sourceFilename)) {
                        extension = sourceFilename.substring(sourceFilename.lastIndexOf("."));
                    } else {
                        extension = ".jpg";
                    }
                } else {
                    baseName = sourceFilename;
                    if (sourceFilename == null || "".equals(sourceFilename)) {
                        baseName = "image";
                        extension = ".jpg";
                    }
                }
                File dir;
                String outputPath;
                Uri fileUri;
                // From API 8 the platform's public pictures directory is used; earlier versions
                // build the same path by hand from the external storage root. The folder is
                // created if it is missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Hello Neighbor Wallpaper");
                } else {
                    dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Hello Neighbor Wallpaper");
                }
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                outputPath = dir.getAbsolutePath();
                if (outputPath != null) {
                    outputPath = uniqueFilePath(outputPath, baseName, extension);
                }
                fileUri = null;
                if (outputPath != null) {
                    fileUri = Uri.parse(outputPath);
                    if (fileUri != null) {
                        destFile = new File(fileUri.getPath());
                    }
                }
                if (destFile != null) {
                    try {
                        // openFd gives a descriptor for the asset's byte range inside the package,
                        // and copyAssetToFile streams exactly that range.
                        copyAssetToFile(getResources().getAssets().openFd(photoAssetPath), destFile);
                        // Asks the media scanner to index the new file so that gallery apps and
                        // the media store lookup can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        destFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                // A failed copy is removed and reported, but the URI is still returned, so callers
                // cannot assume the file exists.
                return fileUri;
            }
        }
        return null;
    }

    private static String uniqueFilePath(String directory, String baseName, String extension) {
        String filename = baseName + extension;
        File candidateFile = new File(directory, filename);
        int index = 0;
        while (candidateFile.exists()) {
            index++;
            filename = baseName + index + extension;
            candidateFile = new File(directory, filename);
        }
        return "file://" + directory + File.separator + filename;
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position. The references are weak, so this map does not keep destroyed
         * fragments alive; instantiateItem replaces an entry and destroyItem clears it but leaves
         * the key.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // The page count is the length of the file array. getItem indexes the title and
            // caption arrays at the same position, so those arrays must be at least as long.
            return Gallery162485.this.getResources().getStringArray(R.array.Gallery162485_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = Gallery162485.this.getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery162485_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery162485_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery162485_photo_captions);
                if (!(photoFiles == null || photoTitles == null || photoCaptions == null)) {
                    // Each fragment takes the caption state and viewer settings as they are at
                    // creation time; later toggles reach it only through fragmentRefs or
                    // updateFragmentCaptions.
                    return PhotoViewerFragment.newInstance("Gallery162485/gallery_835652_660998_162485/" + photoFiles[position], photoTitles[position], photoCaptions[position], Gallery162485.this.captionsVisible, Gallery162485.this.viewerSettings);
                }
            }
            return null;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the reference makes a later lookup return null from get, so the caption
            // loop skips this position until the page is created again.
            WeakReference<Fragment> weakRef = fragmentRefs.get(position);
            if (weakRef != null) {
                weakRef.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment it restored or still holds rather than calling
            // getItem, and either kind is recorded here.
            Object o = super.instantiateItem(container, position);
            if (o != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) o;
                WeakReference<Fragment> weakRef = fragmentRefs.get(position);
                if (weakRef != null) {
                    weakRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return o;
        }
    }

    /**
     * Copies in 8 KiB chunks until read returns -1. On any failure it closes whichever streams
     * were opened and rethrows the original throwable. If a close itself fails, that IOException
     * is thrown instead and any stream not yet closed stays open. On success both streams are
     * closed, and a close failure propagates as an IOException.
     */
    private static void copyAssetToFile(AssetFileDescriptor src, File dst) throws IOException {
        byte[] buf = new byte[8192];
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));
            while (true) {
                int len = in.read(buf);
                if (len == -1) {
                    break;
                }
                out.write(buf, 0, len);
            }
        } catch (Throwable th) {
            if (th instanceof IOException) {
                th.printStackTrace();
            }
            // Close whatever was opened before rethrowing the original failure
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
            throw th;
        }
        try {
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Inner receiver for wallpaper-changed broadcasts. It reads and clears the activity's
     * wallpaperPending flag, so it only reports changes this activity set directly.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Any wallpaper change while the flag is set is taken as success, even one made by
            // another app, and the flag is cleared so only one toast appears.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Stored under the same key that onCreate and onRestoreInstanceState read back.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            // Runs after onCreate and applies the same default of true, so both restore paths
            // agree on the caption state.
            captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    /**
     * These lifecycle and back-press overrides only delegate to the superclass.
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
}
