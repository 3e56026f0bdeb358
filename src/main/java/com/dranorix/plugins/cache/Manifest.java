/*
 * Keeps an in-memory table of asset keys and their CRC32 checksum strings, filled from a text
 * stream of "key crc32" lines and written back in that same format. read merges into whatever the
 * map already holds, and a repeated key overwrites the earlier entry. Below Lollipop, keys ending
 * in .xml are dropped while reading. getPathForManifestKey resolves a key against the base asset
 * Uri given at construction.
 */
package com.dranorix.plugins.cache;

import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.LOG;

class Manifest {

    /**
     * The map is keyed by asset key, so each key holds one entry, the last one read or put.
     */
    protected final HashMap<String, Manifest.Entry> map = new HashMap<String, Manifest.Entry>();

    protected Uri pathToAssets;

    public Manifest(Uri pathToAssets) {
        this.pathToAssets = pathToAssets;
    }

    /**
     * appendPath encodes the key as a single segment, so a slash inside the key is escaped instead
     * of starting a new directory level.
     */
    public Uri getPathForManifestKey(String key) {
        return pathToAssets.buildUpon().appendPath(key).build();
    }

    public HashMap<String, Manifest.Entry> getMap() {
        return map;
    }

    public Manifest.Entry getEntry(String key) {
        return map.get(key);
    }

    /**
     * The map is not cleared first, and the reader (and so the stream) is closed even when reading
     * throws.
     */
    public void read(CordovaResourceApi.OpenForReadResult readResult, boolean inAssets) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(readResult.inputStream, "UTF-8"));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // A line splits on single spaces, so "a.js 1f2e" gives two parts, while a key
                // containing a space or a doubled space gives another count and that line is
                // logged and skipped.
                String[] parts = line.split(" ");
                if (parts.length != 2) {
                    LOG.e("CachePlugin", "Invalid Manifest entry (probably has spaces): " + line);
                } else {
                    String key = parts[0];
                    String crc32 = parts[1];

                    // Below Lollipop, .xml entries are left out of the manifest.
                    boolean sdkAboveOrEqualLollipop =
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
                    boolean skipAssetXml = !sdkAboveOrEqualLollipop
                            && key.endsWith(".xml");
                    if (!skipAssetXml) {
                        map.put(key, new Manifest.Entry(key, crc32));
                    }
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Each entry becomes one "key crc32" line, in HashMap order, which read can parse back; the
     * stream is left open for the caller.
     */
    public void write(OutputStream os) throws IOException {
        for (Map.Entry<String, Manifest.Entry> pair : map.entrySet()) {
            os.write((pair.getKey() + " " + pair.getValue().getCrc32() + "\n").getBytes());
        }
    }

    /**
     * Pairs a key with its checksum string, and only the checksum can change after construction.
     */
    protected static class Entry {

        private String key;
        private String crc32;

        public Entry() {
        }

        public Entry(String key, String crc32) {
            this.key = key;
            this.crc32 = crc32;
        }

        public String getKey() {
            return key;
        }

        public String getCrc32() {
            return crc32;
        }

        public void setCrc32(String crc32) {
            this.crc32 = crc32;
        }

    }

}
