package com.prirerel.tv;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Stand-in for the parking PC: a client of the TV's protocol (see ReceiverServer). It accepts the
 * TV only when the handshake certificate's SHA-256 equals the "key" of the TV's info reply.
 * By hand, against the started app: mvn -q exec:java -Dexec.args="discover", "pair PIN [NAME]", or
 * "show TOKEN", which sends each line of its input as a frame and disconnects at an empty line.
 * -Dtv.host names the TV (localhost unless given).
 */
public final class ParkingPc implements AutoCloseable {
    private final SSLSocket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    final String key;

    /** Sends the UDP probe to the TV's discovery port and returns its info reply. */
    public static JSONObject discover(String host) throws Exception {
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.setSoTimeout(3000);
            byte[] probe = "PRIREREL_TV_DISCOVER_V1".getBytes(StandardCharsets.US_ASCII);
            udp.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(host), ReceiverServer.DISCOVERY_PORT));
            DatagramPacket reply = new DatagramPacket(new byte[2048], 2048); udp.receive(reply);
            return new JSONObject(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
        }
    }

    public ParkingPc(String host) throws Exception {
        // Any certificate passes the handshake; the TV is then checked against its own info key.
        X509TrustManager any = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext tls = SSLContext.getInstance("TLSv1.2"); tls.init(null, new TrustManager[]{any}, null);
        socket = (SSLSocket) tls.getSocketFactory().createSocket(host, ReceiverServer.PORT);
        socket.startHandshake();
        input = new DataInputStream(socket.getInputStream()); output = new DataOutputStream(socket.getOutputStream());
        key = TvUpdater.hex(MessageDigest.getInstance("SHA-256").digest(socket.getSession().getPeerCertificates()[0].getEncoded()));
        if (!key.equals(request(new JSONObject().put("op", "info")).optString("key"))) { socket.close(); throw new SSLException("TV certificate does not match its key"); }
    }

    public synchronized JSONObject request(JSONObject request) throws Exception {
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        output.writeInt(body.length); output.write(body); output.flush();
        byte[] reply = new byte[input.readInt()]; input.readFully(reply);
        return new JSONObject(new String(reply, StandardCharsets.UTF_8));
    }

    public JSONObject pair(String pin, String name) throws Exception { return request(new JSONObject().put("op", "pair").put("pin", pin).put("name", name)); }
    public JSONObject frame(String token, JSONObject frame) throws Exception { return request(new JSONObject().put("op", "frame").put("token", token).put("frame", frame)); }
    public JSONObject disconnect(String token) throws Exception { return request(new JSONObject().put("op", "disconnect").put("token", token)); }

    @Override public void close() throws IOException { socket.close(); }

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("tv.host", "localhost");
        if (args[0].equals("discover")) { System.out.println(discover(host)); return; }
        try (ParkingPc pc = new ParkingPc(host)) {
            System.out.println("TV key " + pc.key);
            if (args[0].equals("pair")) { System.out.println(pc.pair(args[1], args.length > 2 ? args[2] : "Parking PC")); return; }
            // The TV drops a connection silent for 5 s and clears the display when it ends, so
            // info keeps it open between frames.
            Thread keepAlive = new Thread(() -> { try { while (true) { Thread.sleep(2000); pc.request(new JSONObject().put("op", "info")); } } catch (Exception stopped) {} });
            keepAlive.setDaemon(true); keepAlive.start();
            BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = lines.readLine(); line != null && !line.isEmpty(); line = lines.readLine()) System.out.println(pc.frame(args[1], new JSONObject(line)));
            System.out.println(pc.disconnect(args[1]));
            keepAlive.interrupt();
        }
    }
}
