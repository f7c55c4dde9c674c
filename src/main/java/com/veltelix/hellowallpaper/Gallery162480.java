/*
 * Shows a gallery's photos one per page in a swipeable pager and lets the user share the current
 * photo or make it the wallpaper. The photo list is a string array resource of file names, which
 * getPhotoPath and the adapter both prefix with the gallery's asset folder. The adapter builds one
 * viewer fragment per name and keeps weak references to them, so a caption toggle can be pushed to
 * live pages. Setting a wallpaper first checks the external storage write permission, then either
 * streams the asset straight to WallpaperManager or copies it to the public Pictures folder,
 * registers it in MediaStore and offers a chooser. A broadcast receiver registered in onCreate and
 * unregistered in onDestroy shows a success message when the wallpaper changes while
 * wallpaperPending, which only the direct paths set, is true.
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
 * Photo viewer activity. Extends the Andromo base class AndromoActivity.
 */
public class Gallery162480 extends AndromoActivity implements ViewPager.OnPageChangeListener{

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static ParentChecker, passing this activity and the fixed key
        // "material".
        return parentHelper.isReachable(this, "material");
    }

    /** {@inheritDoc} */
    @Override
    protected int getDetailOverridesResId()
    {
        // Starts from the base class's style and swaps either unpinned variant for its pinned
        // counterpart; any other style id is returned unchanged.
        int overridesStyleId = super.getDetailOverridesResId();

        // Use the pinned variant of the detail overrides style.
        if (overridesStyleId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overridesStyleId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overridesStyleId == R.style.DetailOverrides_UnpinnedNoImage) {
            overridesStyleId = R.style.DetailOverrides_PinnedNoImage;
        }

        return overridesStyleId;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery162480_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Static, so a single checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        //We always show toolbar in this activity
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Both are assigned in onCreate; updateFragment and the menu handlers rely on onCreate having
     * run first.
     */
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;

    int selectedIndex = -1;

    /**
     * When true, onCreate opens the pager at the page given by the index_position extra.
     */
    private boolean hasStartIndex = false;

    /**
     * Evaluated once per instance, when the field initializers run; it gates the wallpaper menu
     * items and applyWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    /**
     * While false, onCreateOptionsMenu removes the captions item and a fresh launch starts with
     * captions hidden.
     */
    private boolean captionsAvailable = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery162480_activity_title);

        // A saved state wins over the default; if the key is missing this branch shows captions
        // (true), unlike a fresh launch, which uses captionsAvailable.
        if (savedInstanceState != null) {
            //Restore the caption visibility state
            captionsVisible = savedInstanceState.getBoolean(KEY_CAPTION_STATE, true);

        } else {
            captionsVisible = captionsAvailable;
        }

        // Fetched before the adapter is created because getItem passes viewerSettings to every new
        // fragment.
        viewerSettings = ViewerSettings.getInstance(this);

        //Listen for changes in wallpaper
        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity lifetime, not just while it is in the foreground.
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        // The view in photo_main must be a PhotoViewPager, since onPageSelected writes its
        // pendingPage field. The margin below is converted from dp to pixels with the display
        // density; for example, 16 dp at density 2.0 becomes 32 px.
        pager = (PhotoViewPager) findViewById(R.id.pager);
        //Add a 16dp margin between pages
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);

        // The activity itself is the listener, so the caption state is reapplied as pages scroll
        // and settle.
        pager.setOnPageChangeListener(this);

        // If a startIndex was specified, then set the adapter to the required page
        if (hasStartIndex) {
            Bundle bundle = getIntent().getExtras();
            int pageIndex = -1;

            if (bundle != null) {
                // Missing extras and a missing key both leave -1, which keeps the pager on its
                // first page.
                pageIndex = bundle.getInt("index_position",-1);
            }

            if (pageIndex != -1) {
                // Passing false jumps straight to the page without the scroll animation.
                pager.setCurrentItem(pageIndex, false);
            }
        }

        // Load the ad into the content ad layout.
        AdLoader
                .loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without it the receiver would stay registered
        // after the activity is gone.
        unregisterReceiver(wallpaperReceiver);
    }


    @Override
    public void onDelayedAdLoad() {
        // Reloads into the same layout and placement that onCreate uses.
        super.onDelayedAdLoad();
        AdLoader
                .loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Builds an ACTION_SEND intent wrapped in a chooser, or returns null when sharing is off or
     * the index has no photo. The stream extra is a content URI made from the app's
     * FileAssetProvider authority plus the asset path, so the receiving app reads the photo
     * through that provider rather than from a file.
     */
    private Intent createShareIntent(int index) {
        if (shareEnabled) {
            Intent shareIntent = null;
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                final String assetPath = getPhotoPath(index);
                if (assetPath != "") {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.veltelix.hellowallpaper.provider.FileAssetProvider/" + assetPath));
                } else {
                    shareIntent = null;
                }
            }

            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }

        }

        //If share not enabled, or intent could not be created, return null
        return null;

    }

    /**
     * Maps a pager index to an asset path. Out-of-range indices and blank entries in the file
     * array both yield the empty string, which callers treat as no photo; an entry x.jpg yields
     * the gallery folder prefix followed by x.jpg.
     */
    private String getPhotoPath(int index) {
        final String[] photoFiles = getResources().getStringArray(R.array.Gallery162480_photo_files);

        if (index >= 0 && index < photoFiles.length) {
            if (!"".equals(photoFiles[index])) {
                //Convert the photo name into an asset path and return it
                return "Gallery162480/gallery_835652_660998_162480/" + photoFiles[index];
            }
        }

        //If we didn't find a path, then return an empty string
        return "";
    }

    /**
     * Bundle key shared by onSaveInstanceState, onCreate and onRestoreInstanceState.
     */
    private static final String KEY_CAPTION_STATE = "CaptionState";

    /**
     * Field initializers run in textual order, so this copies captionsAvailable, which is already
     * false; onCreate then overwrites it.
     */
    private boolean captionsVisible = captionsAvailable;

    private ViewerSettings viewerSettings = null;

    /**
     * Uses instantiateItem, which returns the page's existing fragment or creates it, so the call
     * also refreshes fragmentCache. Positions outside 0 to count-1 are ignored, so the position +
     * 1 call from onPageScrolled does nothing on the last page.
     */
    private void updateFragment(int position, boolean captionState, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment =
                    (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);

            if (fragment != null) {
                fragment.setCaptionsVisible(captionState, animate);
            }
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //Apply the caption state to the current and the next page
        updateFragment(position, captionsVisible, false);
        // During a swipe both the current page and the next one are partly visible, so both get
        // the state without animation.
        updateFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        //Reset the scroll fragment reference
        pager.pendingPage = null;

        //Apply the caption state to the selected page
        updateFragment(position, captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Items that do not apply to this instance are removed after inflation rather than hidden.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if(menu!=null)
        {
            if(!captionsAvailable)
                menu.removeItem(R.id.captions);

            if(!wallpaperEnabled)
                menu.removeItem(R.id.set_as_wallpaper);
        }


        if(shareEnabled){
            // The share item is added in code rather than inflated, and it is pinned to the action
            // bar with its icon.
            MenuItem shareItem=menu.add(Menu.NONE,R.id.share,Menu.NONE,R.string.options_menu_share);
            if(shareItem!=null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem!=null){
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

            case R.id.share:
                // Shares whichever page is showing when the item is tapped.
                final int index = pager.getCurrentItem();
                startActivity(createShareIntent(index));
                return true;

            case R.id.captions:
                // The shared flag is flipped first, so pages created later through getItem also
                // pick up the new state.
                captionsVisible = !captionsVisible;
                int currentPage = pager.getCurrentItem();
                updateFragment(currentPage, captionsVisible, true);
                // The current page was already updated above with animation. Every other
                // page gets false, and only fragments the weak references still hold are touched,
                // so pages that were destroyed or collected are skipped.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    //Only update pages the adapter still holds
                    Fragment cachedFragment = null;
                    WeakReference<Fragment> reference = pagerAdapter.fragmentCache.get(i);
                    if (reference != null) {
                        cachedFragment = reference.get();
                    }
                    PhotoViewerFragment pageFragment = (PhotoViewerFragment) cachedFragment;
                    if (i != currentPage && pageFragment != null) {
                        pageFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Request code passed to requestPermissions from the rationale dialog;
     * onRequestPermissionsResult matches it against the literal 2.
     */
    private int permissionRequestCode;

    /**
     * Calls applyWallpaper at once only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise
     * it returns, and onRequestPermissionsResult resumes the flow if the permission is granted.
     */
    private void setAsWallpaper() {
        // Set to 2 to match both the direct request below and the case in
        // onRequestPermissionsResult.
        permissionRequestCode = 2;

        // Check if we have a permission to save the file.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // once the user accepts it.
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button requests the permission; cancel just dismisses
                        // the dialog and leaves the wallpaper unchanged.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery162480.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                        }
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create()
                        .show();
                // Returns without requesting now; the request happens only if the user taps OK.
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
            return;
        }

        applyWallpaper(pager.getCurrentItem());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:

                // An empty results array counts as a denial. On a grant, the wallpaper is taken
                // from the page showing now, which need not be the page that was showing when the
                // request was made.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    applyWallpaper(pager.getCurrentItem());

                }

                return;

            default:
                // Other request codes are left to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // Group ids, not item ids, identify the actions: 1 is wallpaper and 3 is share, matched in
        // onContextItemSelected.
        if (wallpaperEnabled)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);

        if(shareEnabled)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = pager.getCurrentItem();

        // -1 means the pager has no current item, so the base class handles the selection.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                   if(wallpaperEnabled)
                        setAsWallpaper();
                break;
            // Group 2 is consumed without any action.
            case 2:
                break;
            case 3:
                if(shareEnabled){
                    Intent shareIntent=createShareIntent(index);
                    if(shareIntent!=null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }


        return true;
    }

    /**
     * Takes one of two routes. Below Gingerbread without chooser support, the asset is streamed
     * straight into WallpaperManager. Otherwise the asset is copied to external storage, matched
     * to or added as a MediaStore row and offered through an ACTION_ATTACH_DATA chooser, with
     * direct streaming as the last resort.
     */
    private void applyWallpaper(int index) {
        if (!wallpaperEnabled)
            return;

        String assetFilePath = null;

        //On pre-Gingerbread devices, set the wallpaper directly from the asset
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.canUseChooser()) {
            assetFilePath = getPhotoPath(index);

            if (assetFilePath != "") {
                try {
                    // Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast that follows
                    // shows the success toast; reset on failure so a later unrelated change shows
                    // nothing.
                    wallpaperPending = true;
                    InputStream imageStream = getResources().getAssets().open(assetFilePath);

                    WallpaperManager wm = WallpaperManager.getInstance(this);
                    try {
                        wm.setStream(imageStream);
                    } finally {
                        // The finally block closes the asset stream even when setStream throws.
                        imageStream.close();
                    }

                    getActivityTitleForAnalytics();
                } catch (IOException ioe) {
                    wallpaperPending = false;
                    Toast.makeText(Gallery162480.this, R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (!wallpaperEnabled) {
            return;
        }

        //On GingerBread or later, open an intent
        final String galleryImagePath = getPhotoPath(index);

        if (galleryImagePath == "") {
            return;
        }

        Uri fileUri = createImageUri(index, wallpaperEnabled);

        final File file = new File(fileUri.getPath());

        String filePath = file.getAbsolutePath();

        final String[] IMAGE_PROJECTION = new String[] {
                MediaStore.Images.Media._ID
        };

        // First check if there is already an entry for the new file in MediaStore

        Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_PROJECTION, MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);

        // Filled from the query above. An existing row's _ID is appended to the images content
        // URI; otherwise a new row holding just the DATA path is inserted.
        Uri mediaStoreUri = null;

        if (c != null && c.moveToFirst()) {
            final int IMAGE_ID_INDEX = c.getColumnIndex(MediaStore.Images.Media._ID);
            int imageId = c.getInt(IMAGE_ID_INDEX);

            mediaStoreUri =
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            String.valueOf(imageId));
        } else {
            // New entry; insert it
            if (file.exists()) {
                // A row is inserted only when the copy actually produced a file.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DATA, filePath);

                mediaStoreUri = getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        if (c != null) {
            // Closed in both branches, after any id has been read.
            c.close();
        }

        // With no MediaStore row there is nothing to offer, so the method ends without a message.
        if (mediaStoreUri != null) {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(mediaStoreUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            // Grants the chosen app read and write access to the content URI.
            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            Intent chooser = Intent.createChooser(intent,
                    getString(R.string.set_as_chooser_title));

            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivityTitleForAnalytics();
            try {
                startActivity(chooser);
            } catch (ActivityNotFoundException anfe) {
                // No activity handles the intent; use the built-in picker if there is
                // one, else set the wallpaper directly from the asset.
                if (WallpaperSupport.hasFallbackActivity()) {
                    WallpaperSupport.startFallbackActivity(this);
                } else {
                    try {
                        if (galleryImagePath != "") {
                            wallpaperPending = true;
                            InputStream imageStream = getResources().getAssets().open(galleryImagePath);

                            WallpaperManager wm = WallpaperManager.getInstance(this);
                            try {
                                wm.setStream(imageStream);
                            } finally {
                                imageStream.close();
                            }

                            getActivityTitleForAnalytics();
                        }
                    } catch (IOException ioe) {
                        wallpaperPending = false;
                        Toast.makeText(Gallery162480.this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    } catch (NullPointerException npe) {
                        //If that fails, then this just silently aborts
                    }
                }
            }
         }
    }

    private Uri createImageUri(int position, boolean isWallpaper) {
        final String assetFilePath = getPhotoPath(position);

        if (assetFilePath == "") {
            return null;
        }

        Uri assetUri = Uri.parse(assetFilePath);

        if (assetUri ==  null) {
            return null;
        }

        String baseName;
        String extension;

        String assetPathComponent = assetUri.getLastPathSegment();

        // The extension includes the dot, so beach.jpg gives .jpg.
        extension = assetPathComponent.substring(assetPathComponent.lastIndexOf("."));

        if (isWallpaper) {
            // Wallpaper copies are always saved under the name "wallpaper"
            if (assetPathComponent != null && !"".equals(assetPathComponent)) {
                extension = assetPathComponent.substring(assetPathComponent.lastIndexOf("."));
                assetPathComponent = "wallpaper";
            } else {
                assetPathComponent = "wallpaper";
                extension = ".jpg";
            }

            baseName = assetPathComponent;
        } else {

            if (assetPathComponent == null || "".equals(assetPathComponent)) {
                // fall back to a generic name
                assetPathComponent = "image";
                extension = ".jpg";
            }

            baseName = assetPathComponent;
        }



        File outDir;

        // From Froyo on, the public Pictures directory comes from the platform API; older devices
        // build the same layout by hand under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            outDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), File.separator + "Hello Neighbor Wallpaper");
        } else {
            outDir = new File(Environment.getExternalStorageDirectory() + File.separator
                    + "Pictures"
                    + File.separator + "Hello Neighbor Wallpaper");
        }

        if (!outDir.exists()) {
            // Creates the folder and any missing parents. If this fails, the copy below throws an
            // IOException, which the catch block handles.
            outDir.mkdirs();
        }

        String fileUriString;

        String currentName = outDir.getAbsolutePath();

        if (currentName != null) {
            fileUriString = buildUniqueFilePath(currentName, baseName, extension);
        } else {
            fileUriString = null;
        }

        Uri fileUri;
        if (fileUriString != null) {
            fileUri = Uri.parse(fileUriString);
        } else {
            return null;
        }

        File file;
        if (fileUri != null) {
            file = new File(fileUri.getPath());
        } else {
            return null;
        }

        try {
            // openFd only works for assets stored uncompressed in the package. When the copy
            // fails, the partial file is removed and the user told; the URI is still returned, and
            // the file.exists() check in applyWallpaper then inserts no MediaStore row.
            copyAssetToFile(getResources().getAssets().openFd(assetFilePath), file);

            // Add the file to the media store
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    fileUri));
        } catch (IOException ioe) {
            ioe.printStackTrace();
            file.delete();
            Toast.makeText(Gallery162480.this, R.string.failed_to_set_wallpaper,
                    Toast.LENGTH_LONG).show();
        }

        return fileUri;
    }

    /**
     * Tries baseName plus extension, then inserts 1, 2, 3 and so on before the extension until no
     * file exists, giving wallpaper.jpg, wallpaper1.jpg, wallpaper2.jpg. The check and the later
     * file creation are separate steps, so the name is known to be free only at the moment of the
     * check.
     */
    private static String buildUniqueFilePath(String parentDir, String baseName, String extension) {
        String currentName = baseName + extension;
        File file = new File(parentDir, currentName);

        // Append a counter, starting at 1, until the name is free
        for (int i = 1; file.exists(); i++) {
            currentName = baseName + i + extension;
            file = new File(parentDir, currentName);
        }

        String uniqueFilePath = "file://" + parentDir + File.separator + currentName;

        return uniqueFilePath;
    }

    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor,
                                                 File destinationFile)
            throws IOException {

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // Each read fills at most this 8 KiB buffer, and -1 marks the end of the asset.
            byte[] buffer = new byte[8 * 1024];
            int bytesRead;
            inputStream =
                    new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the output also flushes the BufferedOutputStream, so the file is complete
            // only after this block; close errors are logged and rethrown like copy errors.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the caption flag so that recreating the activity, as on rotation, keeps the user's
        // choice.
        if (outState != null) {
            outState.putBoolean(KEY_CAPTION_STATE, captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reapplied here as well as in onCreate, and before super, so the flag is already set when
        // the base class restores view state.
        if (savedInstanceState != null) {
            //Restore the caption visibility state
            captionsVisible = savedInstanceState.getBoolean(KEY_CAPTION_STATE, true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * These lifecycle overrides only forward to the base class.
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

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references keyed by page position let the activity reach live fragments to push
         * caption changes without keeping destroyed pages in memory. An entry is replaced on
         * instantiate and cleared, but not removed, on destroy, so a lookup can return a reference
         * whose get() is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // Reads the file array on every call, so the page count always equals its length.
            return getResources().getStringArray(R.array.Gallery162480_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources == null)
                return null;

            // The three arrays are parallel: the same index in files, titles and captions
            // describes one photo, so titles and captions need at least as many entries as files.
            final String[] photo_files = resources.getStringArray(R.array.Gallery162480_photo_files);
            final String[] photo_titles = resources.getStringArray(R.array.Gallery162480_photo_titles);
            final String[] photo_captions = resources.getStringArray(R.array.Gallery162480_photo_captions);

            if (photo_files == null || photo_titles == null || photo_captions == null)
                return null;

            // Each new page starts with the current captionsVisible, so pages created after a
            // toggle match it.
            return PhotoViewerFragment.newInstance("Gallery162480/gallery_835652_660998_162480/" + photo_files[position],
                            photo_titles[position],
                            photo_captions[position],
                            captionsVisible,
                            viewerSettings);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // Clears the weak reference so the caption loop skips this position until the page is
            // instantiated again.
            WeakReference<Fragment> frag = fragmentCache.get(position);
            if(frag!=null) {
                frag.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The base adapter returns the fragment it already holds or a newly created one;
            // either way the cache entry for this position is replaced.
            Object o = super.instantiateItem(container, position);
            if (o != null) {
                PhotoViewerFragment f = (PhotoViewerFragment) o;
                WeakReference<Fragment> frag= fragmentCache.get(position);
                if (frag != null) frag.clear();
                fragmentCache.put(position, new WeakReference<Fragment>(f));
            }
            return o;
        }
    }

    /**
     * Shared with WallpaperSetReceiver: true from a direct setStream until the next
     * wallpaper-change broadcast or a failure.
     */
    private boolean wallpaperPending = false;

    /**
     * Created with the activity so that registerReceiver and unregisterReceiver get the same
     * instance.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

    /**
     * Receives the message when the system wallpaper has changed.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Any wallpaper change while the flag is set counts as success; changes made while it
            // is clear, such as through the chooser, show nothing.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

}
