/*
 * Builds a two-column screen in code and serves as the receiver server's Host. The private
 * "pairing" preferences hold the token and the PC name, which token and savePair read and write
 * for the server. Server callbacks are posted to the UI thread: paired clears the countdown, frame
 * fills the frame panel, and disconnected brings back the idle panel. The server is built on a
 * background thread and published to a volatile field under the activity's lock, so onDestroy
 * either closes it or stops it from ever being started.
 */
package com.prirerel.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The TV screen: starts the receiver, pairs a parking PC with a code and shows its display frames.
 * Views are built in code; server callbacks arrive on worker threads and are handed to the UI
 * thread.
 */
public final class MainActivity extends Activity implements ReceiverServer.Host {
    /**
     * picture decodes only data URLs with this prefix; any other image value hides its view.
     */
    private static final String PNG = "data:image/png;base64,";
    private static final int INK = Color.rgb(25, 39, 59);
    // Frame text fields in screen order; stage and tagTone drive the VehicleArt instead.
    private static final String[] TEXT = {"heading", "client", "vehicle", "vehicleType", "art", "direction", "movement", "tagStatus",
        "method", "amount", "status", "visit", "receiptReference", "help", "tariffStatus", "tariffPage"};
    /**
     * Runs the pairing countdown on the main looper; onDestroy drops every callback still pending
     * on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks(tick) finds and cancels the exact countdown
     * step that was posted.
     */
    private final Runnable tick = this::tick;
    /**
     * Keys are frame field names in TEXT order; the LinkedHashMap keeps that order when showFrame
     * walks the entries.
     */
    private final Map<String, TextView> fields = new LinkedHashMap<>();
    private SharedPreferences pairing;
    private TvUpdater updater;
    /**
     * Written by the start thread and read on the UI thread; it stays null until the receiver has
     * started.
     */
    private volatile ReceiverServer server;
    /**
     * Read and written under the same lock as server, so a receiver that finishes loading after
     * onDestroy is never started.
     */
    private boolean destroyed;
    private LinearLayout idle, frame;
    private TextView pairedWith, code, expires, key, problem, remaining;
    private ImageView clientLogo, qr, tariff;
    private VehicleArt art;
    /**
     * The art's initial tone, used for the welcome art and whenever a frame's tagTone is missing
     * or cannot be parsed.
     */
    private int tone;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        pairing = getSharedPreferences("pairing", MODE_PRIVATE);
        updater = new TvUpdater(this);
        int pad = dp(24);
        LinearLayout root = new LinearLayout(this); root.setPadding(pad, pad, pad, pad); root.setBackgroundColor(Color.WHITE);
        LinearLayout left = column(root), right = column(root);
        image(left, "PrireRel").setImageResource(R.drawable.prirerel_wordmark);
        art = new VehicleArt(this); tone = art.tone;
        left.addView(art, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(240)));

        idle = column(right);
        pairedWith = text(idle, 22);
        code = text(idle, 48); expires = text(idle, 18); key = text(idle, 14);
        LinearLayout buttons = row(idle);
        button(buttons, "Pair PC").setOnClickListener(v -> pairPc());
        button(buttons, "App update").setOnClickListener(v -> updater.show());
        LinearLayout partners = row(idle);
        image(partners, "ICICI").setImageResource(R.drawable.icici);
        image(partners, "IHMCL").setImageResource(R.drawable.ihmcl);
        image(partners, "NETC FASTag").setImageResource(R.drawable.netc_fastag);
        image(partners, "NPCI").setImageResource(R.drawable.npci);
        problem = text(idle, 16); problem.setTextColor(Color.rgb(176, 0, 32));

        frame = column(right);
        clientLogo = image(frame, "Client logo");
        // amount gets 44 sp, heading 30 sp, and every other field 20 sp.
        for (String name : TEXT) fields.put(name, text(frame, name.equals("amount") ? 44 : name.equals("heading") ? 30 : 20));
        remaining = text(frame, 20);
        qr = image(frame, "QR code");
        tariff = image(frame, "Tariff");
        setContentView(root);
        // showIdle reads the saved token, so a restarted activity already names the paired PC.
        showIdle();

        // Key generation and binding are slow, so the receiver starts off the UI thread.
        new Thread(() -> {
            try {
                // TlsIdentity.load runs here, so a keystore failure reaches the catch below and
                // appears in the problem text.
                ReceiverServer started = new ReceiverServer(TlsIdentity.load(), null, TlsIdentity.ALIAS, this);
                // The destroyed check and the publish share onDestroy's lock: if the activity
                // ended while keys were loading, this server is not started.
                synchronized (this) { if (destroyed) return; server = started; started.start(); }
            } catch (Exception e) { runOnUiThread(() -> show(problem, "Receiver could not start: " + e.getMessage())); }
        }, "PrireRel-TV-start").start();
    }

    @Override protected void onDestroy() {
        // Holds the startup lock, so a server published just before this point is closed here.
        synchronized (this) { destroyed = true; if (server != null) server.close(); }
        // Dropping all handler callbacks stops a pending countdown tick, which would otherwise
        // query the server after it is closed.
        updater.close(); handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * An empty string means no saved pairing; showIdle treats it as unpaired.
     */
    @Override public String token() { return pairing.getString("token", ""); }
    /**
     * commit writes synchronously and returns whether the write succeeded, and that result goes
     * back to the caller.
     */
    @Override public boolean savePair(String token, String name) { return pairing.edit().putString("token", token).putString("name", name).commit(); }
    /**
     * Stops the countdown and blanks the code, expiry and key, then shows the idle panel naming
     * the newly saved PC.
     */
    @Override public void paired(String name) { runOnUiThread(() -> { handler.removeCallbacks(tick); show(code, ""); show(expires, ""); show(key, ""); showIdle(); }); }
    @Override public void frame(JSONObject frame) { runOnUiThread(() -> showFrame(frame)); }
    @Override public void disconnected() { runOnUiThread(this::showIdle); }

    private void pairPc() {
        ReceiverServer receiver = server;
        // Does nothing until the background start has published a server.
        if (receiver == null) return;
        // The code, or the server's wait message while pairing is blocked.
        show(code, receiver.openPairing()); show(key, "TV key " + receiver.fingerprint());
        // Cancels any running countdown before starting a fresh one, so repeated presses never
        // chain two ticks.
        handler.removeCallbacks(tick); tick();
    }

    private void tick() {
        long left = server.pairingRemaining();
        // Rounds up to whole seconds: 119001 ms left shows 120 s and 1 ms shows 1 s. The step
        // reposts itself every second while time remains.
        if (left > 0) { show(expires, "Code expires in " + (left + 999) / 1000 + " s"); handler.postDelayed(tick, 1000); return; }
        show(expires, "");
        // Only a six-digit code is cleared on expiry; a wait message from a blocked server stays
        // on screen.
        if (code.getText().toString().matches("[0-9]{6}")) { show(code, ""); show(key, ""); }
    }

    private void showIdle() {
        frame.setVisibility(View.GONE); idle.setVisibility(View.VISIBLE);
        // Reads the preferences on every call, so the name follows the latest savePair.
        show(pairedWith, token().isEmpty() ? "Not paired with a parking PC" : "Paired with " + pairing.getString("name", ""));
        art.frame("", "welcome", tone);
    }

    private void showFrame(JSONObject f) {
        // A frame without an idle flag counts as non-idle.
        boolean idleFrame = f.optBoolean("idle");
        // The tariff and its texts belong to idle frames only.
        for (Map.Entry<String, TextView> field : fields.entrySet()) show(field.getValue(), !idleFrame && field.getKey().startsWith("tariff") ? "" : f.optString(field.getKey(), ""));
        // A missing remaining becomes 0, and zero or negative hides the line; 45 shows "Time left
        // 45 s".
        long left = f.optLong("remaining", 0);
        show(remaining, left > 0 ? "Time left " + left + " s" : "");
        picture(clientLogo, f.optString("clientLogo", ""));
        picture(qr, f.optString("qr", ""));
        // Non-idle frames clear the tariff image, just as the loop above blanks the tariff texts.
        picture(tariff, idleFrame ? f.optString("tariff", "") : "");
        // The raw vehicleType label goes to the art. color turns a bad tagTone into the default
        // tone instead of throwing.
        art.frame(f.optString("vehicleType", ""), f.optString("stage", ""), color(f.optString("tagTone", "")));
        idle.setVisibility(View.GONE); frame.setVisibility(View.VISIBLE);
    }

    private int color(String value) {
        // "#00a000" parses to 0xFF00A000 with full alpha; an empty or unparsable value gives the
        // default tone.
        try { return value.isEmpty() ? tone : Color.parseColor(value); }
        catch (IllegalArgumentException e) { return tone; }
    }

    // A PNG data URL becomes the view's bitmap; anything else, such as a qr of "null", hides it.
    private static void picture(ImageView view, String url) {
        Bitmap bitmap = null;
        if (url.startsWith(PNG)) {
            // Malformed base64 throws and leaves bitmap null. Bytes that are not a decodable image
            // make decodeByteArray return null. Both cases hide the view.
            try { byte[] data = Base64.decode(url.substring(PNG.length()), Base64.DEFAULT); bitmap = BitmapFactory.decodeByteArray(data, 0, data.length); }
            catch (IllegalArgumentException badBase64) {}
        }
        view.setImageBitmap(bitmap); view.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Empty text also sets GONE, so a cleared field takes no space in its column.
     */
    private static void show(TextView view, String value) { view.setText(value); view.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE); }

    /**
     * Scales by the display density and truncates; at density 2.0, dp(24) is 48.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }

    private LinearLayout column(LinearLayout parent) {
        LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL);
        // Columns share a row's width; panels in a column take its width.
        parent.addView(column, parent.getOrientation() == LinearLayout.HORIZONTAL ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
            : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return column;
    }

    /**
     * Rows keep LinearLayout's default horizontal orientation, so column() gives their children
     * equal-weight widths.
     */
    private LinearLayout row(LinearLayout parent) { LinearLayout row = new LinearLayout(this); parent.addView(row); return row; }

    /**
     * The size is in scaled pixels, since setTextSize(float) uses sp.
     */
    private TextView text(LinearLayout parent, float size) { TextView view = new TextView(this); view.setTextSize(size); view.setTextColor(INK); parent.addView(view); return view; }

    private Button button(LinearLayout parent, String label) { Button button = new Button(this); button.setText(label); parent.addView(button); return button; }

    private ImageView image(LinearLayout parent, String description) {
        ImageView view = new ImageView(this); view.setContentDescription(description); view.setAdjustViewBounds(true);
        // Caps each picture at 160 dp tall; adjustViewBounds keeps the aspect ratio when it
        // shrinks.
        view.setMaxHeight(dp(160)); parent.addView(view);
        return view;
    }
}
