/*
 * Parses and validates update-manifest JSON. A missing or mistyped field throws from org.json, and
 * any failed check throws IOException, so a constructed instance holds only checked values.
 */
package com.prirerel.tv;

import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;

final class TvUpdateManifest {
    final String version, sha256, url;
    final int versionCode;
    final long bytes;
    TvUpdateManifest(String text) throws Exception {
        // The size limit is checked before parsing.
        if (text.length() > 32768) throw new IOException("Update information is too large");
        JSONObject json = new JSONObject(text);
        version = json.getString("version");
        versionCode = json.getInt("versionCode");
        bytes = json.getLong("bytes");
        sha256 = json.getString("sha256");
        url = json.getString("url");
        // The package must match; the version must be x.y.z with 1 to 3 digits each; versionCode
        // must be positive; the size must be 1 KiB to 50 MiB; the hash must be 64 lowercase hex
        // characters.
        if (!"com.prirerel.tv".equals(json.getString("package")) || !version.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}") ||
            versionCode < 1 || bytes < 1024L || bytes > 50L * 1024L * 1024L || !sha256.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid update information");
        }
        // Once normalized by URL, url must exactly equal the fixed download address built from
        // version.
        if (!("https://apps.example/downloads/tv/" + version + "/PrireRel-TV-" + version + ".apk").equals(new URL(url).toExternalForm())) {
            throw new IOException("Unexpected update download address");
        }
    }
}
