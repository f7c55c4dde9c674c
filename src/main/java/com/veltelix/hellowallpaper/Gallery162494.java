/*
 * Shows a swipeable gallery of photos bundled as app assets, one PhotoViewerFragment per page,
 * built by the inner PhotoPagerAdapter from three parallel string arrays of files, titles and
 * captions. The activity keeps a single captionsVisible flag and pushes it into fragments as pages
 * scroll or are selected, or when the captions menu item toggles it; the flag survives recreation
 * under the "CaptionState" bundle key. Share and set-as-wallpaper come from both the options menu
 * and the context menu. Sharing wraps a content URI for the asset in a chooser. Setting the
 * wallpaper first needs storage write permission, then either streams the asset into
 * WallpaperManager or copies it to a public Pictures folder, finds or registers it in MediaStore
 * and offers it through an ACTION_ATTACH_DATA chooser. A receiver registered in onCreate and
 * unregistered in onDestroy reports success after a direct set.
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
import android.content.res.AssetManager;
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
 * The activity is its own page-change listener; onCreate registers it on the pager.
 */
public class Gallery162494 extends AndromoActivity
    implements ViewPager.OnPageChangeListener
{
  @Override
  public final void onPageScrollStateChanged(final int state) {}

  /**
   * Listens for ACTION_WALLPAPER_CHANGED but shows the success toast only while
   * wallpaperSetPending is true, which only the direct WallpaperManager branches set. Changes made
   * through the chooser or by other apps therefore stay silent, and clearing the flag gives one
   * toast per attempt.
   */
  private final class WallpaperChangedReceiver
      extends BroadcastReceiver
  {
    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
      if (wallpaperSetPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperSetPending = false;
      }
    }
  }

  /**
   * Shared helper used to decide whether the parent activity can be reached
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Asks the shared static checker, passing this activity and the "material" key.
   */
  @Override
  protected boolean isParentReachable() { return (parentChecker.isReachable(this,"material")); }

  @Override
  protected boolean isDetailActivity() { return (true); }

  @Override
  protected boolean isToolbarEnabled() {return (true); }

  @Override
  protected boolean getHandleCustomWindowColor() {return (false); }

  /**
   * Swaps the two unpinned detail styles returned by the superclass for their pinned counterparts.
   * For example, UnpinnedNoImage becomes PinnedNoImage, and any other style id passes through
   * unchanged.
   */
  @Override
  protected int getDetailOverridesResId()
  {
    int styleResId = super.getDetailOverridesResId();
    if (styleResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
    {
      styleResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
    }
    else if (styleResId == R.style.DetailOverrides_UnpinnedNoImage)
    {
      styleResId = R.style.DetailOverrides_PinnedNoImage;
    }
    return (styleResId);
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return (getResources().getStringArray(R.array.activity_000_classes));
  }

  @Override
  protected String getActivityTypeForAnalytics() {return "Photo";}

  @Override
  protected String getActivityTitleForAnalytics() {return (getString(R.string.Gallery162494_activity_title)); }

  @Override
  protected void setContentView()
   {setContentView(R.layout.photo_main);}

  int currentIndex = -1;
  /**
   * Both are assigned in onCreate, and the menu handlers, page callbacks and permission callback
   * read them, so none of those may run before onCreate.
   */
  PhotoViewPager viewPager;
  PhotoPagerAdapter pagerAdapter;

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Gallery162494_activity_title);
    // A saved bundle wins, and a bundle lacking the key gives true (captions shown). A fresh start
    // instead takes captionsEnabled, which is false as initialised.
    if (savedInstanceState != null) captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    else captionsVisible = captionsEnabled;
    viewerSettings = ViewerSettings.getInstance(this);
    // Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as the
    // activity.
    registerReceiver(wallpaperChangedReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
    // Create an adapter for the viewPager
    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    // The layout's pager must be a PhotoViewPager, since onPageSelected resets its pendingPage
    // field.
    viewPager = (PhotoViewPager) this.findViewById(R.id.pager);
    // Gives a 16 dp gap between pages converted to pixels, e.g. 32 px on a density-2.0 screen.
    viewPager.setPageMargin((int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics()));
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOnPageChangeListener(this);
    // useIntentIndex starts false, so the "index_position" extra is ignored unless that field
    // changes. When it is honoured, a missing extra (-1) leaves page 0 showing, and smoothScroll
    // false jumps without animation.
    if (useIntentIndex)
    {
      final Bundle extras = this.getIntent().getExtras();
      int index = -1;
      if (extras != null) index = extras.getInt("index_position", -1);
      if (index != -1) viewPager.setCurrentItem(index, false);
    }
    // The content ad is requested here and again from onDelayedAdLoad.
    LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentLayout, AdConfig.Placement.CONTENT);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    unregisterReceiver(wallpaperChangedReceiver);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentLayout, AdConfig.Placement.CONTENT);
  }

  /**
   * Fixed feature switches read by the menus and actions: the intent index is off, sharing is on
   * and the captions item is off. canSetWallpaper is computed once per instance from
   * DeviceCapabilities.
   */
  private boolean useIntentIndex = false;
  private boolean canSetWallpaper = !DeviceCapabilities.isWallpaperUnsupported();
  private boolean canShare = true;
  private boolean captionsEnabled = false;
  private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
  /**
   * Set true just before a direct setStream call, and cleared either on IOException or by the
   * receiver once it has shown the toast.
   */
  private boolean wallpaperSetPending = false;

  /**
   * Wraps an ACTION_SEND image/jpeg intent in a chooser. EXTRA_STREAM is the provider content URI
   * with the asset path appended, e.g. a file "a.jpg" yields
   * ".../Gallery162494/gallery_835652_660998_162494/a.jpg". Returns null when sharing is off or
   * the index has no asset path.
   */
  private Intent createShareIntent(int index)
  {
    Intent shareIntent = null;
    if (canShare)
    {
      shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("image/jpeg");
      String assetPath = getPhotoAssetPath(index);
      if (assetPath != "")
      {
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.veltelix.hellowallpaper.provider.FileAssetProvider/" + assetPath));
      }
      else
      {
        shareIntent = null;
      }
    }
    if (shareIntent != null)
    {
      shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
      return (shareIntent);
    }
    return (null);
  }

  /**
   * The caption state shared by every page. This initial value is overwritten in onCreate and
   * onRestoreInstanceState.
   */
  private boolean captionsVisible = captionsEnabled;
  /**
   * Assigned in onCreate and handed to every fragment that getItem creates.
   */
  private ViewerSettings viewerSettings = null;

  /**
   * Method to get the asset path of the photo at a given index
   *
   * @param index - index position of photo in list
   * @return the asset path of the photo, or an empty string
   */

  private String getPhotoAssetPath(int index)
  {
    String assetPath = "";
    String[] photos = this.getResources().getStringArray(R.array.Gallery162494_photo_files);
    // An out-of-range index and a blank array entry both yield the empty string, which callers
    // test to skip sharing or wallpaper work. For example, index 3 of a three-entry array gives
    // "".
    if ((index >= 0) && (index < photos.length) && !"".equals(photos[index])) assetPath = "Gallery162494/gallery_835652_660998_162494/" + photos[index];
    return (assetPath);
  }

  /**
   * instantiateItem returns the fragment the adapter already holds for that position, or creates
   * one through getItem, and the override records it in fragmentRefs. Indexes outside 0..count-1
   * are ignored, which makes it safe for onPageScrolled to pass index + 1 on the last page.
   */
  private void updateFragment(int index, boolean captionsVisible, boolean animate)
  {
    PhotoViewerFragment fragment;
    if (index >= 0 && index < this.pagerAdapter.getCount())
    {
      fragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.viewPager, index);
      if (fragment != null)
      {
        fragment.setCaptionsVisible(captionsVisible, animate);
      }
    }
  }

  @Override
  public final void onPageScrolled(final int index, final float positionOffset, final int positionOffsetPixels)
  {
    // During a drag the page at index and the one to its right can both be on screen, so both get
    // the current caption state without animation.
    updateFragment(index, captionsVisible, false);
    updateFragment(index + 1, captionsVisible, false);
  }

  @Override
  public final void onPageSelected(final int index)
  {
    viewPager.pendingPage = null;
    updateFragment(index, captionsVisible, false);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    MenuItem menuItem;
    if (menu != null)
    {
      // Inflated items are removed, not hidden, when their feature switch is off.
      if (!captionsEnabled) menu.removeItem(R.id.captions);
      if (!canSetWallpaper) menu.removeItem(R.id.set_as_wallpaper);
    }
    // Share is added in code instead of inflated, and forced into the toolbar as an always-shown
    // action with the filled icon.
    if (canShare)
    {
      // Force show as action bar item
      menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
      if (menuItem != null)
      {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);  // use filled icon
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    // Handle item selection
    switch (item.getItemId())
    {
      case R.id.captions:
        // Flips the shared flag. The current page animates, and every other live fragment in
        // fragmentRefs switches without animation. Pages created later pick up the flag in
        // getItem.
        captionsVisible = !captionsVisible;
        int photoIndex = viewPager.getCurrentItem();
        updateFragment(photoIndex, captionsVisible, true);
        // Show or hide captions for all of the other photos
        for (int n = 0; n < pagerAdapter.getCount(); n++)
        {
          PhotoViewerFragment fragment = null;
          // Positions never instantiated have no entry, and cleared or collected references give
          // null; both cases are skipped.
          WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(n);
          if (ref != null)
          {
            fragment = (PhotoViewerFragment) ref.get();
          }
          if ((n != photoIndex) && (fragment != null))
          {
            fragment.setCaptionsVisible(captionsVisible, false);
          }
        }
        return (true);
      case R.id.set_as_wallpaper:
        setAsWallpaper();
        return (true);
      case R.id.share:
        // The options-menu share passes the chooser straight to startActivity.
        startActivity(createShareIntent(this.viewPager.getCurrentItem()));
        return (true);
      default:
    }
    return (super.onOptionsItemSelected(item));
  }

  /**
   * Holds 2, set in setAsWallpaper. onRequestPermissionsResult matches the literal 2, so the two
   * values must change together.
   */
  private int storagePermissionRequestCode;

  /**
   * Without WRITE_EXTERNAL_STORAGE it only requests the permission, after an explanation dialog
   * when the platform advises one, and returns; on grant, onRequestPermissionsResult sets the
   * wallpaper. With the permission already held it sets the current page at once.
   */
  private void setAsWallpaper()
  {
    storagePermissionRequestCode = 2;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Only OK leads to the request; Cancel just dismisses, and no wallpaper is set.
            if (which == android.content.DialogInterface.BUTTON_POSITIVE)
            {
              ActivityCompat.requestPermissions(Gallery162494.this,
                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
            }
          }
        };
        // Show an explanation
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .create().show();
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            2);
      }
      return;
    }
    setWallpaperAt(this.viewPager.getCurrentItem());
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      // A denial or an empty result does nothing. On grant, the page used is whichever is current
      // when the result arrives.
      case 2:
        {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
            // Permission Granted
            setWallpaperAt(this.viewPager.getCurrentItem());
          }
        }
        break;
      default:
      // Other request codes go to the base class.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    // Context items are told apart by group id, not item id: group 1 is wallpaper and group 3 is
    // share, matching the switch in onContextItemSelected.
    if (canSetWallpaper) menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    if (canShare) menu.add(3, 0, 0, R.string.photo_context_menu_share);
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item)
  {
    final int photoIndex = viewPager.getCurrentItem();
    if (photoIndex != -1)
    {
      Intent shareIntent;
      switch (item.getGroupId())
      {
        case 1:
          if (canSetWallpaper) setAsWallpaper();
          return (true);
        // Group 2 is consumed without action; onCreateContextMenu adds no item to it.
        case 2:
          return (true);
        case 3:
          if (canShare)
          {
            shareIntent = createShareIntent(photoIndex);
            if (shareIntent != null) startActivity(shareIntent);
          }
          return (true);
        default:
          break;
      }
    }
    return (super.onContextItemSelected(item));
  }

  /**
   * Does nothing when canSetWallpaper is false or the index has no asset path.
   */
  private void setWallpaperAt(int photoIndex)
  {
    if (canSetWallpaper)
    {
      // The direct WallpaperManager route is taken only below GINGERBREAD, and only when
      // WallpaperSupport.canUseChooser() is false. Every other case goes through an
      // ACTION_ATTACH_DATA chooser.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.canUseChooser())
      {
            // Using WallpaperManager.
        String assetPath = getPhotoAssetPath(photoIndex);
        if (assetPath != "")
        {
          InputStream wallpaperStream;
          try
          {
            // The flag is raised before the write so the ACTION_WALLPAPER_CHANGED broadcast finds
            // it set. The inner finally closes the asset stream even when setStream throws.
            wallpaperSetPending = true;
            final AssetManager assets = this.getResources().getAssets();
            wallpaperStream = assets.open(assetPath);
            try
            {
              WallpaperManager.getInstance(this).setStream(wallpaperStream);
            }
            finally
            {
              wallpaperStream.close();
            }
            getActivityTitleForAnalytics();
          }
          catch (final IOException ex)
          {
            wallpaperSetPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      }
      else
      {
        if (canSetWallpaper)
        {
          String assetPath = getPhotoAssetPath(photoIndex);
          if (assetPath != "")
          {
            Uri wallpaperUri = prepareImageUri(photoIndex, canSetWallpaper);
            File wallpaperFile = new File(wallpaperUri.getPath());
            Uri imageUri;
            String absWallpaperPath = wallpaperFile.getAbsolutePath();
            // Looks for an existing MediaStore row with exactly this path, e.g. one created by the
            // scan broadcast in prepareImageUri, so that row is reused instead of inserted again.
            Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[] {absWallpaperPath}, null);
            if (cur != null && cur.moveToFirst())
            {
              int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
              imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            }
            else if (wallpaperFile.exists())
            {
              // If the file exists but is not indexed yet, a row is inserted by path so the
              // chooser still gets a content URI. A missing file, as after a failed copy, leaves
              // imageUri null, and nothing is launched.
              ContentValues values = new ContentValues();
              values.put(MediaStore.Images.Media.DATA, absWallpaperPath);
              imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            else
            {
              imageUri = null;
            }
            if (cur != null)
            {
              cur.close();
            }

            if (imageUri != null)
            {
              Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
              wallpaperIntent.setDataAndType(imageUri, "image/*");
              wallpaperIntent.putExtra("mimeType", "image/*");
              // The grants let whichever app handles the chooser open the MediaStore URI.
              wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
              Intent wallpaperChooser = Intent.createChooser(wallpaperIntent, this.getString(R.string.set_as_chooser_title));
              wallpaperChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              getActivityTitleForAnalytics();
              try
              {
                startActivity(wallpaperChooser);
              }
              catch (final ActivityNotFoundException ex)
              {
                // When no activity can take the chooser, a WallpaperSupport fallback activity is
                // tried first. Without one, the asset is streamed straight into WallpaperManager
                // with the same flag and error handling as the direct branch.
                if (WallpaperSupport.hasFallbackActivity())
                  WallpaperSupport.startFallbackActivity(this);
                else
                  // Fall back to setting the wallpaper directly through WallpaperManager.
                  try
                  {
                    if (assetPath != "")
                    {
                      try
                      {
                        wallpaperSetPending = true;
                        final AssetManager assets = this.getResources().getAssets();
                        InputStream wallpaperStream = assets.open(assetPath);
                        try
                        {
                          WallpaperManager.getInstance(this).setStream(wallpaperStream);
                        }
                        finally
                        {
                          wallpaperStream.close();
                        }
                        getActivityTitleForAnalytics();
                      }
                      catch (final IOException ioEx)
                      {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                      }
                    }
                  } catch (NullPointerException e)
                  {
                  }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Copies the image of a photo at a given index to the external storage Pictures/[MyApp] directory and returns the URI of the target file
   *
   * @param photoIndex    the index of the photo
   * @param initForWallPaperUse whether the image is being prepared to be set as wallpaper on the device
   * @return the URI of the file in external storage, or null if the photo has no asset path
   */

  private Uri prepareImageUri(int photoIndex, boolean initForWallPaperUse)
  {
    String assetPath = getPhotoAssetPath(photoIndex);
    Uri srcImageUri = null, imageLocationUri = null;
    if (assetPath != "") srcImageUri = Uri.parse(assetPath);
    if (srcImageUri != null)
    {
      String fileName = srcImageUri.getLastPathSegment();
      // The extension keeps its leading dot, e.g. "a.jpg" gives ".jpg".
      String fileType = fileName.substring(fileName.lastIndexOf("."));
      if (initForWallPaperUse)
      {
        if ((fileName != null) && !"".equals(fileName))
        {
          fileType = fileName.substring(fileName.lastIndexOf("."));
          // For wallpaper use the base name becomes "wallpaper" while the original extension is
          // kept, so "a.png" is saved as wallpaper.png, or wallpaper1.png and so on if earlier
          // copies exist.
          fileName = "wallpaper";
        }
        else
        {
          fileName = "wallpaper";
          fileType = ".jpg";
        }
      }
      else if ((fileName == null) || "".equals(fileName))
      {
        fileName = "image";
        fileType = ".jpg";
      }

      File extPicsDir;
      // FROYO and later use the public Pictures directory API. Older versions build the same
      // Pictures subfolder path under the external storage root by hand.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
      {
        extPicsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Hello Neighbor Wallpaper");
      }
      else
      {
        extPicsDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Hello Neighbor Wallpaper");
      }

      if (!extPicsDir.exists())
      {
        // Creates the folder and any missing parents on first use.
        extPicsDir.mkdirs();
      }
      String uniqueFileName = extPicsDir.getAbsolutePath();
      if (uniqueFileName != null)
      {
        uniqueFileName = uniqueFileUrl(uniqueFileName, fileName, fileType);
      }
      if (uniqueFileName != null)
      {
        imageLocationUri = Uri.parse(uniqueFileName);
      }
      File imageLocationFile = null;
      if (imageLocationUri != null)
      {
        imageLocationFile = new File(imageLocationUri.getPath());
      }
      if (imageLocationFile != null)
      {
        try
        {
          AssetManager assetManager = this.getResources().getAssets();
          AssetFileDescriptor afd = assetManager.openFd(assetPath);
          copyAssetToFile(afd, imageLocationFile);  // Copy the image the external storage Pictures \ [AppName] directory
          // Asks the media scanner to index the new file so it can show up in MediaStore and
          // gallery apps.
          Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
          mediaScanIntent.setData(imageLocationUri);
          this.sendBroadcast(mediaScanIntent);
        }
        catch (IOException e)
        {
          // A failed copy is removed and reported, and the URI is still returned. setWallpaperAt
          // then relies on the MediaStore lookup and the file's existence.
          e.printStackTrace();
          imageLocationFile.delete();
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
      }
    }
    return (imageLocationUri);
  }

  /**
   * Static method to generate a unique multi-incremented file name used to disambiguate file names containing identical pictures
   *
   * @param directoryPath  the path to the directory being written to
   * @param fileName       the file name being used
   * @param fileExtension  the file type suffix (e.g. ".jpg")
   * @return the unique multi-incremented file URL with path component and scheme
   */

  private static String uniqueFileUrl(String directoryPath, String fileName, String fileExtension)
  {
    String uniqueFileName = fileName + fileExtension;
    File file = new File(directoryPath, uniqueFileName);
    int sequenceNum = 0;
    while (file.exists())
    {
      sequenceNum++;
      uniqueFileName = fileName + sequenceNum + fileExtension;
      file = new File(directoryPath, uniqueFileName);
    }
    return ("file://" + directoryPath + File.separator + uniqueFileName);
  }

  /**
   * Static method to copy an asset to a file on external storage
   *
   * @param fd      a file descriptor for the asset being copied
   * @param dstFile the destination file to which the asset is copied
   * @throws java.io.IOException if an IO error occurs accessing the file
   */
  private static void copyAssetToFile(AssetFileDescriptor fd, File dstFile) throws IOException
  {
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try
    {
      // Copies in 8 KiB chunks until read returns -1, writing only the count read each time so the
      // last partial chunk is not padded.
      byte[] buffer = new byte[8192];
      inputStream = new BufferedInputStream(fd.createInputStream());
      outputStream = new BufferedOutputStream(new FileOutputStream(dstFile));
      int result;
      while ((result = inputStream.read(buffer)) != -1)
      {
        outputStream.write(buffer, 0, result);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      // Printed and rethrown, so prepareImageUri's catch can delete the partial file and show the
      // failure toast.
      throw (e);
    } finally
    {
      try
      {
        if (inputStream != null)
          inputStream.close();
        // Closing the buffered output flushes its remaining bytes, so a failure there is rethrown
        // as a failed copy too.
        if (outputStream != null)
          outputStream.close();
      } catch (IOException e)
      {
        e.printStackTrace();
        throw (e);
      }
    }
  }


  @Override
  public void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Stored under the key that onCreate and onRestoreInstanceState read back.
    if (outState != null) outState.putBoolean("CaptionState", captionsVisible);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Read before calling super, so the flag already holds the saved value while the base class
      // restores its state.
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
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

  @Override protected void onPause()
  {
    super.onPause();
  }

  @Override protected void onResume()
  {
    super.onResume();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }



  /**
   * The pager adapter, which manages the fragment
   */
  public final class PhotoPagerAdapter
      extends FragmentStatePagerAdapter
  {

    /**
     * Constructor
     *
     * @param fragmentManager the fragment manager with which to manage fragments
     */
    public PhotoPagerAdapter(final FragmentManager fragmentManager)
    {
      super(fragmentManager);
    }

    @Override
    public final int getCount()
    {
      // Re-reads the photo file array on each call, so the page count always equals its length.
      // getItem indexes the title and caption arrays by the same position, so those arrays need at
      // least as many entries.
      return (Gallery162494.this.getResources().getStringArray(R.array.Gallery162494_photo_files).length);
    }

    @Override
    public final Fragment getItem(final int index)
    {
      Fragment item = null;
      Resources res = Gallery162494.this.getResources();
      if (res != null)
      {
        String[] photoFiles = res.getStringArray(R.array.Gallery162494_photo_files);
        String[] photoTitles = res.getStringArray(R.array.Gallery162494_photo_titles);
        String[] photoCaptions = res.getStringArray(R.array.Gallery162494_photo_captions);
        if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null))
        {
          // Builds the asset path with the same folder prefix as getPhotoAssetPath. It also passes
          // the caption state at creation time, so new pages match the current toggle.
          item = PhotoViewerFragment.newInstance("Gallery162494" + "/" + "gallery_835652_660998_162494" + "/" + photoFiles[index],
              photoTitles[index], photoCaptions[index], captionsVisible, viewerSettings);
        }
      }
      return item;
    }

    @Override
    public final void destroyItem(final ViewGroup container, final int position, final Object object)
    {
      super.destroyItem(container, position, object);

      // Clears the weak reference after super has removed the fragment, so the captions loop no
      // longer reaches a destroyed page. The map key stays, holding a cleared reference.
      WeakReference<Fragment> ref = fragmentRefs.get(position);
      if (ref != null)
      {
        ref.clear();
      }
    }

    @Override
    public final Object instantiateItem(final ViewGroup container, final int position)
    {
      // Any earlier reference for this position is cleared and replaced. fragmentRefs thus holds
      // at most one reference per position, pointing at the latest fragment.
      Object obj = super.instantiateItem(container, position);
      if (obj != null)
      {
        PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
        WeakReference<Fragment> ref = fragmentRefs.get(position);
        if (ref != null)
        {
          ref.clear();
        }
        fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
      }
      return obj;
    }

    /**
     * Keyed by page position. Weak references let fragments be collected even while listed here;
     * the captions toggle is the only reader.
     */
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
  }
}
