package com.prirerel.tv;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the maker's update service: an HTTPS server on port 443 of this machine that serves
 * a folder's /downloads/tv/ files, 404 for anything else. updates.example and apps.example reach it
 * through stubs/hosts, and the JVM trusts its certificate (stubs/updates.p12) through
 * stubs/truststore.p12; both are given in surefire's argLine.
 */
public final class UpdateService implements AutoCloseable {
    final File root;
    private final HttpsServer server;

    public UpdateService(File root) throws Exception {
        this.root = root;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/updates.p12")) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("updates.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().normalize().getPath();
            File file = new File(root, path);
            if (path.startsWith("/downloads/tv/") && file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) { Files.copy(file.toPath(), out); }
            } else { exchange.sendResponseHeaders(404, -1); }
            exchange.close();
        });
        server.start();
    }

    /** Publishes a release: the manifest's package, version and code are read from the APK itself. */
    public File publish(Context context, File apk) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        String name = "downloads/tv/" + info.versionName + "/PrireRel-TV-" + info.versionName + ".apk";
        File file = new File(root, name); file.getParentFile().mkdirs();
        byte[] data = Files.readAllBytes(apk.toPath());
        Files.write(file.toPath(), data);
        JSONObject manifest = new JSONObject().put("package", info.packageName).put("version", info.versionName).put("versionCode", info.versionCode)
            .put("bytes", data.length).put("sha256", TvUpdater.hex(MessageDigest.getInstance("SHA-256").digest(data))).put("url", "https://apps.example/" + name);
        Files.write(new File(root, "downloads/tv/update.json").toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Override public void close() { server.stop(0); }
}
