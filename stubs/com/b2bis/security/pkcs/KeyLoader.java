/*
 * Stand-in for the vendor security library's KeyLoader (no registry serves it):
 * reads the keys with the JDK and BouncyCastle.
 */
package com.b2bis.security.pkcs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

public class KeyLoader {

    private static final BouncyCastleProvider bc = new BouncyCastleProvider();

    /** Reads a DER X.509 certificate. */
    public X509Certificate getCertFromDer(String file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** Reads a DER PKCS#8 EncryptedPrivateKeyInfo and decrypts it with the password. */
    public PrivateKey getPrivateKeyFromPKCS8(String file, String passwd) throws Exception {
        PKCS8EncryptedPrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfo(Files.readAllBytes(Paths.get(file)));
        return new JcaPEMKeyConverter().setProvider(bc).getPrivateKey(info.decryptPrivateKeyInfo(
                new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(bc).build(passwd.toCharArray())));
    }
}
