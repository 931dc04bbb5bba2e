/*
 * Checks TaxCipherApi encryption and decryption through main, using the DER certificate, the
 * encrypted key and the password kept in the constants below, which RequestCertToNTSTest also
 * uses. The first test encrypts a file and decrypts it back. It then checks that the output parses
 * as CMS EnvelopedData with the expected content-encryption OID, and that a wrong password makes
 * decryption throw. The second test checks that doTest fails when the certificate does not belong
 * to the key.
 */
package com.velnezo.components.etaxbill.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaxCipherApiTest {

    /**
     * These paths are relative to the working directory, so the tests must run from the project
     * root.
     */
    static final String CERT = "src/test/resources/signCert.der";
    static final String KEY = "src/test/resources/signPri.der";
    static final String PASSWD = "test1234";

    @TempDir
    Path dir;

    @Test
    void encryptsToSeedCbcEnvelopedDataAndDecryptsBack() throws Exception {
        // The text mixes Hangul and ASCII, so the byte comparison covers multibyte UTF-8.
        byte[] plain = "전자세금계산서 e-tax invoice".getBytes(StandardCharsets.UTF_8);
        Path src = Files.write(dir.resolve("plain.xml"), plain);
        String enc = dir.resolve("plain.enc").toString();
        String dest = dir.resolve("plain.dec").toString();

        // main takes "ENC src dest certificate" or "DEC src dest key password".
        TaxCipherApi.main(new String[] {"ENC", src.toString(), enc, CERT});
        TaxCipherApi.main(new String[] {"DEC", enc, dest, KEY, PASSWD});

        CMSEnvelopedData envelope = new CMSEnvelopedData(Files.readAllBytes(Path.of(enc)));
        assertEquals("1.2.410.200004.1.4", envelope.getEncryptionAlgOID());
        assertArrayEquals(plain, Files.readAllBytes(Path.of(dest)));
        // The private key cannot be decrypted with the wrong password, so deCipher must throw.
        assertThrows(Exception.class, () -> new TaxCipherApi().deCipher(enc, KEY, "wrong"));
    }

    @Test
    void doTestPassesOnlyForTheKeyOfTheCertificate() throws Exception {
        String src = Files.write(dir.resolve("plain.txt"), "data".getBytes(StandardCharsets.UTF_8)).toString();

        new TaxCipherApi().doTest(src, CERT, KEY, PASSWD);
        // otherCert.der does not belong to KEY, so doTest must throw.
        assertThrows(Exception.class,
                () -> new TaxCipherApi().doTest(src, "src/test/resources/otherCert.der", KEY, PASSWD));
    }
}
