package com.prirerel.tv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for the device's APK signature check, which Robolectric cannot do: the archive is parsed
 * for real without GET_SIGNATURES, and its signers come from the JDK's jar verification.
 * Registered for every test and the start in robolectric.properties.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ApkSignatures extends ShadowApplicationPackageManager {
    @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers(path);
        return info;
    }

    /** As on a device where the installed app came signed by the test release key in stubs/. */
    public static void installedFromReleaseKey(Context context) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/release.p12")) { keys.load(in, "changeit".toCharArray()); }
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[]{new Signature(keys.getCertificate("release").getEncoded())};
    }

    // Every entry outside META-INF must verify and carry a signer; unsigned archives have none.
    private static Signature[] signers(String path) {
        Set<Certificate> signers = new LinkedHashSet<>();
        // Only v1 JAR signatures are checked here. Android also accepts APK Signature Scheme v2
        // and v3, so an APK signed only with those shows no signers here.
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
                if (entry.getCodeSigners() == null) return null;
                for (CodeSigner signer : entry.getCodeSigners()) signers.add(signer.getSignerCertPath().getCertificates().get(0));
            }
            Signature[] signatures = new Signature[signers.size()]; int i = 0;
            for (Certificate signer : signers) signatures[i++] = new Signature(signer.getEncoded());
            return signatures.length == 0 ? null : signatures;
        } catch (Exception e) { return null; }
    }
}
