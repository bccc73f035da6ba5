/*
 * Drives MainActivity end to end under Robolectric, talking to its receiver through ParkingPc
 * clients on localhost and reading the screen as text through Start.screen. Each test launches the
 * activity with the keystore and release signature installed, then waits for discovery to answer
 * before doing anything else. await drains the main looper on every poll, because server callbacks
 * post to it, and gives up after 20 seconds. Update tests publish APK files named by system
 * properties through an UpdateService, which close shuts down after destroying the activity.
 */
package com.prirerel.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A small PNG data URL that the activity decodes into a visible picture and that validFrame
     * accepts as an image.
     */
    static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    ActivityController<MainActivity> controller;
    UpdateService updates;

    @Before public void launch() throws Exception {
        AndroidKeyStore.install();
        ApkSignatures.installedFromReleaseKey(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // discover throws until the receiver answers, and await retries on exceptions, so tests
        // start with the server bound.
        await(() -> ParkingPc.discover("localhost"));
    }

    @After public void close() {
        controller.pause().stop().destroy();
        if (updates != null) updates.close();
    }

    <T> T await(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Null and FALSE both mean "not yet". Exceptions are swallowed until the deadline and
            // then rethrown, so the real cause surfaces.
            try { T value = condition.call(); if (value != null && !Boolean.FALSE.equals(value)) return value; }
            catch (Exception e) { if (System.currentTimeMillis() > end) throw e; }
            // A condition that stays false past the deadline fails with the current screen text.
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out on\n" + screen());
            Thread.sleep(50);
        }
    }

    String screen() { return Start.screen(controller.get(), new ArrayList<>()); }

    void press(String label) {
        List<Button> buttons = new ArrayList<>(); Start.screen(controller.get(), buttons);
        // Clicks the first visible button with exactly this label, then drains the looper so its
        // effects are on screen before returning.
        for (Button button : buttons) if (button.getText().toString().equals(label)) { button.performClick(); shadowOf(Looper.getMainLooper()).idle(); return; }
        throw new AssertionError("No button " + label + " in\n" + screen());
    }

    static VehicleArt art(View view) {
        if (view instanceof VehicleArt) return (VehicleArt) view;
        // Depth-first search through the view tree; returns the first VehicleArt found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) { VehicleArt art = art(((ViewGroup) view).getChildAt(i)); if (art != null) return art; }
        return null;
    }

    String openPairing() {
        press("Pair PC");
        // (?m) makes ^ and $ match per line, so only a line of exactly six digits counts as a
        // code. Without one, the whole screen comes back, as when a wait message is shown.
        Matcher code = Pattern.compile("(?m)^[0-9]{6}$").matcher(screen());
        return code.find() ? code.group() : screen();
    }

    String pair(ParkingPc pc, String name) throws Exception {
        JSONObject reply = pc.pair(openPairing(), name);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        // Waits for the paired callback to reach the UI before returning the token.
        await(() -> screen().contains("Paired with " + name));
        return reply.getString("token");
    }

    @Test public void startShowsTheIdleScreenAndAnswersDiscovery() throws Exception {
        String screen = screen();
        // A fresh launch shows the idle panel with car art at the welcome stage.
        for (String shown : new String[]{"(PrireRel)", "(vehicle art: car, welcome)", "Not paired with a parking PC", "[Pair PC]", "[App update]", "(ICICI)", "(IHMCL)", "(NETC FASTag)", "(NPCI)"}) assertTrue(screen, screen.contains(shown));
        JSONObject info = ParkingPc.discover("localhost");
        // The key reported by discovery must match the key a direct ParkingPc connection sees.
        try (ParkingPc pc = new ParkingPc("localhost")) { assertEquals(pc.key, info.getString("key")); }
        assertEquals(ReceiverServer.PORT, info.getInt("port"));
    }

    @Test public void aReceiverThatCannotStartSaysSoOnTheScreen() throws Exception {
        controller.pause().stop().destroy();
        // With the provider removed, TlsIdentity.load fails on the next activity's start thread
        // and the error text appears.
        Security.removeProvider("AndroidKeyStore");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> screen().contains("Receiver could not start"));
    }

    @Test public void pairingShowsTheCodeAndSurvivesARestart() throws Exception {
        try (ParkingPc pc = new ParkingPc("localhost")) {
            String pin = openPairing();
            // A fresh code shows the full 120 s, since tick rounds the remaining milliseconds up.
            assertTrue(screen(), screen().contains("TV key " + pc.key) && screen().contains("Code expires in 120 s"));
            String token = pc.pair(pin, "Lane 1").getString("token");
            // The code disappears once paired, because the paired callback blanks it.
            await(() -> screen().contains("Paired with Lane 1") && !screen().contains(pin));
            // The relaunch reads the saved pairing from preferences, and the old token still
            // authorises frames on a new connection.
            close(); launch();
            assertTrue(screen(), screen().contains("Paired with Lane 1"));
            try (ParkingPc again = new ParkingPc("localhost")) { assertTrue(again.frame(token, new JSONObject().put("amount", "Rs 40")).getBoolean("ok")); }
        }
    }

    @Test public void framesAreShownAndDisconnectReturnsToIdle() throws Exception {
        JSONObject frame = new JSONObject().put("heading", "Pay at exit").put("vehicle", "KA01AB1234").put("vehicleType", "2W bike").put("amount", "Rs 40")
            .put("qr", PNG).put("clientLogo", PNG).put("stage", "request").put("tagTone", "#00a000").put("remaining", 45).put("tariffStatus", "hidden");
        String token;
        try (ParkingPc pc = new ParkingPc("localhost")) {
            token = pair(pc, "Lane 2");
            assertTrue(pc.frame(token, frame).getBoolean("ok"));
            String screen = await(() -> screen().contains("Rs 40") ? screen() : null);
            // "2W bike" becomes bike art, and remaining 45 becomes "Time left 45 s".
            for (String shown : new String[]{"Pay at exit", "KA01AB1234", "(QR code)", "(Client logo)", "Time left 45 s", "(vehicle art: bike, request)"}) assertTrue(screen, screen.contains(shown));
            // tariffStatus on a non-idle frame is blanked, and the idle panel with its Pair PC
            // button is hidden.
            assertFalse(screen, screen.contains("hidden") || screen.contains("[Pair PC]"));
            // tagTone "#00a000" parses to the opaque colour 0xFF00A000.
            assertEquals(0xFF00A000, art(controller.get().getWindow().getDecorView()).tone);
            // An idle frame carries the tariff picture and text, while a qr of "null" hides the QR
            // view.
            assertTrue(pc.frame(token, new JSONObject().put("idle", true).put("tariff", PNG).put("tariffStatus", "Tariff from 1 Dec").put("qr", "null")).getBoolean("ok"));
            screen = await(() -> screen().contains("Tariff from 1 Dec") ? screen() : null);
            // The idle frame has no amount, so the earlier "Rs 40" is cleared.
            assertTrue(screen, screen.contains("(Tariff)") && !screen.contains("(QR code)") && !screen.contains("Rs 40"));
            assertTrue(pc.disconnect(token).getBoolean("ok"));
            await(() -> screen().contains("[Pair PC]") && screen().contains("(vehicle art: car, welcome)"));
        }
        // A dropped connection that was showing frames clears the display too.
        try (ParkingPc pc = new ParkingPc("localhost")) {
            // The same token works on a new connection; closing it at the end of the try brings
            // the idle panel back.
            assertTrue(pc.frame(token, frame).getBoolean("ok"));
            await(() -> screen().contains("Rs 40"));
        }
        await(() -> screen().contains("[Pair PC]"));
    }

    @Test public void wrongCodesAreRefusedAndTheFifthBlocksPairing() throws Exception {
        try (ParkingPc pc = new ParkingPc("localhost")) {
            for (int blocked = 0; blocked < 2; blocked++) {
                String pin = openPairing(), wrong = pin.equals("000000") ? "000001" : "000000";
                // Round 0 sends four wrong codes and the real one still pairs; round 1 sends five,
                // which blocks pairing, so the real code then fails.
                for (int i = 0; i < 4 + blocked; i++) assertEquals("Pairing code is incorrect or expired.", pc.pair(wrong, "PC").getString("error"));
                JSONObject reply = pc.pair(pin, "PC");
                assertEquals(reply.toString(), blocked == 0, reply.getBoolean("ok"));
            }
            // Once blocked, any code gets a request to open Pair PC again.
            assertEquals("Open Pair PC on the TV to get a new code.", pc.pair("000000", "PC").getString("error"));
            press("Pair PC");
            // Pressing Pair PC while blocked shows the server's wait message in place of a code.
            assertTrue(screen(), screen().contains("Wait 30 seconds"));
        }
    }

    @Test public void displayNeedsTheCurrentTokenAValidFrameAndTheNewestConnection() throws Exception {
        try (ParkingPc first = new ParkingPc("localhost"); ParkingPc second = new ParkingPc("localhost")) {
            JSONObject frame = new JSONObject().put("amount", "Rs 10");
            assertEquals("TV is not paired with this PC.", first.frame("token", frame).getString("error"));
            // Pairing twice makes the first token stale; only the latest one is accepted.
            String stale = pair(first, "Old PC"), token = pair(first, "New PC");
            assertEquals("TV is not paired with this PC.", first.frame(stale, frame).getString("error"));
            // A tariff on a non-idle frame makes the frame invalid.
            assertEquals("Invalid display frame.", first.frame(token, new JSONObject().put("tariff", PNG)).getString("error"));
            assertTrue(first.frame(token, frame).getBoolean("ok"));
            assertTrue(second.frame(token, frame).getBoolean("ok"));
            // After the second connection sends a frame, the first is refused even with a valid
            // token.
            assertEquals("Another display connection is active.", first.frame(token, frame).getString("error"));
        }
    }

    File publish(String apk) throws Exception {
        // Created on first use and shut down in close().
        if (updates == null) updates = new UpdateService(Files.createTempDirectory("updates").toFile());
        return updates.publish(controller.get(), new File(System.getProperty(apk)));
    }

    void pressWhenShown(String label) throws Exception { await(() -> screen().contains("[" + label + "]")); press(label); }

    @Test public void appUpdateChecksTheServiceForANewerRelease() throws Exception {
        press("App update");
        // With nothing published, the check fails and offers Retry.
        await(() -> screen().contains("Could not check for updates") && screen().contains("[Retry]"));
        publish("resources.apk");
        pressWhenShown("Retry");
        // After resources.apk is published the app is reported up to date at 1.0.0; after
        // update.apk below, 1.0.1 is offered.
        await(() -> screen().contains("PrireRel TV is up to date.\nInstalled version: 1.0.0"));
        publish("update.apk");
        pressWhenShown("Check again");
        await(() -> screen().contains("Version 1.0.1 is available") && screen().contains("[Download update]"));
    }

    @Test public void downloadKeepsOnlyAVerifiedRelease() throws Exception {
        File served = publish("update.apk");
        byte[] release = Files.readAllBytes(served.toPath()), altered = release.clone();
        // Flipping one bit in the middle of the served file must fail verification.
        altered[altered.length / 2] ^= 1;
        Files.write(served.toPath(), altered);
        press("App update");
        pressWhenShown("Download update");
        await(() -> screen().contains("Download could not be verified"));
        File verified = UpdateApkProvider.apk(controller.get());
        // The rejected download leaves no file at the provider's path.
        assertFalse(verified.exists());
        Files.write(served.toPath(), release);
        press("Retry");
        await(() -> screen().contains("Update verified and ready"));
        // After Retry against the restored file, the kept copy matches the release byte for byte.
        assertArrayEquals(release, Files.readAllBytes(verified.toPath()));
    }

    void closeOnceTheWorkerEnds() throws Exception {
        // Joins the update worker by its thread name before cancelling the dialog, so the cancel
        // lands after the worker has finished.
        for (Thread worker : Thread.getAllStackTraces().keySet()) if (worker.getName().equals("PrireRel-TV-update")) worker.join(20000);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void closingTheDialogAsAWorkerEndsKeepsTheUpdaterUsable() throws Exception {
        publish("update.apk");
        press("App update");
        closeOnceTheWorkerEnds();
        press("App update");
        pressWhenShown("Download update");
        closeOnceTheWorkerEnds();
        press("App update");
        // The third open finds the download kept from the second run already verified.
        await(() -> screen().contains("Update verified and ready"));
    }

    @Test public void installAsksForTheGrantThenHandsTheApkToTheInstaller() throws Exception {
        publish("update.apk");
        press("App update");
        pressWhenShown("Download update");
        pressWhenShown("Install update");
        // Without the install permission, Install update first asks for the grant.
        assertTrue(screen(), screen().contains("Allow PrireRel TV updates"));
        press("Open Android settings");
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.prirerel.tv", settings.getDataString());
        // Grants the install permission through the package manager shadow, as the user would in
        // settings.
        shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(true);
        press("Install update");
        Intent install = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(UpdateApkProvider.URI, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets the provider URI, the APK MIME type and temporary read permission on
        // that URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
