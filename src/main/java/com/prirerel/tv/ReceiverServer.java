/*
 * Runs the TV side of a LAN link: a TLS server that exchanges length-prefixed JSON requests, and a
 * UDP responder that answers one fixed discovery string with the server's info. Each accepted
 * connection runs serve on a small worker pool. Requests are info, pair (a PIN exchange that
 * yields a token the Host stores), or the token-checked frame and disconnect operations. Pairing
 * state (pin, deadlines, failure count) and the generation counter that decides which connection
 * owns the display are shared and guarded by the object's monitor. Call start to bind both
 * sockets, openPairing before a client pairs, and close to stop everything.
 */
package com.prirerel.tv;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;

import org.json.JSONObject;

public final class ReceiverServer implements AutoCloseable {
    public static final int PORT = 41827;
    public static final int DISCOVERY_PORT = 41828;
    /**
     * Upper bound in bytes for one request body; a larger length prefix ends the connection.
     */
    public static final int MAX_FRAME = 256 * 1024;

    /**
     * Callbacks into the app: token returns the stored pairing token, empty when unpaired;
     * savePair stores a new one and reports success; the rest are told of accepted frames, a
     * completed pairing and the loss of the active display connection.
     */
    public interface Host {
        String token();
        boolean savePair(String token, String name);
        void frame(JSONObject frame);
        void paired(String name);
        void disconnected();
    }
    private final SSLContext tls;
    private final SecureRandom random = new SecureRandom();
    /**
     * Four threads and a four-slot queue: once eight connections are being served or waiting, the
     * next accepted socket is rejected and closed by the accept loop.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4));
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<>());
    private final Host host; private final String fingerprint; private SSLServerSocket listener; private DatagramSocket discovery;
    /**
     * An empty pin means no pairing window is open; generation rises on each claim, release or
     * pairing, so a connection whose claimed value no longer matches has lost the display.
     */
    private volatile boolean closed; private String pin = ""; private long pairUntil, blockedUntil; private int failures; private long generation;

