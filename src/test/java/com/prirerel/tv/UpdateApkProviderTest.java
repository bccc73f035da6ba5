/*
 * Writes 200000 random bytes to the provider's APK file and reads them back through the
 * ContentResolver. It checks the MIME type, the name and size columns, and that only read access
 * to that single URI is allowed.
 */
package com.prirerel.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateApkProviderTest {
    @Test public void servesOnlyTheVerifiedApkForReading() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A fixed seed of 7 makes the content the same on every run.
        byte[] apk = new byte[200000]; new Random(7).nextBytes(apk);
        Files.write(UpdateApkProvider.apk(context).toPath(), apk);
        ContentResolver resolver = context.getContentResolver();
        assertEquals("application/vnd.android.package-archive", resolver.getType(UpdateApkProvider.URI));
        try (Cursor cursor = resolver.query(UpdateApkProvider.URI, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("PrireRel-TV-update.apk", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // The size column reports the file's length, here 200000.
            assertEquals(apk.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // AutoCloseInputStream closes the descriptor along with the stream.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(UpdateApkProvider.URI, "r"))) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        Uri other = Uri.parse("content://com.prirerel.tv.updates/other");
        // Any other path under the same authority is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(other));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        // Opening in "rw" mode fails as not found, so access is read-only.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(UpdateApkProvider.URI, "rw"));
        // Insert, update and delete are all unsupported.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(UpdateApkProvider.URI, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(UpdateApkProvider.URI, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(UpdateApkProvider.URI, null, null));
    }
}
