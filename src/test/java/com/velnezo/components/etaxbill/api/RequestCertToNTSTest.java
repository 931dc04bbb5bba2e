/*
 * Tests RequestCertToNTS against one local RequestCertStandIn HTTP server that is shared by the
 * whole class. The server is started once with a temporary folder holding two certificate files,
 * and it is stopped after the last test. One test runs main end to end and compares the entry
 * names of the zip it saves. The other two call requestCert directly: one checks the error when
 * the archive cannot be written, and one checks the input checks that reject values before
 * anything is sent.
 */
package com.velnezo.components.etaxbill.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import nts.RequestCertStandIn;

/** Runs against the tax service stand-in, reached through the proxy settings that surefire sets. */
class RequestCertToNTSTest {

    @TempDir
    static Path partners;

    /**
     * Shared by all tests in the class. It is set in startStandIn and stopped in stopStandIn.
     */
    static HttpServer standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        // These file names come back unchanged as the zip entry names that the first test asserts.
        Files.copy(Path.of("src/test/resources/otherCert.der"), partners.resolve("1234567890-kim@example.com.der"));
        Files.copy(Path.of("src/test/resources/signCert.der"), partners.resolve("2222222222-lee@example.com.der"));
        // The port comes from the http.proxyPort system property. If that property is not set,
        // getInteger returns null, and unboxing it to int throws a NullPointerException, so every
        // test fails in setup.
        standIn = RequestCertStandIn.start(Integer.getInteger("http.proxyPort"), partners.toFile());
    }

    @AfterAll
    static void stopStandIn() {
        // A delay of 0 stops the server at once, without waiting for exchanges still open.
        standIn.stop(0);
    }

    @Test
    void signedRequestBringsBackThePartnerArchive(@TempDir Path dir) throws Exception {
        File dest = dir.resolve("partner.zip").toFile();

        // The last four arguments after certificate, key and password are a ten-digit value, an
        // eight-digit value, a file type from 1 to 3 and the destination path.
        // requestCertRefusesWrongInput tests the first three of these against their limits.
        RequestCertToNTS.main(new String[] {TaxCipherApiTest.CERT, TaxCipherApiTest.KEY, TaxCipherApiTest.PASSWD,
                "1234567890", "00000000", "1", dest.getPath()});

        Set<String> names = new TreeSet<>();
        try (ZipFile zip = new ZipFile(dest)) {
            // Only entry names are collected; the contents of the entries are not compared.
            zip.stream().forEach(entry -> names.add(entry.getName()));
        }
        assertEquals(Set.of("1234567890-kim@example.com.der", "2222222222-lee@example.com.der"), names);
    }

    @Test
    void anArchiveThatCannotBeSavedIsAnError(@TempDir Path dir) throws Exception {
        // The key is loaded here so that the request can be signed. requestCertRefusesWrongInput
        // skips loadPK and still gets its messages, which shows that input checks run first.
        RequestCertToNTS rct = new RequestCertToNTS();
        rct.loadPK(TaxCipherApiTest.CERT, TaxCipherApiTest.KEY, TaxCipherApiTest.PASSWD);

        // The folder "missing" is never created under dir, so saving the archive to this path
        // fails.
        String dest = dir.resolve("missing/partner.zip").toString();
        Exception e = assertThrows(Exception.class, () -> rct.requestCert("1234567890", "00000000", "1", dest));
        assertEquals("Fail to save AttachmentPart", e.getMessage());
    }

    @Test
    void requestCertRefusesWrongInput() {
        RequestCertToNTS rct = new RequestCertToNTS();

        // Each row breaks one length rule only: a nine-digit first value, then a seven-digit
        // second value.
        for (String[] args : new String[][] {{"123456789", "00000000", "1"}, {"1234567890", "0000000", "1"}}) {
            Exception e = assertThrows(Exception.class, () -> rct.requestCert(args[0], args[1], args[2], "x.zip"));
            assertEquals("Input data is wrong. check it!!", e.getMessage());
        }
        // 0 and 4 are the nearest values outside the allowed range of 1 to 3.
        for (String ftype : new String[] {"0", "4"}) {
            Exception e = assertThrows(Exception.class, () -> rct.requestCert("1234567890", "00000000", ftype, "x.zip"));
            assertEquals("File type should be between 1 and 3", e.getMessage());
        }
    }
}
