package com.veltelix.hellowallpaper;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

@SuppressWarnings({"WeakerAccess", "unused"})
public class Gallery162488 extends AndromoActivity implements ViewPager.OnPageChangeListener
{
    PhotoPagerAdapter  photoAdapter;
    PhotoViewPager     pager;

    private int permissionRequestCode;	// Request code for the storage permission request

    int selectedIndex = -1;


    private boolean startAtIndex = false;
    private boolean wallpaperSupported = ! DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareSupported = true;
    private boolean captionsDefault = false;

    // Broadcast receiver for wallpaper changes
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    // Flag to capture the case where we trigger a wallpaper change,
    // rather than using the system wallpaper chooser
    private boolean wallpaperPending = false;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Field initialisers run in declaration order, so captionsDefault is already set at this
    // point.
    private boolean captionsShown = captionsDefault;

    //--- CONSTRUCTION and Activity lifecycle -----------------------------------------------------
    public Gallery162488() { }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected int getDetailOverridesResId()
    {
        int result = super.getDetailOverridesResId();
        // Unpinned detail styles are swapped for their pinned counterparts; any other style is
        // returned unchanged.
        if( result == R.style.DetailOverrides_UnpinnedWithBackgroundImage ) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if( result == R.style.DetailOverrides_UnpinnedNoImage ) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }
        return result;
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery162488_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Toolbar title
        setToolbarTitle(R.string.Gallery162488_activity_title);

        // Setup initial captions visibility
        if( savedInstanceState != null ) {
            // A bundle without the key falls back to true, whereas a fresh start uses
            // captionsDefault.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        else {
            captionsShown = captionsDefault;
        }

        // This must be assigned before the adapter creates fragments, because getItem passes it to
        // every new fragment.
        viewerSettings = ViewerSettings.getInstance(this);

        // Register our wallpaper change receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy, so the receiver stays registered for the
        // activity's whole lifetime.
        registerReceiver(wallpaperReceiver, filter);

        photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager)findViewById(R.id.pager);

        // Set page margins in DP rather than PX
        final int marginInDp = 16;
        // Converts the margin to pixels for the current density, truncating. For example, 16 dp at
        // density 2.0 gives 32 px, and at 1.5 gives 24 px.
        final int marginInPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginInDp, getResources().getDisplayMetrics());
        pager.setPageMargin(marginInPx);

        pager.setAdapter(photoAdapter);
        pager.setOnPageChangeListener(this);

        // If wanted, switch to specific index provided
        if( startAtIndex ) {
            Bundle extras = getIntent().getExtras();
            int index = -1;
            if( extras != null )
                index = extras.getInt("index_position", -1);
            // -1 means no start index was supplied, and the pager keeps its first page.
            if( index != -1 ) {
                pager.setCurrentItem(index, false);
            }
        }

        // Set up the banner ad
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.Placement.CONTENT);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister wallpaper receiver
        unregisterReceiver(wallpaperReceiver);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.Placement.CONTENT);
    }


    //--- ACTIVITY CALLBACKS ----------------------------------------------------------------------
    @Override
    public final void onPageScrollStateChanged(int state) { }


    @Override
    public final void onPageSelected(int fragmentIndex) {
        // Drop the pager's reference to its secondary page,
        // now that this page has been selected.
        pager.pendingPage = null;

        // Now update the captions of the selected fragment
        refreshFragment(fragmentIndex, captionsShown, false);
    }


    @Override
    public final void onPageScrolled(int fragmentIndex, float pageOffset, int positionOffsetPixels) {
        // Update the fragment from which we're swiping as well as the fragment to which we're swiping...
        refreshFragment(fragmentIndex, captionsShown, false);
        // On the last page, fragmentIndex + 1 equals getCount() and is skipped by refreshFragment.
        refreshFragment(fragmentIndex + 1, captionsShown, false);
    }


    // Out-of-range indexes are ignored, so callers may pass a neighbour that does not exist.
    // instantiateItem returns the fragment the adapter already holds for that position, and
    // records the weak reference.
    private void refreshFragment(int fragmentIndex, boolean captionsVisible, boolean animateChange) {
        // Only call if we're getting an actual fragment index (including 0 for the first fragment,
        // and counts 0 and up)
        if (fragmentIndex >= 0 && fragmentIndex<photoAdapter.getCount() ) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)photoAdapter.instantiateItem(pager, fragmentIndex);
            if (fragment != null) {
                fragment.setCaptionsVisible(captionsVisible, animateChange);
            }
        }
    }


    // Returns null when sharing is off or the photo has no path.
    private Intent createShareIntent(int index) {
        // Nothing to do if sharing is disabled
        if( ! shareSupported )
            return null;

        Intent result;
        if( shareSupported ) {
            result = new Intent(Intent.ACTION_SEND);
            // The MIME type is always image/jpeg, whatever the asset's extension.
            result.setType("image/jpeg");
            String filename = getPhotoPath(index);
            if( filename != "" ) {
                // Share the asset through the app's file asset provider
                result.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.veltelix.hellowallpaper.provider.FileAssetProvider/"+filename));
            }
            else
                result = null;
        }
        else
            result = null;

        Intent chooserIntent = null;
        if( result != null ) {
            chooserIntent = Intent.createChooser(result, getString(R.string.share_using));
        }
        return chooserIntent;
    }


    private String getPhotoPath(int index) {
        String result = "";
        String[] photoPaths = getResources().getStringArray(R.array.Gallery162488_photo_files);
        // Indexes outside the array yield "". A valid entry is prefixed with the gallery's asset
        // folder, giving a path relative to the assets root.
        if( index>=0 && index<photoPaths.length  &&  !"".equals(photoPaths[index]) ) {
            result = "Gallery162488/gallery_835652_660998_162488" + "/" + photoPaths[index];
        }
        return result;
    }


    //--- Handling back button, when hardware button available ------------------------------------
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);


        if( menu != null ) {
            // The captions toggle is offered only when captions are shown by default.
            if( ! captionsDefault )
                menu.removeItem(R.id.captions);
            if( ! wallpaperSupported )
                menu.removeItem(R.id.set_as_wallpaper);
        }


        // (Re-)add items we always want
        if( shareSupported ) {
            MenuItem menuItem;

            menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if( menuItem != null ) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( menuItem != null ) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.captions:
                {
                // Toggle the captions visibility for the current page,
                // and apply the same setting to the other live pages.
                captionsShown = !captionsShown;
                int currentIndex = pager.getCurrentItem();
                refreshFragment(currentIndex, captionsShown, true);

                // Only the visible page animates; other live pages switch instantly. Pages not
                // alive now pick up captionsShown when getItem creates them.
                for( int i=0; i<photoAdapter.getCount(); i++ ) {
                    Fragment liveFragment = null;
                    WeakReference<Fragment> ref = photoAdapter.photoFragments.get(i);
                    // destroyItem clears these references, so pages that have been torn down yield
                    // null here and are skipped.
                    if( ref != null )
                        liveFragment = ref.get();
                    PhotoViewerFragment fragment = (PhotoViewerFragment)liveFragment;
                    if( (i != currentIndex)  &&  (fragment != null) ) {
                        fragment.setCaptionsVisible(captionsShown, /*animateChange*/false);
                    }
                }

                return true;
                }

            case R.id.set_as_wallpaper:
                setWallpaper();
                return true;

            case R.id.share:
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;

            default:
                return super.onOptionsItemSelected(item);
            }
    }


    private void setWallpaper() {

        // onRequestPermissionsResult() will detect permission requests as defined by requestCode
        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                // Explain why the permission is needed,
                // then request it if the user agrees.
                DialogInterface.OnClickListener yesNoHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Permission has not been granted,
                                // so request the permission
                                ActivityCompat.requestPermissions(Gallery162488.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Just dismiss the dialog without doing anything
                                break;
                        }
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage(message).setPositiveButton(android.R.string.ok, yesNoHandler).setNegativeButton(android.R.string.cancel, yesNoHandler).create().show();
                return;
            }

            // Request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
            return;
        }

        // Permission has previously been granted, so proceed with attempt to set wallpaper
        applyWallpaper(pager.getCurrentItem());
    }


    // Callback for onRequestPermissionsResult() registered in this activity
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // This code must equal the request code used in setWallpaper(). On a grant, the
            // wallpaper is taken from the page showing when the result arrives.
            case 2: {
                // If request is cancelled, result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, so set the wallpaper
                    applyWallpaper(pager.getCurrentItem());
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Items are told apart by group id (1 for wallpaper, 3 for share); every item id is 0.
        // onContextItemSelected therefore switches on getGroupId().
        if( wallpaperSupported )
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if( shareSupported )
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = pager.getCurrentItem();
        if( index != -1 ) {
            switch (item.getGroupId()) {
                case 1:
                    if( wallpaperSupported )
                        setWallpaper();
                    return true;

                // Group 2 is consumed without any action.
                case 2:
                    return true;

                case 3:
                    if( shareSupported ) {
                        Intent intent = createShareIntent(index);
                        if (intent != null)
                            startActivity(intent);
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Attempts to set this photo as the device wallpaper.
     * On API 9 or later (or where the chooser can otherwise be used),
     * the photo is exported to the device and offered to a "set as" chooser;
     * otherwise, or if no activity can handle the chooser,
     * the wallpaper is set directly from the asset.
     * @param index index of the photo to use
     */
    private void applyWallpaper(int index) {
        if( ! wallpaperSupported )
            return;

        // The direct path is used only below API 9 when the chooser cannot be used; every other
        // device exports the photo and opens the chooser.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.canUseChooser()) {
            // Set the wallpaper directly from the asset
            String path = getPhotoPath(index);
            if (path != "") {
                // wallpaperPending must be set before setStream, so that the change broadcast this
                // triggers is recognised as ours and shows the success toast.
                try {
                    // Set up the wallpaper change receiver
                    wallpaperPending = true;
                    // Now set the wallpaper
                    InputStream stream = getResources().getAssets().open(path);
                    WallpaperManager wm = WallpaperManager.getInstance(this);
                    try {
                        wm.setStream(stream);
                    } finally {
                        stream.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    // Flag that we don't have a pending wallpaper change
                    wallpaperPending = false;
                    // Inform the user that the operation failed
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if( wallpaperSupported ) {
            String path = getPhotoPath(index);
            if( path != "" ) {
                // Export the photo so the media store can refer to it
                Uri exportedUri = exportPhoto(index, wallpaperSupported);
                // The absolute path of the exported file is the value looked up in the media
                // store's DATA column.
                File file = new File(exportedUri.getPath());
                String absolutePath = file.getAbsolutePath();
                Uri uri = null;

                // Look up (or create) the media store entry for the exported file
                ContentResolver cr = getContentResolver();
                String[] projection = { MediaStore.Images.Media._ID };
                String selection = MediaStore.Images.Media.DATA + "=? ";
                String[] selectionArgs = new String[] { absolutePath };

                // Matches the media store row whose DATA column equals the exported file's
                // absolute path. A row with _ID 42 gives EXTERNAL_CONTENT_URI followed by "/42".
                Cursor imgCursor = cr.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null );
                if( (imgCursor != null) && (imgCursor.moveToFirst()) ) {
                    int id = imgCursor.getInt(imgCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (file.exists()) {     // If the file exists but there's no media store entry,
                    // insert an entry to create one.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, absolutePath);
                    uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                if( imgCursor != null ) {
                    imgCursor.close();
                }

                // Open activity chooser
                if( uri != null ) {
                    // ACTION_ATTACH_DATA with an image URI offers the apps that can use the
                    // picture, for example as wallpaper. The read and write grants let the chosen
                    // app open the media store entry.
                    final Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAsIntent.setDataAndType(uri, "image/*");
                    setAsIntent.putExtra("mimeType", "image/*");
                    setAsIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    final Intent chooserIntent =
                        Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                    // Required because the chooser may be started from a context without its own
                    // task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    // Jump to activity chooser
                    try {
                        // Throws ActivityNotFoundException when no app handles the intent. In that
                        // case the user either sees help, or the wallpaper is set directly from
                        // the asset, as on the older-device path.
                        startActivity(chooserIntent);
                    }
                    catch ( ActivityNotFoundException e ) {
                        if( WallpaperSupport.hasFallbackActivity() ) {
                            WallpaperSupport.startFallbackActivity(this);
                        }
                        else {
                            // Fall back to setting the wallpaper directly from the asset
                            try {
                                if (path != "") {
                                    try {
                                        // Set up the wallpaper change receiver
                                        wallpaperPending = true;
                                        // Now set the wallpaper
                                        InputStream stream = getResources().getAssets().open(path);
                                        WallpaperManager wm = WallpaperManager.getInstance(this);
                                        try {
                                            wm.setStream(stream);
                                        } finally {
                                            stream.close();
                                        }
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e1) {
                                        // Flag that we don't have a pending wallpaper change
                                        wallpaperPending = false;
                                        // Inform the user that the operation failed
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e2) {
                                // Ignored
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Create an external media file from the specified asset.
     * Returns a URI to the new file,
     * or null if the attempt to create the file failed.
     */
    private Uri exportPhoto(int index, boolean wallpaperFile)
    {
        String path = getPhotoPath(index);
        File file = null;
        if( path != "" ) {
            Uri fileUri = Uri.parse(path);
            if (fileUri != null)
            {
                // Reuse original file name and extension, if possible
                String fileName = fileUri.getLastPathSegment();
                // The asset name must contain a dot; the extension keeps the dot, so "photo.png"
                // yields ".png".
                String filenameType = fileName.substring(fileName.lastIndexOf("."));

                // Wallpaper exports always use the base name "wallpaper" with the asset's
                // extension. Repeated exports therefore become wallpaper.png, wallpaper1.png and
                // so on.
                if( wallpaperFile ) {
                    if (fileName != null  && !"".equals(fileName)) {
                        filenameType = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        filenameType = ".jpg";
                    }
                } else if (fileName == null  || "".equals(fileName)) {
                    fileName = "image";
                    filenameType = ".jpg";
                }

                // Find where we can put the new file
                File directory;
                // API 8 and up uses the public Pictures directory. Older builds assemble the same
                // "Pictures" subfolder under external storage by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Hello Neighbor Wallpaper");
                } else {
                    directory =
                        new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Hello Neighbor Wallpaper");
                }
                // Creates the folder and any missing parents on the first export.
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                // Put the file name together
                // (filePath becomes a "file://" uri)
                String filePath = directory.getAbsolutePath();
                if( filePath != null )
                    filePath = buildUniqueFilePath(filePath, fileName, filenameType);

                Uri resultUri;
                if( filePath != null ) {
                    resultUri = Uri.parse(filePath);
                    if(resultUri != null)
                        file = new File(resultUri.getPath());
                } else {
                    resultUri = null;
                }

                // Now we have a file handle where we want to store the file,
                // so let's do it!
                if (file != null) {
                    try {
                        // AssetManager.openFd only works for assets stored uncompressed; for any
                        // other asset it throws IOException, which the catch below reports.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(path);
                        copyAssetToFile(afd, file);
                        // Asks the media scanner to index the new file so it gets a media store
                        // entry.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri));
                    }
                    catch(IOException ioex) {
                        ioex.printStackTrace();
                        file.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

                // The URI is returned whether or not the copy succeeded; a failed copy is removed
                // and reported above.
                return resultUri;
            }
        }

        return null;
    }


    /**
     * Finds a unique filename to use in the specified folder,
     * starting with baseNameString, followed by a number (1, 2, 3 etc) if needed,
     * and ending with extensionString.
     * Returns the result as a "file://" uri string.
     */
    private static String buildUniqueFilePath(String folderPath, String baseNameString, String extensionString) {
        String resultPath = folderPath;
        final String separator = File.separator;

        File proposedFile;

        // First attempt to use the original name
        String filename = baseNameString + extensionString;
        proposedFile = new File(resultPath, filename);

        // If that name's already in use, roll through numbers, adding
        // a number so we get something like "filename1.jpg"
        int i=0;
        // Tries the bare name first, then numbers from 1 upward until a free name is found. For
        // example, if "wallpaper.jpg" and "wallpaper1.jpg" already exist, the result ends in
        // "wallpaper2.jpg".
        while (proposedFile.exists()) {
            i++;
            filename = baseNameString + i + extensionString;
            proposedFile = new File(resultPath, filename);
        }

        resultPath = "file://" + resultPath + separator + filename;
        return resultPath;
    }


    /**
     * Copies an asset from the app onto the device.
     * The source is specified with an AssetFileDescriptor;
     * the destination is specified with an existing File reference.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try
        {
            byte[] buf = new byte[8192];
            is = new BufferedInputStream(afd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(dest));
            int bytesRead;

            // read() returns -1 at end of stream, and only bytesRead bytes are written. A
            // 20000-byte asset is copied as 8192 + 8192 + 3616 bytes.
            while ((bytesRead = is.read(buf)) != -1) {
                os.write(buf, 0, bytesRead);
            }
        }
        catch(IOException ioex) {
            ioex.printStackTrace();
            // The exception is rethrown after logging so exportPhoto's handler sees that the copy
            // failed.
            throw ioex;
        }
        finally {
            // Closing the buffered output stream flushes the last buffered bytes into the file.
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
            catch(IOException ioex) {
                ioex.printStackTrace();
                throw ioex;
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if( outState != null ) {
            outState.putBoolean("CaptionState", captionsShown);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if( savedInstanceState != null ) {
            // Runs after onCreate, so this value is the one in effect. A bundle without the key
            // means captions shown.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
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


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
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
    protected boolean isToolbarEnabled() {
        return true;
    }


    private ViewerSettings viewerSettings = null;

    //--- RECEIVER for wallpaper change notifications ---------------------------------------------
    private final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // Only report changes that we triggered ourselves
            if( wallpaperPending ) {
                // The wallpaper-changed broadcast arrives for any change. The flag limits the
                // toast to changes made here, and resetting it gives one toast per change.
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    //--- ADAPTER to provide the fragment to display ----------------------------------------------
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Keyed by page position. The references are weak, so this map never keeps a destroyed
         * fragment alive.
         */
        Map<Integer, WeakReference<Fragment>> photoFragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public final int getCount()
        {
            // The number of pages equals the number of photo file entries.
            return getResources().getStringArray(R.array.Gallery162488_photo_files).length;
        }

        @Override
        public final Fragment getItem(int index)
        {
            Resources r = getResources();
            if( r != null ) {
                String[] photoFiles = r.getStringArray(R.array.Gallery162488_photo_files);
                String[] photoTitles = r.getStringArray(R.array.Gallery162488_photo_titles);
                String[] photoCaptions = r.getStringArray(R.array.Gallery162488_photo_captions);
                if( (photoFiles != null) && (photoTitles != null) && (photoCaptions != null) ) {
                    // Titles and captions are indexed by the same position as the file list.
                    // getCount comes from the file list, so both other arrays need at least as
                    // many entries.
                    return PhotoViewerFragment.newInstance("Gallery162488" + "/" + "gallery_835652_660998_162488" + "/" + photoFiles[index], photoTitles[index], photoCaptions[index], captionsShown, viewerSettings);
                }
            }
            return null;
        }


        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = photoFragments.get(position);
            if( ref != null )
                ref.clear();
        }


        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            Object obj = super.instantiateItem(container, position);

            if( obj != null ) {
                // Keep a weak reference so that UI updates to these fragments can be made from the parent activity
                PhotoViewerFragment frag = (PhotoViewerFragment)obj;
                // The old reference is cleared before being replaced, so a stale fragment at this
                // position is no longer reachable through the map.
                WeakReference<Fragment> ref = photoFragments.get(position);
                if (ref != null)
                    ref.clear();
                photoFragments.put(position, new WeakReference<Fragment>(frag));
            }

            return obj;
        }
    }

}
