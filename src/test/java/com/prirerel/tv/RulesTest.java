/*
 * Unit checks for the pure rule methods: frame validation, bracket-depth screening, vehicle label
 * mapping, update manifest parsing and signer comparison, each called without a running activity.
 */
package com.prirerel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.Signature;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void validFrameChecksSizesImagesTariffAndRemaining() throws Exception {
        // A qr of "null", a PNG tariff on an idle frame and a remaining of 0 are all accepted
        // together.
        assertTrue(ReceiverServer.validFrame(new JSONObject().put("qr", "null").put("idle", true).put("tariff", MainActivityTest.PNG).put("remaining", 0)));
        // A single 513-character field value is rejected.
        assertFalse(ReceiverServer.validFrame(new JSONObject().put("amount", "9".repeat(513))));
        // Only PNG data URLs or "null" pass as images; a JPEG data URL or a web link fails.
        assertFalse(ReceiverServer.validFrame(new JSONObject().put("clientLogo", "data:image/jpeg;base64,AAAA")));
        assertFalse(ReceiverServer.validFrame(new JSONObject().put("qr", "https://pay.example/qr")));
        assertFalse(ReceiverServer.validFrame(new JSONObject().put("remaining", -1)));
    }

    @Test public void boundedJsonNeedsBalancedBracketsAtMostEightDeep() {
        // Brackets inside strings, including after an escaped quote, are not counted.
        assertTrue(ReceiverServer.boundedJson("{\"a\":[[1]],\"b\":\"]]}\\\"[\"}"));
        // Eight nested levels pass, and the nine-level case below fails.
        assertTrue(ReceiverServer.boundedJson("[[[[[[[[1]]]]]]]]"));
        assertFalse(ReceiverServer.boundedJson("[[[[[[[[[1]]]]]]]]]"));
        assertFalse(ReceiverServer.boundedJson("["));
        assertFalse(ReceiverServer.boundedJson("]["));
        // A string left open at the end fails even though the brackets outside it balance.
        assertFalse(ReceiverServer.boundedJson("{\"a\":\"}"));
    }

    @Test public void kindMapsVehicleLabelsInOrder() {
        // "Motor Car" yields bike rather than car: the rules are tried in order and the first
        // match wins.
        assertEquals("bike", VehicleArt.kind("Motor Car"));
        assertEquals("bike", VehicleArt.kind("2 W"));
        assertEquals("bus", VehicleArt.kind("BUS"));
        assertEquals("truck", VehicleArt.kind("Heavy 6W"));
        assertEquals("car", VehicleArt.kind("SUV"));
        // A null label maps to the generic vehicle kind.
        assertEquals("vehicle", VehicleArt.kind(null));
    }

    static String manifest(String key, Object value) throws Exception {
        // Builds a valid manifest with one key overridden, so each case below changes exactly one
        // field.
        return new JSONObject().put("package", "com.prirerel.tv").put("version", "1.0.1").put("versionCode", 2).put("bytes", 4096).put("sha256", "0f".repeat(32))
            .put("url", "https://apps.example/downloads/tv/1.0.1/PrireRel-TV-1.0.1.apk").put(key, value).toString();
    }

    @Test public void updateManifestNamesThisPackageAndItsOwnFile() throws Exception {
        assertEquals(4096, new TvUpdateManifest(manifest("bytes", 4096)).bytes);
        // Rejected cases: a foreign package, a two-part version, a 1000 version part, size 1023 or
        // just over 50 MiB, uppercase or 31-byte hex, and a URL whose version differs from the
        // manifest's.
        for (Object[] bad : new Object[][]{{"package", "com.prirerel.other"}, {"version", "1.0"}, {"version", "1.0.1000"}, {"bytes", 1023}, {"bytes", 50 * 1024 * 1024 + 1},
            {"sha256", "0F".repeat(32)}, {"sha256", "0f".repeat(31)}, {"url", "https://apps.example/downloads/tv/1.0.2/PrireRel-TV-1.0.2.apk"}}) {
            assertThrows(bad[0] + " " + bad[1], IOException.class, () -> new TvUpdateManifest(manifest((String) bad[0], bad[1])));
        }
    }

    @Test public void sameSignerNeedsOneEqualSignerOnEachSide() {
        Signature one = new Signature(new byte[]{1, 2}), other = new Signature(new byte[]{3, 4});
        // Signatures compare by their bytes, so separate instances with equal bytes match.
        assertTrue(TvUpdater.sameSigner(new Signature[]{one}, new Signature[]{new Signature(new byte[]{1, 2})}));
        assertFalse(TvUpdater.sameSigner(null, new Signature[]{one}));
        // Each side must hold exactly one signer; a second signer on either side fails even if one
        // matches.
        assertFalse(TvUpdater.sameSigner(new Signature[]{one, other}, new Signature[]{one}));
        assertFalse(TvUpdater.sameSigner(new Signature[]{one}, new Signature[]{other}));
    }
}
