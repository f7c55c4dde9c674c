/*
 * Shows a swipeable pager of photos bundled as app assets. The files, titles and captions come
 * from three parallel string-array resources that share the same index. From the menus the user
 * can toggle captions, share the current photo through a content URI, or set it as wallpaper. The
 * pager adapter builds one viewer fragment per position and keeps weak references to them, so a
 * caption toggle can reach pages that already exist. Setting a wallpaper needs write-storage
 * permission. The asset is then either streamed straight into WallpaperManager, or copied to the
 * public Pictures folder, registered with the media store and offered through a "set as" chooser.
 * A receiver registered in onCreate and unregistered in onDestroy shows a success toast only after
 * a direct set.
 */
package com.veltelix.hellowallpaper;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

@SuppressWarnings("MismatchedReadAndWriteOfArray")
public class Gallery162481 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Created in onCreate before the pager gets its listener, so the page callbacks and menu
	 * handlers that read it always find it set.
	 */
	PhotoPagerAdapter pagerAdapter;
	int pendingIndex = -1;
	/**
	 * Request code for the storage permission. It is set to 2 before the rationale dialog can use
	 * it, and onRequestPermissionsResult matches it as case 2.
	 */
	private int storagePermissionRequest;
	@SuppressWarnings("FieldNameConvention")
	PhotoViewPager viewPager;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable passes
	 * it the "material" key.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker ();
	/**
	 * When true, onCreate opens the pager at the "index_position" extra of the launching intent;
	 * as initialised, that extra is not read.
	 */
	private boolean useIntentIndex = false;
	/**
	 * Evaluated once when the activity is constructed. It gates the options-menu item, the
	 * context-menu entry and both branches of applyWallpaper.
	 */
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
	private boolean shareEnabled = true;
	private boolean captionsAvailable = false;
	/**
	 * Starts out equal to captionsAvailable. onCreate then overwrites it from saved state, where
	 * it defaults to true if the key is absent.
	 */
	private boolean captionsVisible = captionsAvailable;
	/**
	 * Null until onCreate. The adapter is only attached after it is set, so every fragment from
	 * getItem receives the loaded settings.
	 */
	private ViewerSettings viewerSettings = null;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * True only while a direct WallpaperManager set is in progress. WallpaperSetReceiver consumes
	 * it to show one success toast, and an IOException clears it.
	 */
	private boolean wallpaperSetPending = false;

	/**
	 * FragmentStatePagerAdapter creates and destroys fragments as pages scroll. This subclass also
	 * records which fragment currently backs each position.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Keyed by page position. Destroyed pages have their reference cleared but the entry is
		 * kept, so a lookup can return a reference whose get() is null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

		public PhotoPagerAdapter(final FragmentManager fm) {
			super(fm);
		}

		/**
		 * Reads the files array on each call, so the page count equals its length. The titles and
		 * captions arrays must be at least as long for getItem to index them.
		 */
		public final int getCount() {
			final Resources rsrc = getResources();
			final String[] photoFiles = rsrc.getStringArray(R.array.Gallery162481_photo_files);
			return photoFiles.length;
		}

		/**
		 * Prefixes the gallery's asset folder to the file name, so a file entry "a.jpg" becomes
		 * "Gallery162481/gallery_835652_660998_162481/a.jpg". It returns null when resources or
		 * any of the three arrays are unavailable.
		 */
		public final Fragment getItem(final int position) {
			final Resources rsrc = getResources();
			if (rsrc != null) {
				final String[] photoFiles = rsrc.getStringArray(R.array.Gallery162481_photo_files);
				final String[] photoTitles = rsrc.getStringArray(R.array.Gallery162481_photo_titles);
				final String[] photoCaptions = rsrc.getStringArray(R.array.Gallery162481_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					final String path = "Gallery162481/gallery_835652_660998_162481/" + photoFiles[position];
					final String title = photoTitles[position];
					final String caption = photoCaptions[position];
					return PhotoViewerFragment.newInstance(path, title, caption, captionsVisible, viewerSettings);
				}
			}
			return null;
		}

		/**
		 * After the superclass removes the fragment, the stored reference for that position is
		 * cleared so the caption loop in onOptionsItemSelected skips the page.
		 */
		public final void destroyItem(final ViewGroup container, final int position, final Object object) {
			super.destroyItem(container, position, object);
			final WeakReference<Fragment> fRef = this.fragmentRefs.get(position);
			if (fRef != null) {
				fRef.clear();
			}
		}

		/**
		 * The superclass returns the fragment already held for this position or builds one through
		 * getItem. The cast assumes every page is a PhotoViewerFragment, and any older reference
		 * for the position is cleared before the new one is stored.
		 */
		public final Object instantiateItem(final ViewGroup container, final int position) {
			final Object obj = super.instantiateItem(container, position);
			if (obj != null) {
				final PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
				final WeakReference<Fragment> fRef = this.fragmentRefs.get(position);
				if (fRef != null) {
					fRef.clear();
				}
				this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return obj;
		}
	}

	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	protected boolean isDetailActivity() { return true; }

	@Override
	protected int getDetailOverridesResId() {
		int resId = super.getDetailOverridesResId();
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			resId = R.style.DetailOverrides_PinnedNoImage;
		}
		return resId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery162481_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery162481_activity_title);

		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsVisible = captionsAvailable;
		}

		viewerSettings = ViewerSettings.getInstance(this);

		final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, wallpaperFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		viewPager = (PhotoViewPager)findViewById(R.id.pager);

		// Converts a 16dp page gap to pixels for the current density; at density 2.0 this gives
		// 32, and the cast drops any fraction.
		viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		if (useIntentIndex) {
			int position = -1;
			final Bundle b = getIntent().getExtras();
			if (b != null) {
				position = b.getInt("index_position", -1);
			}
			// -1 is the default from getInt, meaning the extra was absent, so the pager stays on
			// its first page.
			if (position != -1) {
				viewPager.setCurrentItem(position, false);
			}
		}

		// The same content-area ad load is repeated in onDelayedAdLoad when the base class defers
		// ads.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onCreate so the receiver does not outlive the
		// activity.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	/**
	 * Wraps an ACTION_SEND for a JPEG in a chooser. The stream URI is the provider authority
	 * followed by the asset path, for example ".../FileAssetProvider/Gallery162481/.../a.jpg". It
	 * returns null when sharing is off or the position has no photo.
	 */
	private Intent createShareIntent(int position) {
		if (shareEnabled) {
			Intent shareIntent = null;
			if (shareEnabled) {
				shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				final String path = getPhotoPath(position);
				if (path != "") {
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.veltelix.hellowallpaper.provider.FileAssetProvider/" + path));
				} else {
					shareIntent = null;
				}
			}
			if (shareIntent != null) {
				final String title = getString(R.string.share_using);
				return Intent.createChooser(shareIntent, title);
			}
		}
		return null;
	}

	/**
	 * Returns "" for a position outside the files array or a blank entry; every caller treats ""
	 * as "no photo here".
	 */
	private String getPhotoPath(final int position) {
		String photoPath = "";
		final Resources rsrc = getResources();
		final String[] photoFiles = rsrc.getStringArray(R.array.Gallery162481_photo_files);
		if (position >= 0 && position < photoFiles.length) {
			if (!"".equals(photoFiles[position])) {
				photoPath = "Gallery162481/gallery_835652_660998_162481/" + photoFiles[position];
			}
		}
		return photoPath;
	}

	/**
	 * Positions outside 0..count-1 are ignored. instantiateItem either returns the fragment the
	 * manager already holds or creates it, so this works even for pages not yet laid out.
	 */
	private void setFragmentCaptions(final int index, final boolean visible, final boolean animate) {
		if (index >= 0 && index < pagerAdapter.getCount()) {
			final PhotoViewerFragment f = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, index);
			if (f != null) {
				f.setCaptionsVisible(visible, animate);
			}
		}
	}

	@Override
	public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		// During a swipe both the current page and the next one can be on screen, so both are
		// synced. At the last page, position + 1 falls outside the range and is dropped by the
		// bounds check.
		setFragmentCaptions(position, captionsVisible, false);
		setFragmentCaptions(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(final int position) {
		viewPager.pendingPage = null;
		// Applies the caption state without animation once a page settles, covering pages reached
		// without any scroll callback.
		setFragmentCaptions(position, captionsVisible, false);
	}

	@Override
	public final void onPageScrollStateChanged(final int state) {}

	/**
	 * Caption and wallpaper items are removed from the inflated menu when unsupported. Share is
	 * added in code with an icon and kept in the action bar.
	 */
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		// Setup the menu items for the current options.
		if (menu != null) {
			if (!captionsAvailable) { menu.removeItem(R.id.captions); }
			if (!wallpaperEnabled) { menu.removeItem(R.id.set_as_wallpaper); }
		}

		if (shareEnabled) {
			final MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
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

	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions:
				// Flips the shared flag first, so every fragment created afterwards by getItem
				// picks up the new state.
				captionsVisible = !captionsVisible;
				final int pos = viewPager.getCurrentItem();
				// Only the visible page animates. Every other live fragment found through a
				// non-cleared weak reference is updated instantly, and positions without a
				// fragment are skipped.
				setFragmentCaptions(pos, captionsVisible, true);
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					PhotoViewerFragment f = null;
					final WeakReference<Fragment> fRef = pagerAdapter.fragmentRefs.get(i);
					if (fRef != null) {
						f = (PhotoViewerFragment) fRef.get();
					}
					if (i != pos && f != null) {
						f.setCaptionsVisible(captionsVisible, false);
					}
				}
				return true;
			case R.id.set_as_wallpaper:
				setAsWallpaper();
				return true;
			case R.id.share:
				startActivity(createShareIntent(viewPager.getCurrentItem()));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * If the permission is already granted, the wallpaper is applied at once. Otherwise a
	 * rationale dialog is shown when the platform asks for one, and its OK button requests the
	 * permission; Cancel does nothing. If no rationale is needed, the permission is requested
	 * directly. Either request is answered in onRequestPermissionsResult.
	 */
	private void setAsWallpaper() {
		storagePermissionRequest = 2;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			applyWallpaper(viewPager.getCurrentItem());
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String dlgString = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery162481.this,
										new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										storagePermissionRequest);
								break;
						}
					}
				};
				new android.support.v7.app.AlertDialog.Builder(this).setMessage(dlgString).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
			} else {
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			// Applies the wallpaper for the page showing when the answer arrives, which may differ
			// from the page shown when it was requested. An empty or denied result does nothing.
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted; set the wallpaper.
					applyWallpaper(viewPager.getCurrentItem());
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Both entries use item id 0, so onContextItemSelected tells them apart by group: 1 for
	 * wallpaper, 3 for share.
	 */
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	/**
	 * Group 2 is consumed with no action. Any other group, or a pager position of -1, falls
	 * through to the superclass.
	 */
	public boolean onContextItemSelected(final MenuItem item) {
		final int pos = viewPager.getCurrentItem();
		if (pos != -1) {
			Intent intent;
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperEnabled) {
						setAsWallpaper();
					}
					return true;
				case 2:
					return true;
				case 3:
					if (shareEnabled) {
						intent = createShareIntent(pos);
						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Before Gingerbread, on devices without chooser support, the asset is streamed directly into
	 * WallpaperManager. Otherwise it is copied to public storage and found or inserted in
	 * MediaStore by its absolute path. The resulting media URI goes to an ACTION_ATTACH_DATA
	 * chooser.
	 */
	private void applyWallpaper(final int pos) {
		if (wallpaperEnabled) {
			final boolean isAtLeastGB = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);
			final Uri photoUri;
			final String path = getPhotoPath(pos);
			if (!isAtLeastGB && !WallpaperSupport.canUseChooser()) {
				// Older devices set the wallpaper directly from the asset.
				if (path != "") {
					try {
						// Set before setStream so the WALLPAPER_CHANGED broadcast it triggers
						// finds the flag and shows the success toast.
						wallpaperSetPending = true;
						final InputStream imgStream = getResources().getAssets().open(path);
						final WallpaperManager wpm = WallpaperManager.getInstance(this);
						try {
							wpm.setStream(imgStream);
						} finally {
							// Closing in finally releases the asset stream whether setStream
							// succeeds or throws.
							imgStream.close();
						}
						getActivityTitleForAnalytics();
					} catch (final IOException e) {
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				if (wallpaperEnabled) {
					if (path != "") {
						photoUri = getPhotoUri(pos, wallpaperEnabled);
						final File imgFile = new File(photoUri.getPath());

						final String absolutePath = imgFile.getAbsolutePath();

						Uri mediaUri = null;

						final ContentResolver cr = getContentResolver();
						final String[] projection = { MediaStore.Images.Media._ID };
						// Matches the row whose DATA column equals the copy's absolute path, so a
						// copy that is already indexed reuses its row id.
						final String selection = MediaStore.Images.Media.DATA + "=? ";
						final String[] selectionArgs = { absolutePath };
						final Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
						if (cursor != null && cursor.moveToFirst()) {
							final int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
							mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
						} else {
							// When the scan has not indexed the copy yet but the file exists, a
							// row holding only its path is inserted to get a content URI.
							if (imgFile.exists()) {
								final ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.DATA, absolutePath);
								mediaUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
						}
						// Closed on both lookup paths, including when moveToFirst found no row.
						if (cursor != null) {
							cursor.close();
						}
						if (mediaUri != null) {
							final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(mediaUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							// Grants the chosen app access to the media URI; without these flags
							// the receiving app may be unable to open the image.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							final String title = getString(R.string.set_as_chooser_title);
							final Intent chooser = Intent.createChooser(intent, title);
							// NEW_TASK lets the chooser run in its own task instead of on top of
							// this activity's stack.
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								startActivity(chooser);
							} catch (final android.content.ActivityNotFoundException anfe) {
								// If no activity can handle the chooser, a fallback activity is
								// tried first, then the direct WallpaperManager stream used on
								// older devices.
								if (WallpaperSupport.hasFallbackActivity()) {
									WallpaperSupport.startFallbackActivity(this);
								} else {
									try {
										if (path != "") {
											try {
												wallpaperSetPending = true;
												final InputStream imgStream = getResources().getAssets().open(path);
												final WallpaperManager wpm = WallpaperManager.getInstance(this);
												try {
													wpm.setStream(imgStream);
												} finally {
													imgStream.close();
												}
												getActivityTitleForAnalytics();
											} catch (final IOException e) {
												wallpaperSetPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (final NullPointerException e) {
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private Uri getPhotoUri(final int pos, final boolean forWallpaper) {
		final String path = getPhotoPath(pos);
		final Uri uri = path != "" ? Uri.parse(path) : null;
		Uri toUri;
		if (uri != null) {
			String filename = uri.getLastPathSegment();
			String prefix = filename;
			// The extension keeps its dot, so "a.jpg" gives ".jpg". For wallpaper use the prefix
			// becomes "wallpaper", producing "wallpaper.jpg" or a numbered variant.
			String extension = filename.substring(filename.lastIndexOf("."));
			if (forWallpaper) {
				if (filename !=null && !"".equals(filename)) {
					final int extPos = filename.lastIndexOf(".");
					extension = filename.substring(extPos);
					prefix = "wallpaper";
				} else {
					prefix = "wallpaper";
					extension = ".jpg";
				}
			} else {
				if (filename ==null || "".equals(filename)) {
					prefix = "image";
					extension = ".jpg";
				}
			}
			File saveDir;
			boolean isAtLeastFroyo = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
			// API 8 and later ask the platform for the public Pictures directory. Older builds
			// build the same "Pictures" path under the external storage root.
			if (isAtLeastFroyo) {
				File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				saveDir = new File(pictureDir, File.separator + "Hello Neighbor Wallpaper");
			} else {
				File pictureDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures");
				saveDir = new File(pictureDir, File.separator + "Hello Neighbor Wallpaper");
			}
			// Creates the whole folder chain on first use so uniqueFileName and the copy have a
			// parent directory.
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}
			String albumDir = saveDir.getAbsolutePath();
			if (albumDir != null) {
				filename = uniqueFileName(albumDir, prefix, extension);
			} else {
				filename = null;
			}
			toUri = filename != null ? Uri.parse(filename) : null;
			File outFile = toUri != null ? new File(toUri.getPath()) : null;
			if (outFile != null) {
				try {
					final Resources resources = getResources();

					final AssetManager assets = resources.getAssets();

					// openFd only works on assets stored uncompressed; for a compressed asset it
					// throws an IOException, which skips both the copy and the media scan. A failed
					// copy is removed and reported.
					final AssetFileDescriptor assetDescriptor = assets.openFd(path);

					copyAssetToFile(assetDescriptor, outFile);

					// Broadcasting the scan lets MediaStore index the new file, which the DATA
					// lookup in applyWallpaper relies on.
					final Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, toUri);
					sendBroadcast(scanIntent);
				} catch (final IOException e) {
					e.printStackTrace();
					outFile.delete();
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			toUri = null;
		}
		return toUri;
	}

	private static String uniqueFileName(final String parentDir, final String prefix, final String extension) {
		final String filenameExt = prefix + extension;
		File newFile = new File(parentDir, filenameExt);

		int duplicateCount = 0;
		while (newFile.exists()) {
			duplicateCount++;
			final String nextFilename = prefix + duplicateCount + extension;
			newFile = new File(parentDir, nextFilename);
		}
		return "file://" + parentDir + File.separator + newFile.getName();
	}

	/**
	 * Copies in 8 KB chunks through buffered streams until read returns -1. Both streams are
	 * closed in finally, input first, and any IOException is logged and rethrown so getPhotoUri
	 * can delete the partial file.
	 */
	private static void copyAssetToFile(final AssetFileDescriptor assetFileDescriptor, final File newFile) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			final byte[] buffer = new byte[8192];

			inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(newFile));

			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
		} catch (final IOException e) {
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
			} catch (final IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Stores caption visibility under "CaptionState", the key both onCreate and
	 * onRestoreInstanceState read back.
	 */
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}

	/**
	 * Restores captions before the superclass restores its views and fragments, defaulting to
	 * visible when the key is missing.
	 */
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Runs for every wallpaper change while the activity is registered, but only toasts when a
	 * direct set from this screen is pending. It then clears the flag, so each set produces at
	 * most one toast.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {
		public final void onReceive(final Context context, final Intent intent) {
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}

	/**
	 * These lifecycle and back-press overrides only delegate to the base activity and add no
	 * behaviour.
	 */
	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returns true for the base activity's toolbar check, matching the setToolbarTitle call in
	 * onCreate.
	 */
	protected boolean isToolbarEnabled() { return true; }
}
