/*
 * Ensures an RSA key pair with a self-signed certificate exists in the Android Keystore under a
 * fixed alias, then returns the loaded keystore that ReceiverServer takes as its TLS identity.
 */
package com.prirerel.tv;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

final class TlsIdentity {
    static final String ALIAS = "prirerel-tv-tls-v2";
    static KeyGenParameterSpec parameters() {
        // A 2048-bit key allowed to sign and decrypt, including raw modes with no digest or
        // padding and without required randomized encryption; the certificate has a fixed subject,
        // serial and validity range.
        return new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(2048).setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE, KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            .setRandomizedEncryptionRequired(false)
            .setCertificateSubject(new X500Principal("CN=PrireRel TV")).setCertificateSerialNumber(BigInteger.valueOf(2))
            .setCertificateNotBefore(new Date(1577836800000L)).setCertificateNotAfter(new Date(2524608000000L)).build();
    }
    static KeyStore load() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        // Generates only when the alias is missing, so later loads reuse the same key and
        // certificate and the fingerprint stays the same.
        if (!store.containsAlias(ALIAS)) { KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore"); generator.initialize(parameters()); generator.generateKeyPair(); }
        return store;
    }
}
