/*
 * Shows a swipeable gallery of bundled asset photos, one PhotoViewerFragment per page, built from
 * three parallel string-array resources (files, titles, captions) indexed by page position. The
 * options menu and the long-press context menu both act on the pager's current page. Share sends a
 * FileAssetProvider content URI for that asset. Set-as-wallpaper first checks external-storage
 * write permission, then either streams the asset into WallpaperManager or copies it to a public
 * Pictures folder, registers it with MediaStore and offers an ACTION_ATTACH_DATA chooser. The
 * caption flag captionsShown is read by the adapter for new fragments, pushed into existing ones
 * by the page listeners, and saved under "CaptionState". A wallpaper-changed receiver, registered
 * in onCreate and unregistered in onDestroy, shows a success toast when wallpaperSetPending is
 * set.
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
 * Detail activity that hosts the photo pager and registers itself as the pager's page listener, so
 * the caption state can be reapplied to pages as they scroll into view.
 */
public class Gallery162489 extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * One checker shared by every instance, created in the static block below; isParentReachable
     * asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Set to 2 by setAsWallpaper and passed by the rationale dialog; onRequestPermissionsResult
     * recognises only the literal 2.
     */
    private int permissionRequestCode;
    int lastIndex;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra; the constructor
     * sets it false.
     */
    private boolean startAtIndex;
    /**
     * Fixed at construction from DeviceCapabilities; it decides whether the options and context
     * menus offer the wallpaper item and whether applyWallpaper does anything.
     */
    private boolean canSetWallpaper;
    private boolean canShare;
    /**
     * When false, the captions menu item is removed and captionsShown starts false on a fresh
     * launch.
     */
    private boolean captionsAvailable;
    private final BroadcastReceiver wallpaperChangeReceiver;
    /**
     * Set true just before a direct WallpaperManager.setStream call, and cleared on IOException or
     * by the receiver after it shows its toast, so the toast follows changes started here.
     */
    private boolean wallpaperSetPending;
    /**
     * Caption visibility shared by all pages; toggled from the menu and restored from saved state.
     */
    private boolean captionsShown;
    /**
     * Null until onCreate fills it; getItem hands it to each new fragment, so pages must not be
     * created before onCreate.
     */
    private ViewerSettings viewerSettings;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps the two unpinned detail styles for their pinned versions; for example
        // UnpinnedNoImage becomes PinnedNoImage, and any other style is returned unchanged.
        int detailOverridesResId = super.getDetailOverridesResId();

        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return detailOverridesResId;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery162489_activity_title);
    }

    static
    {
        // Runs once when the class loads, before any instance can call isParentReachable.
        parentChecker = new AndromoActivity.ParentChecker();
    }

    public Gallery162489()
    {
        this.lastIndex = -1;
        this.startAtIndex = false;
        this.canSetWallpaper = (!DeviceCapabilities.isWallpaperUnsupported());
        this.canShare = true;
        this.captionsAvailable = false;
        this.wallpaperChangeReceiver = new WallpaperChangeReceiver();
        this.wallpaperSetPending = false;
        // Copies captionsAvailable, so with the value false captions start hidden.
        this.captionsShown = this.captionsAvailable;
        this.viewerSettings = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery162489_activity_title);
        // After a restart the saved flag wins, defaulting to true if the key is missing; a fresh
        // launch falls back to captionsAvailable.
        if (bundle != null)
            this.captionsShown = bundle.getBoolean("CaptionState", true);
        else
            this.captionsShown = this.captionsAvailable;
        this.viewerSettings = ViewerSettings.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay paired with the unregisterReceiver in onDestroy; unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        registerReceiver(this.wallpaperChangeReceiver, intentFilter);
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        // The cast requires the layout's pager view to be a PhotoViewPager.
        this.pager = ((PhotoViewPager)findViewById(R.id.pager));
        // The margin is 16dp in pixels; at density 2.0 that is 32 px.
        this.pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        // The activity itself receives scroll and selection events so it can reapply captionsShown
        // to the pages involved.
        this.pager.setOnPageChangeListener(this);
        if (this.startAtIndex)
        {
            int startIndex;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // -1 stands for "no extra"; a valid index jumps there without animation.
                startIndex = extras.getInt("index_position", -1);
            } else {
                startIndex = -1;
            }
            if (startIndex != -1) {
                this.pager.setCurrentItem(startIndex, false);
            }
        }
        // onDelayedAdLoad repeats this same call into contentAdLayout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(this.wallpaperChangeReceiver);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Builds an ACTION_SEND intent of type image/jpeg whose stream is the provider URI for the
     * asset at imageIndex, then wraps it in a chooser. It yields null when sharing is off or
     * getPhotoPath finds nothing for the index.
     */
    private Intent createShareIntent(int imageIndex) {
        Intent intent = null;
        if ((canShare) && (canShare)) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            String photoPath = getPhotoPath(imageIndex);
            if (photoPath != "") {
                // The provider authority is followed by the asset-relative path, e.g. a file
                // "sea.jpg" gives
                // ".../FileAssetProvider/Gallery162489/gallery_835652_660998_162489/sea.jpg".
                Uri uri = Uri.parse("content://com.veltelix.hellowallpaper.provider.FileAssetProvider/" + photoPath);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent = null;
            }
        }
        if (intent != null) {
            intent = Intent.createChooser(intent, getString(R.string.share_using));
        }
        return intent;
    }

    /**
     * Maps a page index to its asset path by prefixing the gallery folder to the file name from
     * the photo_files array. An index outside the array or an empty entry yields ""; with five
     * files, index 5 gives "".
     */
    private String getPhotoPath(int imageIndex) {
        String photoPath = "";
        String[] allPhotoFiles = getResources().getStringArray(R.array.Gallery162489_photo_files);
        if ((imageIndex >= 0) && (imageIndex < allPhotoFiles.length)) {
            String photoFile = allPhotoFiles[imageIndex];
            if (!"".equals(photoFile)) {
                photoPath = "Gallery162489/gallery_835652_660998_162489/" + photoFile;
            }
        }
        return photoPath;
    }


    /**
     * instantiateItem returns the fragment the adapter already holds for that position, or creates
     * one. The range check skips positions such as position + 1 on the last page.
     */
    private void updateFragmentCaptions(int imageIndex, boolean showCaptions, boolean animate) {
        PhotoViewerFragment imageFragment;
        if ((imageIndex >= 0) && (imageIndex < pagerAdapter.getCount())) {
            imageFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, imageIndex);
            if (imageFragment != null) {
                imageFragment.setCaptionsVisible(showCaptions, animate);
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {}

    /**
     * During a drag the current page and the one after it are both on screen, so both receive the
     * flag without animation and a page sliding in already matches.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragmentCaptions(position, captionsShown, false);
        updateFragmentCaptions(position + 1, captionsShown, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's pendingPage once a page is selected, then syncs that page's captions.
        pager.pendingPage = null;
        updateFragmentCaptions(position, captionsShown, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        // Drops the captions and wallpaper items from the inflated menu when those features are
        // off, so selection handlers only see enabled actions.
        if (menu != null)
        {
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }

            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }

        }

        MenuItem shareItem;
        // The share action is not in the menu resource; it is added here as an always-visible
        // toolbar icon.
        if (canShare) {
            shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                setAsWallpaper();
                return true;
            case R.id.captions:
                // The current page is updated with animation; the loop then updates every other
                // page still alive through its weak reference, without animation.
                captionsShown = (!this.captionsShown);
                int currentImageIndex = pager.getCurrentItem();
                updateFragmentCaptions(currentImageIndex, captionsShown, true);

                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    // A missing or cleared reference means the page was destroyed; it picks up the
                    // new flag from getItem when it is rebuilt.
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
                    if (fragmentRef != null) {
                        fragment = fragmentRef.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if ((i != currentImageIndex) && (photoFragment != null)) {
                        photoFragment.setCaptionsVisible(captionsShown, false);
                    }
                }
                return true;
            case R.id.share:
                // Shares the page the pager is showing right now.
                Intent shareIntent = createShareIntent(pager.getCurrentItem());
                startActivity(shareIntent);
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Has three outcomes: with the permission granted it applies the wallpaper at once. Otherwise
     * it either shows a rationale dialog or asks directly, and onRequestPermissionsResult
     * continues after the answer.
     */
    private void setAsWallpaper() {
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The same listener serves both dialog buttons.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any button other than the positive one closes the dialog without
                        // requesting the permission.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery162489.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
                return;
            }
            // Asks without explanation; the answer arrives in onRequestPermissionsResult with code
            // 2.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return;
        }
        // Applies the wallpaper for the page that is current now, not the one current when the
        // permission was requested.
        applyWallpaper(this.pager.getCurrentItem());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Other request codes go to the superclass. A denied or empty result leaves the wallpaper
        // unchanged and shows nothing.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        } else if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            applyWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Items are told apart by group id (1 for wallpaper, 3 for share); both use item id 0, so
        // onContextItemSelected switches on the group.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (this.canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentImageIndex = this.pager.getCurrentItem();

        // A current item of -1 skips all groups and leaves the item to the superclass.
        if (currentImageIndex != -1)
        {
            // Process context menu items.
            switch (item.getGroupId()) {
                case 1:
                    if (this.canSetWallpaper) // Set as wallpaper image
                    {
                        setAsWallpaper();
                    }
                    return true;
                // Consumed without action; onCreateContextMenu adds no item in group 2.
                case 2:
                    return true;
                case 3:
                    if (this.canShare) // Share image
                    {
                        Intent shareIntent = createShareIntent(currentImageIndex);
                        // A null intent means nothing could be shared, and no activity is started.
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                default:
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Does nothing when canSetWallpaper is false. Old platforms without chooser support stream the
     * asset straight into WallpaperManager. Otherwise the asset is copied to storage, given a
     * MediaStore URI and offered through an ACTION_ATTACH_DATA chooser, with a fallback activity
     * or a direct stream if no app takes the chooser.
     */
    private void applyWallpaper(int imageIndex) {
        if (canSetWallpaper) {
            // Old platforms set the wallpaper straight from the asset stream.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && (!WallpaperSupport.canUseChooser())) {
                String assetPath = getPhotoPath(imageIndex);
                if (assetPath != "")
                {
                    try
                    {
                        // Set before setStream so the wallpaper-changed broadcast finds it set and
                        // shows the success toast.
                        wallpaperSetPending = true;
                        InputStream wallpaperStream = getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(wallpaperStream);
                        } finally {
                            // The finally block closes the asset stream whether or not setStream
                            // succeeds.
                            wallpaperStream.close();
                        }
                        getActivityTitleForAnalytics();
                        return;
                    }
                    catch(IOException ioException)
                    {
                        // Cleared on failure so a later unrelated wallpaper change does not
                        // produce a success toast.
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                return;
            }
            if (canSetWallpaper) {
                String srcAssetPath = getPhotoPath(imageIndex);
                if (srcAssetPath != "") {
                    Uri wallpaperUri = prepareWallpaperUri(imageIndex, canSetWallpaper);
                    File imageFile = new File(wallpaperUri.getPath());
                    Uri mediaUri = null;
                    String absolutePath = imageFile.getAbsolutePath();
                    String[] selectionArgs = new String[1];
                    selectionArgs[0] = absolutePath;
                    // Looks for an existing MediaStore row whose DATA column equals the copied
                    // file's absolute path, so a known file is reused by its _ID.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", selectionArgs, null);
                    if ((cursor != null) && (cursor.moveToFirst())) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (imageFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, absolutePath);
                        mediaUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    // Closes the cursor on both branches, including when moveToFirst found no row.
                    if (cursor != null) {
                        cursor.close();
                    }


                    if (mediaUri != null)
                    {
                        // ACTION_ATTACH_DATA with an image MIME type lets apps that can use an
                        // image, such as the system wallpaper setter, offer themselves in the
                        // chooser.
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(mediaUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The grants let the chosen app open the media URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // Added to the chooser intent itself, after wrapping, so it launches as a
                        // new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();

                        try
                        {
                            startActivity(intent);
                            return;
                        }
                        catch (ActivityNotFoundException activityNotFoundException)
                        {
                            // When no activity accepts the chooser, the fallback activity from
                            // WallpaperSupport is preferred to setting the stream directly.
                            if (WallpaperSupport.hasFallbackActivity()) {
                                WallpaperSupport.startFallbackActivity(this);
                                return;
                            }
                            try
                            {
                                if (srcAssetPath != "")
                                {

                                    try
                                    {
                                        // Same direct path as on old platforms: pending is set
                                        // before setStream and cleared with an error toast on
                                        // IOException.
                                        wallpaperSetPending = true;
                                        InputStream wallpaperStream = getResources().getAssets().open(srcAssetPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(wallpaperStream);
                                        } finally {
                                            wallpaperStream.close();
                                        }

                                        getActivityTitleForAnalytics();
                                    }
                                    catch(IOException ioException)
                                    {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }

                                    return;
                                }
                                return;
                            }
                            catch(NullPointerException nullPointerException)
                            {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the asset for imageIndex into a public Pictures subfolder and returns the new file's
     * URI, or null when the index has no asset. For a wallpaper, the name becomes "wallpaper" plus
     * the asset's extension; for example "sea.jpg" becomes "wallpaper.jpg", or "wallpaper1.jpg" if
     * that exists.
     */
    private Uri prepareWallpaperUri(int imageIndex, boolean forWallpaper) {
        String assetPath = getPhotoPath(imageIndex);
        File targetFile = null;

        if (assetPath != "")
        {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                // The extension keeps its dot: "sea.jpg" gives ".jpg".
                String extension = fileName.substring(fileName.lastIndexOf("."));
                if (forWallpaper)
                {
                    if ((fileName != null) && (!"".equals(fileName))) {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if ((fileName == null) || ("".equals(fileName))) {
                    fileName = "image";
                    extension = ".jpg";
                }
                File directory;
                // From Froyo on the platform's public Pictures directory is used; earlier versions
                // build the same Pictures path under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Hello Neighbor Wallpaper");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Hello Neighbor Wallpaper");
                }
                if (!directory.exists())
                {
                    // Creates the folder and any missing parents before a unique name is picked
                    // inside it.
                    directory.mkdirs();
                }
                String filePath = directory.getAbsolutePath();
                if (filePath != null)
                {
                    filePath = buildUniqueFileUrl(filePath, fileName, extension);
                }
                Uri fileUri;
                if (filePath != null) {
                    fileUri = Uri.parse(filePath);
                    if (fileUri != null) {
                        targetFile = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }

                // A failed copy is removed and reported, and the URI is still returned. The caller
                // inserts a MediaStore row only when the file exists.
                if (targetFile != null) {
                    try {
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), targetFile);

                        // Asks the media scanner to index the new file so gallery apps can see it.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                        sendBroadcast(scanIntent);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        targetFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

                return fileUri;
            }
        }

        return null;
    }

    private static String buildUniqueFileUrl(String directoryPath, String baseFileName, String extension) {
        int i = 0;
        String fileName = baseFileName + extension;
        File file = new File(directoryPath, fileName);
        while (file.exists()) {
            i++;
            fileName = baseFileName + i + extension;
            file = new File(directoryPath, fileName);
        }
        return "file://" + directoryPath + File.separator + fileName;
    }

    /**
     * Streams the asset into the file through buffered streams in 8192-byte chunks until read
     * returns -1. Any IOException is printed and rethrown so prepareWallpaperUri can delete the
     * partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        byte[] buffer = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new BufferedInputStream(assetFileDescriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));

            int read;
            buffer = new byte[8192];
            read = input.read(buffer);
            while (read != -1) {
                output.write(buffer, 0, read);
                read = input.read(buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the buffered output stream flushes its last partial chunk to the file.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Stores the caption flag under the same "CaptionState" key that onCreate and
        // onRestoreInstanceState read.
        super.onSaveInstanceState(bundle);
        if (bundle != null)
            bundle.putBoolean("CaptionState", this.captionsShown);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        // Restored before super so the flag is set before any restored fragments are synced by the
        // page listeners.
        if (bundle != null)
            this.captionsShown = bundle.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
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
     * Builds one PhotoViewerFragment per entry of the photo_files array and tracks live fragments
     * by position through weak references, which the caption toggle walks to update pages already
     * on screen.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Weak references let the fragment manager free destroyed pages; destroyItem and
         * instantiateItem clear stale entries.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public final int getCount()
        {
            // Reads the array on every call, so the page count always matches the resource.
            return Gallery162489.this.getResources().getStringArray(R.array.Gallery162489_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position)
        {
            Resources resources = Gallery162489.this.getResources();
            if (resources != null)
            {
                String[] photoFiles = resources.getStringArray(R.array.Gallery162489_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery162489_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery162489_photo_captions);
                if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null))
                {
                    // The asset path uses the same folder prefix as getPhotoPath, and position
                    // must be valid in all three arrays, so titles and captions need at least as
                    // many entries as files.
                    return PhotoViewerFragment.newInstance("Gallery162489/gallery_835652_660998_162489/" + photoFiles[position], photoTitles[position], photoCaptions[position], Gallery162489.this.captionsShown, Gallery162489.this.viewerSettings);
                }
            }

            // Reached when resources or one of the arrays is unavailable.
            return null;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
            // Clears the reference for a page being destroyed so the caption loop skips it.
            WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(position);
            if (fragmentRef != null)
                fragmentRef.clear();
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            // The superclass returns the existing fragment or creates one through getItem; the
            // reference for this position is replaced with the current fragment.
            Object item = super.instantiateItem(container, position);
            if (item != null)
            {
                // Every page from getItem is a PhotoViewerFragment, which this cast relies on.
                PhotoViewerFragment photoFragment = (PhotoViewerFragment)item;
                WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(position);
                if (fragmentRef != null)
                    fragmentRef.clear();
                this.fragmentRefs.put(position, new WeakReference<Fragment>(photoFragment));
            }
            return item;
        }
    }

    /**
     * Inner receiver so it can read and reset the activity's wallpaperSetPending flag.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        private WallpaperChangeReceiver()
        {
        }

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // Any wallpaper change while the flag is set counts as success; it is then cleared so
            // only one toast appears.
            if (Gallery162489.this.wallpaperSetPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery162489.this.wallpaperSetPending = false;
            }
        }
    }
}
