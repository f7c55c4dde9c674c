/*
 * Runs FileAssetProvider through the content resolver to show that the MIME type does not depend
 * on the asset and that a missing asset fails on open.
 */
package com.veltelix.hellowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {

    @Test
    public void servesJpegsAndRefusesAPathThatNamesNoAsset() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri missing = Uri.parse("content://com.veltelix.hellowallpaper.provider.FileAssetProvider/"
                + "Gallery162480/gallery_835652_660998_162480/missing.jpg");
        // getType answers without touching the assets, so even a missing path reports image/jpeg.
        assertEquals("image/jpeg", resolver.getType(missing));
        // openAssetFile turns the failed asset open into FileNotFoundException, and the resolver
        // passes it on.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(missing));
    }
}
