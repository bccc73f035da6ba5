package com.prirerel.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command. Android here is Robolectric: this launches the app's launcher activity as
 * Android would, with the device's stand-ins installed, and keeps its main looper running for
 * -Dtv.seconds (300 unless given). It prints the screen's visible text each time it changes and,
 * as the remote control, presses the buttons named in -Dtv.press (comma-separated) in order, each
 * once it shows. The update stand-in serves the newer release that the build makes, and
 * -Dtv.installGrant=true gives the app Android's "install unknown apps" choice. What the app opens
 * in another app (the installer, Android's settings) is printed. Not part of the test run:
 *   mvn test -Dtest=Start -Dtv.press="Pair PC"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        // The key store must be installed before the activity starts, because the receiver loads
        // its TLS identity as soon as it is created.
        AndroidKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        ApkSignatures.installedFromReleaseKey(app);
        // Boolean.getBoolean is true only when the property is exactly "true"; it is false when
        // unset.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("tv.installGrant"));
        UpdateService updates = new UpdateService(Files.createTempDirectory("updates").toFile());
        // The update.apk property must be set, because new File(null) throws.
        updates.publish(app, new File(System.getProperty("update.apk")));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launch intent, so whatever the manifest names as
        // launcher is what runs.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity activity = controller.get();
        Deque<String> presses = new ArrayDeque<>();
        // An unset property splits to one empty name, which is skipped; names are trimmed.
        for (String name : System.getProperty("tv.press", "").split(",")) if (!name.isBlank()) presses.add(name.trim());
        long end = System.currentTimeMillis() + 1000L * Long.getLong("tv.seconds", 300);
        String last = "";
        while (System.currentTimeMillis() < end) {
            // idleFor advances the looper clock and runs due UI work, such as the one-second
            // countdown. The real sleep lets the server and update threads make progress between
            // rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100);
            List<Button> buttons = new ArrayList<>();
            String now = screen(activity, buttons);
            // Only prints when the text differs from the last printout.
            if (!now.equals(last)) System.out.print("---- screen\n" + (last = now));
            // Drains every activity started since the last round, not just one.
            for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("---- Android opens " + opened.getAction() + " data=" + opened.getData() + " type=" + opened.getType() + " flags=0x" + Integer.toHexString(opened.getFlags()));
            }
            // Presses at most one button per round, and only the next named one once it is visible
            // and enabled. The loop breaks because the click may rebuild the screen and leave the
            // list stale.
            for (Button button : buttons) if (!presses.isEmpty() && button.isEnabled() && button.getText().toString().equals(presses.peek())) {
                System.out.println("---- press " + presses.poll()); button.performClick(); break;
            }
        }
        // Destroying the activity closes its receiver.
        controller.pause().stop().destroy();
        updates.close();
    }

    /** The visible text of the activity and its open dialogs, a line a view; buttons in brackets, pictures by description. */
    static String screen(Activity activity, List<Button> buttons) {
        StringBuilder out = new StringBuilder();
        read(activity.getWindow().getDecorView(), out, buttons);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) read(dialog.getWindow().getDecorView(), out, buttons);
        return out.toString();
    }

    private static void read(View view, StringBuilder out, List<Button> buttons) {
        // An invisible view hides its whole subtree. Button is tested before TextView because a
        // Button is also a TextView.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) { buttons.add((Button) view); out.append('[').append(((Button) view).getText()).append("]\n"); }
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) out.append('(').append(view.getContentDescription()).append(")\n");
        else if (view instanceof VehicleArt) out.append("(vehicle art: ").append(((VehicleArt) view).type).append(", ").append(((VehicleArt) view).stage).append(")\n");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) read(((ViewGroup) view).getChildAt(i), out, buttons);
    }
}
