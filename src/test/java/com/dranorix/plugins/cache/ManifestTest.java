/*
 * Robolectric tests of Manifest: lines of key and CRC32 string are parsed, malformed ones dropped,
 * the last duplicate wins, output reads back unchanged, and keys map to URIs under the base.
 */
package com.dranorix.plugins.cache;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.cordova.CordovaResourceApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    /**
     * Feeds the text as an OpenForReadResult with no URI or asset descriptor.
     */
    private static Manifest read(String text) throws IOException {
        Manifest manifest = new Manifest(Uri.parse("file:///android_asset/www"));
        byte[] bytes = text.getBytes("UTF-8");
        manifest.read(new CordovaResourceApi.OpenForReadResult(
                null, new ByteArrayInputStream(bytes), "text/plain", bytes.length, null), true);
        return manifest;
    }

    @Test
    public void readsWritesAndLocatesEntries() throws IOException {
        // index.html appears twice, so two keys remain and the later checksum 9e8f7a6b wins.
        Manifest manifest = read("index.html 1a2b3c4d\napp.js 0000ffff\nindex.html 9e8f7a6b\n");
        assertEquals(2, manifest.getMap().size());
        assertEquals("9e8f7a6b", manifest.getEntry("index.html").getCrc32());
        assertEquals("0000ffff", manifest.getMap().get("app.js").getCrc32());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        manifest.write(out);
        Manifest copy = read(out.toString("UTF-8"));
        assertEquals(manifest.getMap().keySet(), copy.getMap().keySet());
        for (String key : manifest.getMap().keySet()) {
            assertEquals(manifest.getEntry(key).getCrc32(), copy.getEntry(key).getCrc32());
        }

        // The slash in the key is percent-encoded as %2F, so the key becomes one path segment
        // appended to the base.
        assertEquals("file:///android_asset/www/css%2Fapp.css", manifest.getPathForManifestKey("css/app.css").toString());
    }

    @Test
    public void skipsLinesThatAreNotOneKeyAndOneChecksum() throws IOException {
        // my page.html splits into three tokens and the blank line has no key; only app.js is
        // kept.
        Manifest manifest = read("my page.html 1a2b3c4d\n\napp.js 0000ffff\n");
        assertEquals(1, manifest.getMap().size());
        assertEquals("0000ffff", manifest.getEntry("app.js").getCrc32());
    }
}