    public ReceiverServer(KeyStore store, char[] password, String alias, Host host) throws Exception {
        this.host = host; Certificate cert = store.getCertificate(alias);
        // Lowercase hex SHA-256 of the certificate's DER encoding, 64 characters, sent as "key" in
        // info replies.
        fingerprint = hex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
        PrivateKey key = (PrivateKey) store.getKey(alias, password); Certificate[] storedChain = store.getCertificateChain(alias);
        if (key == null || storedChain == null || storedChain.length == 0) throw new KeyStoreException("TV TLS identity is incomplete");
        // Copies the chain as X509Certificate so the key manager can hand it out; a non-X.509
        // entry would throw ClassCastException here.
        X509Certificate[] chain = new X509Certificate[storedChain.length]; for (int i = 0; i < chain.length; i++) chain[i] = (X509Certificate) storedChain[i];
        X509ExtendedKeyManager manager = new X509ExtendedKeyManager() {
            // Offers the alias only when the key type requested during the handshake equals the
            // stored key's algorithm name.
            private boolean matches(String algorithm) { return key.getAlgorithm().equals(algorithm); }
            @Override public String[] getServerAliases(String keyType, Principal[] issuers) { return matches(keyType) ? new String[]{alias} : null; }
            @Override public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) { return matches(keyType) ? alias : null; }
            @Override public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) { return matches(keyType) ? alias : null; }
            @Override public X509Certificate[] getCertificateChain(String requestedAlias) { return alias.equals(requestedAlias) ? chain.clone() : null; }
            @Override public PrivateKey getPrivateKey(String requestedAlias) { return alias.equals(requestedAlias) ? key : null; }
            // Client-side lookups return null because this context only acts as a server.
            @Override public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) { return null; }
            @Override public String[] getClientAliases(String keyType, Principal[] issuers) { return null; }
        };
        // Null trust managers make init fall back to the defaults; the server identity comes only
        // from this key manager.
        tls = SSLContext.getInstance("TLSv1.2"); tls.init(new KeyManager[]{manager}, null, random);
    }
    public String fingerprint() { return fingerprint; }
    public synchronized String openPairing() {
        // While the failure block lasts, the caller gets this message in place of a code and the
        // pin is left unchanged.
        if (now() < blockedUntil) return "Wait 30 seconds";
        // Zero-padded six-digit code (a random 42 gives "000042"), valid for 120 seconds; each new
        // code resets the failure count.
        pin = String.format(Locale.ROOT, "%06d", random.nextInt(1000000)); pairUntil = now() + 120000L; failures = 0; return pin;
    }
    public synchronized long pairingRemaining() { return Math.max(0, pairUntil - now()); }
    /**
     * Built on System.nanoTime, so deadlines are unaffected by wall-clock changes.
     */
    private static long now() { return TimeUnit.NANOSECONDS.toMillis(System.nanoTime()); }

    public void start() throws IOException { start(null); }
    public void start(InetAddress address) throws IOException {
        // Backlog of 4; a null address binds every local interface.
        listener = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(PORT, 4, address);
        listener.setEnabledProtocols(new String[]{"TLSv1.2"});
        // A 5 second read timeout means a client silent that long between frames ends its serve
        // call. Each socket is tracked so close can shut it. An accept failure not caused by close
        // shuts the whole server down.
        new Thread(() -> { while (!closed) try { Socket socket = listener.accept(); socket.setSoTimeout(5000); sockets.add(socket);
            // A rejected task's socket is untracked and closed at once.
            try { workers.execute(() -> serve((SSLSocket) socket)); } catch (RejectedExecutionException rejected) { sockets.remove(socket); socket.close(); }
        } catch (IOException e) { if (!closed) close(); } }, "PrireRel-TV-TLS").start();
        // The socket is created unbound so that address reuse can be set before bind; a null
        // address gives the wildcard.
        discovery = new DatagramSocket(null); discovery.setReuseAddress(true); discovery.bind(new InetSocketAddress(address, DISCOVERY_PORT));
        new Thread(() -> { byte[] buffer = new byte[128]; while (!closed) try {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length); discovery.receive(packet);
            // Datagrams land in a 128-byte buffer, so longer ones are cut. Only an exact match of
            // the ASCII probe gets a reply, which is sent to the sender's address and port.
            if (!new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).equals("PRIREREL_TV_DISCOVER_V1")) continue;
            byte[] response = info().toString().getBytes(StandardCharsets.UTF_8);
            discovery.send(new DatagramPacket(response, response.length, packet.getAddress(), packet.getPort()));
        } catch (Exception ignored) {} }, "PrireRel-TV-discovery").start();
    }

    private JSONObject info() throws Exception { return new JSONObject().put("product", "PrireRelTV").put("version", 1).put("port", PORT).put("name", "PrireRel TV").put("key", fingerprint); }
    /**
     * Runs under the monitor, so checking, counting failures and consuming the pin cannot
     * interleave with other connections or openPairing.
     */
    private synchronized JSONObject pair(JSONObject request) throws Exception {
        long now = now();
        // Refused while blocked, after the 120 second window, or when no code was issued.
        if (now < blockedUntil || now > pairUntil || pin.isEmpty()) return error("Open Pair PC on the TV to get a new code.");
        // The fifth wrong code in one window blocks pairing for 30 seconds and discards the code,
        // so openPairing must be called again.
        if (!constant(pin, request.optString("pin"))) { if (++failures >= 5) { blockedUntil = now + 30000L; pairUntil = 0; pin = ""; } return error("Pairing code is incorrect or expired."); }
        // The name defaults when absent and is cut to 64 characters; the token is 32 random bytes,
        // 44 characters in Base64.
        String name = request.optString("name", "Parking PC"); if (name.length() > 64) name = name.substring(0, 64); byte[] secret = new byte[32]; random.nextBytes(secret); String token = Base64.getEncoder().encodeToString(secret);
        // A failed save leaves the pin valid, so the client can retry within the window.
        if (!host.savePair(token, name)) return error("Pairing could not be saved. Try again.");
        // Bumping generation takes the display from any connection holding it; the Host hears
        // disconnected before paired.
        generation++; pin = ""; pairUntil = 0; host.disconnected(); host.paired(name);
        return new JSONObject().put("ok", true).put("token", token);
    }
    /**
     * Whatever the exit, the finally block releases the display only if this connection still
     * holds the newest generation, bumping it and telling the Host.
     */
    private void serve(SSLSocket socket) {
        // Generation claimed by this connection; only the newest connection may drive the display.
        long activeGeneration = 0;
        try (SSLSocket ignored = socket) {
            socket.setEnabledProtocols(new String[]{"TLSv1.2"}); socket.startHandshake();
            DataInputStream input = new DataInputStream(socket.getInputStream()); DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            while (!closed) {
                // Each request is a 4-byte big-endian length followed by a UTF-8 body; a length
                // under 2 or over MAX_FRAME ends the connection without a reply.
                int length = input.readInt(); if (length < 2 || length > MAX_FRAME) return; byte[] body = new byte[length]; input.readFully(body);
                // The bracket check runs before parsing, so over-nested input never reaches
                // JSONObject; failing it ends the connection.
                String text = new String(body, StandardCharsets.UTF_8); if (!boundedJson(text)) return; JSONObject request = new JSONObject(text); String op = request.optString("op"); JSONObject response;
                // info and pair need no token; other ops are checked against the Host's token
                // under the monitor. Example: with generation 0, connection A's first frame claims
                // 1, then B's first frame claims 2, so A's next frame is refused and A closing
                // leaves the display with B.
                if (op.equals("info")) response = info(); else if (op.equals("pair")) response = pair(request); else synchronized (this) {
                    if (host.token().isEmpty() || !constant(host.token(), request.optString("token"))) response = error("TV is not paired with this PC.");
                    else if (op.equals("frame")) { JSONObject frame = request.optJSONObject("frame"); if (frame == null || !validFrame(frame)) response = error("Invalid display frame."); else { if (activeGeneration == 0) activeGeneration = ++generation; if (activeGeneration != generation) response = error("Another display connection is active."); else { host.frame(frame); response = new JSONObject().put("ok", true); } } }
                    else if (op.equals("disconnect")) { if (activeGeneration != 0 && activeGeneration == generation) { generation++; host.disconnected(); } response = new JSONObject().put("ok", true); }
                    else response = error("Unsupported display operation.");
                }
                // Replies use the same length-prefixed framing and are flushed per request.
                byte[] out = response.toString().getBytes(StandardCharsets.UTF_8); output.writeInt(out.length); output.write(out); output.flush();
            }
        } catch (Exception ignored) {}
        finally { sockets.remove(socket); synchronized (this) { if (activeGeneration != 0 && activeGeneration == generation) { generation++; host.disconnected(); } } }
    }
    /**
     * Caps text fields at 512 characters and allows only PNG data URIs for images (clientLogo
     * 40000, tariff 160000, qr 180000 characters). A tariff is allowed only on idle frames; absent
     * fields count as empty.
     */
    public static boolean validFrame(JSONObject frame) {
        for (String key : new String[]{"client", "method", "amount", "vehicle", "status", "heading", "help", "art", "vehicleType", "tagStatus", "tagTone", "direction", "stage", "movement", "receiptReference", "visit", "tariffStatus", "tariffPage"}) if (frame.optString(key, "").length() > 512) return false;
        for (String key : new String[]{"clientLogo", "tariff"}) { String value = frame.optString(key, ""); if (value.length() > (key.equals("tariff") ? 160000 : 40000) || (!value.isEmpty() && !value.startsWith("data:image/png;base64,"))) return false; }
        if (!frame.optBoolean("idle") && !frame.optString("tariff").isEmpty()) return false;
        // A qr holding the literal text "null" is accepted alongside empty or PNG data; a missing
        // remaining reads as 0, and negatives fail.
        String qr = frame.optString("qr", ""); return qr.length() <= 180000 && (qr.isEmpty() || qr.equals("null") || qr.startsWith("data:image/png;base64,")) && frame.optLong("remaining", 0) >= 0;
    }
    // Balanced brackets outside strings, nested at most 8 deep.
    public static boolean boundedJson(String value) {
        // Example: for {"a":"}"} the brace inside the string is skipped while quoted, so depth
        // returns to 0 and the check passes; nine opening brackets in a row fail at the ninth.
        int depth = 0; boolean quoted = false, escaped = false;
        for (int i = 0; i < value.length(); i++) { char c = value.charAt(i);
            if (quoted) { if (escaped) escaped = false; else if (c == '\\') escaped = true; else if (c == '"') quoted = false; }
            else if (c == '"') quoted = true; else if (c == '{' || c == '[') { if (++depth > 8) return false; }
            else if (c == '}' || c == ']') { if (--depth < 0) return false; }
        }
        // Unclosed brackets or a string still open at the end also fail.
        return depth == 0 && !quoted;
    }
    private static JSONObject error(String message) throws Exception { return new JSONObject().put("ok", false).put("error", message); }
    /**
     * MessageDigest.isEqual compares the UTF-8 bytes; different lengths give false.
     */
    public static boolean constant(String expected, String supplied) { return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), supplied.getBytes(StandardCharsets.UTF_8)); }
    /**
     * Two lowercase hex digits per byte.
     */
    private static String hex(byte[] value) { StringBuilder builder = new StringBuilder(); for (byte b : value) builder.append(String.format(Locale.ROOT, "%02x", b)); return builder.toString(); }
    /**
     * Setting closed first lets the accept loop exit quietly when its socket closes. The socket
     * set is locked while iterating, as synchronizedSet requires, and workers are interrupted. The
     * Host is told of a disconnect even when nothing was connected.
     */
    @Override public void close() { closed = true; try { if (listener != null) listener.close(); } catch (Exception ignored) {} if (discovery != null) discovery.close(); synchronized (sockets) { for (Socket socket : sockets) try { socket.close(); } catch (Exception ignored) {} sockets.clear(); } workers.shutdownNow(); host.disconnected(); }
}
