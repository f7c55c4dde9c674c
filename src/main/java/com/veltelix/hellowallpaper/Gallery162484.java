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
 * Hosts one or more {@link PhotoViewerFragment} instances and allows user to switch between them.
 */
public class Gallery162484 extends AndromoActivity implements ViewPager.OnPageChangeListener {

	/** Fragment pager adapter */
	PhotoPagerAdapter adapter;
	
	/** Index of the initial page displayed by the view pager */
	int initialPage = -1;
	
	/** UI component that hosts all PhotoViewerFragment instances */
	PhotoViewPager pager;
	
	/** Flag telling if pager index should be restored when resuming */
	private boolean restoreIndex = false;
	
	/** Helper used to check whether the parent activity is reachable */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/** True if wallpaper setting feature is enabled */
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();

	/** True if sharing features is enabled */
	private boolean shareEnabled = true;

	/** True if this activity can show captions */
	private boolean captionsAvailable = false;

	/** When set, we'll attempt to notify the user that the wallpaper was set successfully */
	private boolean wallpaperSetPending = false;

	/** True if captions are currently being show */
	private boolean captionsShown = captionsAvailable;
	
	/** Shared viewer settings passed to each fragment */
	private ViewerSettings viewerSettings = null;

	/** Request code used with wallpaper permission request */
	private int permissionRequestCode;

	/** Receiver that monitor changes in wallpaper */
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * @see AndromoActivity#getDetailOverridesResId()
	 */
	@Override
	protected int getDetailOverridesResId() {
		int styleResId = super.getDetailOverridesResId();
		if (styleResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			// Unpinned detail styles are swapped for their pinned counterparts; any other style is
			// returned unchanged.
			styleResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (styleResId == R.style.DetailOverrides_UnpinnedNoImage) {
			styleResId = R.style.DetailOverrides_PinnedNoImage;
		}
		return styleResId;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery162484_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		// Create or set the background activity view
		setContentView(R.layout.photo_main);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery162484_activity_title);
		
		if (savedInstanceState != null) {
			// Falls back to true when the key is absent from a saved bundle, whereas a fresh start
			// uses captionsAvailable.
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsShown = captionsAvailable;
		}
				
		// Get the shared viewer settings, which the adapter passes to each fragment
		viewerSettings = ViewerSettings.getInstance(this);
		
		// Register the receiver which lets us detect wallpaper changes
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // This registration is paired with the unregister in onDestroy. Unregistering a receiver
        // that was never registered throws IllegalArgumentException, so both calls must stay in
        // matching lifecycle methods.
        registerReceiver(wallpaperChangeReceiver, filter);

		// Create a new adapter based on the fragment manager
		adapter = new PhotoPagerAdapter(getSupportFragmentManager());

		pager = (PhotoViewPager) findViewById(R.id.pager);

		// Set pager page margin fom dp -> px
		int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		// 16 dp converted to pixels, truncated by the cast; at density 2.0 this is 32 px.
		pager.setPageMargin(pageMargin);
		
		// Set the adapter for pager and listen to page changes
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		
		// Set the page index to the given value if there's something supplied in the intent extras
		if (restoreIndex) {
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			int position = -1;
			if (extras != null) {
				position = extras.getInt("index_position", -1);
			}
			if (position != -1) {
				// Jumps without a scroll animation; a missing extra or -1 leaves the pager on its
				// first page.
				pager.setCurrentItem(position, false);
			}
		}
		
		// Load default app ad
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The same ad placement is loaded again in onDelayedAdLoad.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperChangeReceiver);
	}

	@Override
	public void onDelayedAdLoad() {
	    super.onDelayedAdLoad();

		// Load default app ad
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT);
	}

	/**
	 * Creates a generic share image intent for the given filename.
	 * @param position the position of the photo that will be shared.
	 * @return a share chooser dialog intent.
	 */
	private Intent createShareIntent(int position) {
		Intent intent = null;
		if (shareEnabled) {
			if (shareEnabled) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				String file = getPhotoPath(position);
				if (file != "") {
					// The stream URI is the same asset-relative path appended to this provider
					// authority.
					String rawString = "content://com.veltelix.hellowallpaper.provider.FileAssetProvider/" + file;
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(rawString));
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
	 * Returns the photo path of the specified photo.
	 * @param position the position of the photo.
	 * @return the path of the photo.
	 */
	private String getPhotoPath(int position) {
		String[] photoFiles = getResources().getStringArray(R.array.Gallery162484_photo_files);
		// An out-of-range position or an empty array entry yields "", which every caller treats as
		// "no photo".
		if (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position])) {
			// Builds an asset-relative path; entry "a.jpg" becomes
			// "Gallery162484/gallery_835652_660998_162484/a.jpg".
			return "Gallery162484" + File.separator + "gallery_835652_660998_162484" + File.separator + photoFiles[position];
		}
		return "";
	}
	
	/**
	 * @see ViewPager.OnPageChangeListener#onPageSelected(int)
	 */
	@Override
	public final void onPageSelected(int position) {
		pager.pendingPage = null;
		// Reapplies the current caption state, without animation, to the page now selected.
		setFragmentState(position, captionsShown, false);
	}
	
	/**
	 * Updates the PhotoViewerFragment to take given captions states into account.
	 * @param position the position of the fragment which is about to be shown or have been hidden
	 * @param areCaptionsShown if true, captions should be shown, hidden otherwise
	 * @param animate if true, the UI should animate the state change
	 */
	private void setFragmentState(int position, boolean areCaptionsShown, boolean animate) {
		// Out-of-range positions are ignored, so asking for the page after the last one is
		// harmless.
		if (position >= 0 && position < adapter.getCount()) {
			// Calls through the adapter override, which returns the existing fragment, creating it
			// if needed, and records it in the fragments map.
			PhotoViewerFragment viewerFragment = (PhotoViewerFragment)adapter.instantiateItem(pager, position);
			if (viewerFragment != null) {
				viewerFragment.setCaptionsVisible(areCaptionsShown, animate);
			}
		}
	}
	
	@Override
	public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
		// Update the captions state of the current and the next page without animation
		setFragmentState(position, captionsShown, false);
		// While scrolling, the next page is partly visible, so both pages get the current caption
		// state.
		setFragmentState(position + 1, captionsShown, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		
		if (menu != null) {
			if (!captionsAvailable) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		
		if (shareEnabled) {
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (shareItem != null) {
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
		case R.id.captions:
			// Toggle the shown captions state between true and false
			captionsShown = !captionsShown;
			int position = pager.getCurrentItem();
			
			// Show / hide captions for current and all other fragments
			setFragmentState(position, captionsShown, true);
			for (int i = 0; i < adapter.getCount(); i++) {
				Fragment fragment = null;
				WeakReference<Fragment> reference = adapter.fragments.get(i);
				if (reference != null) {
					fragment = reference.get();
				}
				PhotoViewerFragment viewerFragment = (PhotoViewerFragment) fragment;
				if (i != position && viewerFragment != null) {
					viewerFragment.setCaptionsVisible(captionsShown, false);
				}
			}
			return true;
		case R.id.share:
			// Create share image intent and start share chooser
			startActivity(createShareIntent(pager.getCurrentItem()));
			return true;
		case R.id.set_as_wallpaper:
			setAsWallpaper();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Checks permission for saving files, prompts user for access if needed.
	 * @see #applyWallpaper(int)
	 */
	private void setAsWallpaper() {
		// Define new request code
		permissionRequestCode = 2;
		
		// Check for WRITE_EXTERNAL_STORAGE permission
		int permissionStatusExtStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStatusExtStorage != PackageManager.PERMISSION_GRANTED) {
			// Check if we should show the user rationale for permission request
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rationale = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Only the positive button requests the permission; any other button just
						// closes the rationale dialog.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery162484.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode);
						}
					}
				};
				new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
			} else {
				// Permission has not been granted before, just request permission
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						2);
			}
			// Without the permission nothing is applied now. The wallpaper is set later from
			// onRequestPermissionsResult, and only if access is granted.
			return;
		}

		applyWallpaper(pager.getCurrentItem());
	}

	/**
	 * Checks permission results and triggers internal functionality.
	 * @param requestCode the request code supplied in the request call.
	 * @param permissions an array of requested permissions.
	 * @param grantResults permission request result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 2:
			// Check if permission was granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// This uses the page showing when the result arrives, which can differ from the
				// page showing when the request was made.
				applyWallpaper(pager.getCurrentItem());
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	/**
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			// The group id tells the items apart, since all use item id 0: group 1 is wallpaper
			// and group 3 is share.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}
	
	/**
	 * @see android.app.Activity#onContextItemSelected(MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = pager.getCurrentItem();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
		case 1:
			if (wallpaperEnabled) {
				setAsWallpaper();
			}
			return true;
		case 2:
			// Group 2 is consumed without any action.
			return true;
		case 3:
			if (shareEnabled) {
				Intent intent = createShareIntent(position);
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
    /** 
     * Sets the photo at the given position as wallpaper, either directly or through
     * the system's "set as" chooser.
     */
	private void applyWallpaper(int position) {
		if (!wallpaperEnabled) {
			return;
		}
		
        // Choose wallpaper attachment flow based on version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.canUseChooser()) {
        	String file = getPhotoPath(position);
    		if (file != "") {
    			try {
    				// The flag must be set before setStream, because the wallpaper-changed
    				// broadcast may arrive at any time afterwards. The receiver shows the success
    				// toast only while the flag is true, and then clears it.
    				wallpaperSetPending = true;
    	        	InputStream assetStream = getResources().getAssets().open(file);
    	        	WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
    	        	try {
    	        		wallpaperManager.setStream(assetStream);
    	        	} finally {
    	        		assetStream.close();
    	        	}
    				// wallpaperChangeReceiver shows a notification once the wallpaper has changed
    				getActivityTitleForAnalytics();
    			}
    			catch (IOException e) { 
    				// Clearing the flag on failure keeps a later, unrelated wallpaper change from
    				// showing a success toast.
    				wallpaperSetPending = false;
    				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();;
    			}
    		}
        	
        } else {
        	
    		if (!wallpaperEnabled) {
    			return;
    		}
    		String file = getPhotoPath(position);
    		if (file != "") {
    			// Save JPEG to picture gallery if needed 
    			Uri savedFile = savePhotoToGallery(position, wallpaperEnabled);
    			
    			// Get absolute file path
    			File photoFile = new File(new File(savedFile.getPath()).getAbsolutePath());
    			String wallpaperPath = photoFile.getAbsolutePath();
    			Uri imageUri = null;
    			
    			// Query the image provider for media entries matching the file path
    			ContentResolver cr = getContentResolver();
    			// The image row is matched by its absolute file path in the DATA column. A hit
    			// with _ID 42 gives the content URI of EXTERNAL_CONTENT_URI with "/42" appended.
    			Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI , new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] {wallpaperPath}, null);
    			if (cursor != null && cursor.moveToFirst()) {
    				// Found the media entry for the selected image
    				int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
    				imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
    			} else { 
    				// Image was not in the image provider at all
    				if (photoFile.exists()) {
    					// Image file exists, insert it
    					ContentValues values = new ContentValues();
    					values.put(MediaStore.Images.Media.DATA, wallpaperPath);
    					imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    				}
    			}
    			if (cursor != null) {
    				cursor.close();
    			}
    			
    			if (imageUri != null) {
    				// Ask the system to let the user set the image as wallpaper
    				Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
    				intent.setDataAndType(imageUri, "image/*");
    				intent.putExtra("mimeType", "image/*");
    				// The grant flags let the receiving app open the MediaStore URI without
    				// holding its own storage permission.
    				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        			Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
        			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			getActivityTitleForAnalytics();
    				// Attempt to start an activity that can handle the Intent
        			try {
        				startActivity(chooser);
        			} catch (ActivityNotFoundException e) {
        				// After a failed chooser launch, the support helper is tried first. Only
        				// when it is unavailable is the wallpaper set directly from the asset
        				// stream.
        				if (WallpaperSupport.hasFallbackActivity()) {
    	        			// Let the wallpaper support helper handle it
    	        			WallpaperSupport.startFallbackActivity(this);
			       		} else {
			       			try {
				        		String fileName = getPhotoPath(position);
				        		if (fileName != "") {
				        			try {
				        				wallpaperSetPending = true;
				        	        	InputStream assetStream = getResources().getAssets().open(fileName);
				        	        	WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
				        	        	try {
				        	        		wallpaperManager.setStream(assetStream);
				        	        	} finally {
				        	        		assetStream.close();
				        	        	}
				        				// wallpaperChangeReceiver shows a notification once the wallpaper has changed
				        				getActivityTitleForAnalytics();
				        			}
				        			catch (IOException ex) { 
				        				wallpaperSetPending = false;
				        				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();;
				        			}
				        		}
							} catch (NullPointerException ex) {
					            // Unable to set wallpaper
							}

			       		}
        			}
    			}
    		}
    	} 
	}

	/**
	 * Saves the given photo to external device storage, in Pictures 
	 * directory.
	 * @param position the position of the image that will be saved.
	 * @param forWallpaper if true, the photo is saved for wallpaper.
	 * @return the URI of the saved photo, or null if it could not be resolved
	 */
	private Uri savePhotoToGallery(int position, boolean forWallpaper) {
		Uri imageUri = null;

		String file = getPhotoPath(position);
		if (file != "") {
			Uri photoUri = Uri.parse(file);
			if (photoUri != null) {
				String fileFormat = ".jpg";
				String fileName = photoUri.getLastPathSegment();
				// The extension runs from the last "." of the asset name, so "beach.png" gives
				// ".png".
				fileFormat = fileName.substring(fileName.lastIndexOf("."));
				if (forWallpaper) {
					if (fileName == null || "".equals(fileName)) {
						fileName = "wallpaper";
						fileFormat = ".jpg";
					} else {
						fileFormat = fileName.substring(fileName.lastIndexOf("."));
						// Wallpaper copies always use the base name "wallpaper" and keep the
						// asset's extension, so repeated sets produce wallpaper.png,
						// wallpaper1.png, and so on.
						fileName = "wallpaper";
					}
				} else {
					if (fileName == null || "".equals(fileName)) {
						fileName = "image";
						fileFormat = ".jpg";
					}
				}
				
				// Create path of gallery images directory)
				File destinationDirectory;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					// Copies go into an app-named folder under the public Pictures directory.
					// Before Froyo that directory is built by hand under external storage.
					destinationDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Hello Neighbor Wallpaper");
				} else {
					destinationDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Hello Neighbor Wallpaper");
				}
				
				// Create directory if necessary
				if (!destinationDirectory.exists()) {
					destinationDirectory.mkdirs();
				}
				
				// Create path for this image
				String destinationPath = destinationDirectory.getAbsolutePath();
				if (destinationPath != null) {
					destinationPath = uniqueFilePath(destinationPath, fileName, fileFormat);
				}
				
				// Copy image from asset storage to external directory
				File destinationFile = null;
				if (destinationPath != null) {
					imageUri = Uri.parse(destinationPath);
					if (imageUri != null) {
						destinationFile = new File(imageUri.getPath());
					}
				}
				if (destinationFile != null) {
					try {
						// openFd only works for assets stored uncompressed in the package; a
						// compressed asset makes it throw, which lands in the catch below and
						// leaves the file uncopied.
						copyAsset(getResources().getAssets().openFd(file), destinationFile);
				        // The media scan runs asynchronously, so the MediaStore lookup in
				        // applyWallpaper can still miss this file; that lookup then falls back to
				        // inserting the row itself.
				        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
				    } catch (IOException e) {
				    	// On a failed copy the partial file is removed and the user told; the URI is
				    	// still returned, and the caller finds no file behind it.
				    	e.printStackTrace();
				    	destinationFile.delete();
				    	Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				    }
				}
			}
		}
		return imageUri;
	}
	
	/**
	 * Creates a unique file path for given file
	 * @param path the path of the file
	 * @param baseName the base name of the file
	 * @param format the format of the file
	 * @return the unique file path
	 */
	private static String uniqueFilePath(String path, String baseName, String format) {
		String filePath = baseName + format;
		File file = new File(path, filePath);
		for (int fileNumber = 1; file.exists(); fileNumber++) {
			filePath = baseName + fileNumber + format;
			file = new File(path, filePath);
		}
		return "file://" + path + File.separator + filePath;
	}
	
	/** 
	 * Copy an asset to an external file.
	 * @param descriptor is one of the assets.
	 * @param f is the target file.
	 * @throws IOException if the asset could not be copied
	 */	
	private static void copyAsset(AssetFileDescriptor descriptor, File f) throws IOException {
		InputStream input = null;
	    OutputStream output = null;
	    try {
	    	byte[] buffer = new byte[8192];
	    	// createInputStream reads only the asset's own span inside the package, not the whole
	    	// underlying file.
	    	input = new BufferedInputStream(descriptor.createInputStream());
	    	output = new BufferedOutputStream(new FileOutputStream(f));
	    	while (true) {
	    		int read = input.read(buffer);
	    		if (read == -1) {
	    			break;
	    		}
	    		output.write(buffer, 0, read);
	    	}
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	// The exception is rethrown after logging so the caller's catch still sees the
	    	// failure.
	    	throw e;
	    } finally {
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    if (savedInstanceState != null) {
	    	savedInstanceState.putBoolean("CaptionState", captionsShown);
	    }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The key and the default must match the ones read in onCreate.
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
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
	/**
	 * Pager adapter that hosts one PhotoViewerFragment per page.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		
		/** Maps fragments to page positions */
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

		/**
		 * Constructor that is called when this adapter is created.
		 */
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/**
		 * @see android.support.v4.view.PagerAdapter#getCount()
		 */
		@Override
		public final int getCount() {
			final Resources resources = getResources();
			// Page count comes from the photo file array alone. The title and caption arrays are
			// indexed by the same position in getItem, so they must be at least as long.
			return resources.getStringArray(R.array.Gallery162484_photo_files).length;
		}

		/**
		 * @see android.support.v4.app.FragmentStatePagerAdapter#getItem(int)
		 */	
		@Override
		public final Fragment getItem(int position) {
			final Resources resources = getResources();
			if (resources == null) return null;
				String[] photoFiles = resources.getStringArray(R.array.Gallery162484_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Gallery162484_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Gallery162484_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					// New pages take the caption state current at creation time; pages created
					// after a toggle therefore already match it.
					return PhotoViewerFragment.newInstance("Gallery162484" + File.separator + "gallery_835652_660998_162484" + File.separator + photoFiles[position], 
												 photoTitles[position], 
												 photoCaptions[position], 
												 captionsShown,
												 viewerSettings);
				}
			return null;
		}
		
		@Override
		public final void destroyItem(ViewGroup viewGroup, int position, Object item) {
			super.destroyItem(viewGroup, position, item);
			
	        // Clear fragment mapping, ensure that we clear the old WeakReference first
	        WeakReference<Fragment> old = fragments.get(position);
	        if (old != null) {
	        	old.clear();
	        }
		}
		
		/**
		 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
		 */
		@Override
		public final Object instantiateItem(ViewGroup viewGroup, int position) {
			Object value = super.instantiateItem(viewGroup, position);
			if (value != null) {
		        PhotoViewerFragment fragment = (PhotoViewerFragment)value;
				// Build fragment mapping, ensure that we clear the old WeakReference first
		        WeakReference<Fragment> old = fragments.get(position);
		        if (old != null) {
		        	old.clear();
		        }
		        fragments.put(position, new WeakReference<Fragment>(fragment));
			}
			return value;
		}
	}
	
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive (Context context, Intent intent) {
            // Any wallpaper change while no set is pending, including one made by another app, is
            // ignored here.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }
}
