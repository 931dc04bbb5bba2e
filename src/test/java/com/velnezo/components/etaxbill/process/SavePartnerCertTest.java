/*
 * Runs SavePartnerCert.main end to end against a local RequestCertStandIn server and a PostgreSQL
 * table, then compares the resulting rows of partner_cert. Before each test, a fresh home folder
 * gets the partner files to serve and a copy of config/requestCert.cfg whose output paths are
 * moved into that folder. run() resets the table to a single old row and points the HOME system
 * property at the folder for the length of main. It then reads the table back in a fixed order.
 * The first test expects the rows to be replaced from the downloaded files; the second expects the
 * old row to remain when one file cannot be written.
 */
package com.velnezo.components.etaxbill.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import nts.RequestCertStandIn;

/** Runs against the tax service stand-in and the PostgreSQL database test on 127.0.0.1. */
class SavePartnerCertTest {

    /**
     * This folder is not static, so each test gets a new one. HOME points here while main runs.
     */
    @TempDir
    Path home;

    Path partners;

    /**
     * Ends with a separator because the expected cert_path values are built by plain
     * concatenation, save + file name.
     */
    String save;

    @BeforeEach
    void partnerFilesAndConfig() throws Exception {
        partners = Files.createDirectories(home.resolve("partners"));
        Files.copy(Path.of("src/test/resources/otherCert.der"), partners.resolve("1234567890-kim@example.com.der"));
        Files.copy(Path.of("src/test/resources/signCert.der"), partners.resolve("2222222222-lee@example.com.der"));
        // The zip also carries this file, but the first test expects neither a row nor a saved
        // copy of it.
        Files.writeString(partners.resolve("notice.txt"), "no hyphen");
        save = home.resolve("certs").toString() + File.separator;

        // The zip path is replaced first because "target/partnerCert" is a prefix of
        // "target/partnerCert.zip". In the other order, the zip path would become save + ".zip".
        String config = Files.readString(Path.of("config/requestCert.cfg"))
                .replace("target/partnerCert.zip", home.resolve("partner.zip").toString())
                .replace("target/partnerCert", save);
        // The config is written under home/config, to match the HOME value set in run().
        Files.writeString(Files.createDirectories(home.resolve("config")).resolve("requestCert.cfg"), config);
    }

    /** Puts one old row in the table, runs the program and gives back the table's rows. */
    List<String> run() throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                Statement st = con.createStatement()) {
            // The schema script runs on every call, so it must work when the table already exists.
            st.execute(Files.readString(Path.of("config/schema.sql")));
            st.executeUpdate("DELETE FROM partner_cert");
            // The old row is the marker: the first test expects it gone, and the second expects it
            // to be the only row.
            st.executeUpdate("INSERT INTO partner_cert VALUES ('9999999999', 'old@example.com', 'old.der')");

            // The server is started for each run. It is stopped in finally so the port is free for
            // the next test even if main throws.
            HttpServer standIn = RequestCertStandIn.start(Integer.getInteger("http.proxyPort"), partners.toFile());
            // HOME is cleared in finally so that its value cannot leak into other tests.
            System.setProperty("HOME", home.toString() + File.separator);
            try {
                SavePartnerCert.main(new String[0]);
            } finally {
                System.clearProperty("HOME");
                standIn.stop(0);
            }

            List<String> rows = new ArrayList<>();
            // ORDER BY reg_no fixes the row order, so the result can be compared with a List.
            try (ResultSet rs = st.executeQuery("SELECT reg_no, email, cert_path FROM partner_cert ORDER BY reg_no")) {
                while (rs.next()) {
                    rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
                }
            }
            return rows;
        }
    }

    @Test
    void replacesThePartnerTableWithTheDownloadedCertificates() throws Exception {
        assertEquals(List.of("1234567890 kim@example.com " + save + "1234567890-kim@example.com.der",
                "2222222222 lee@example.com " + save + "2222222222-lee@example.com.der"), run());
        // Exactly the two certificates are saved, and notice.txt is not.
        assertEquals(List.of("1234567890-kim@example.com.der", "2222222222-lee@example.com.der"),
                Files.list(Path.of(save)).map(p -> p.getFileName().toString()).sorted().toList());
    }

    @Test
    void aCertificateThatCannotBeSavedLeavesTheTableAsItWas() throws Exception {
        // A folder in place of the second certificate file makes writing that file fail.
        Files.createDirectories(Path.of(save, "2222222222-lee@example.com.der"));

        assertEquals(List.of("9999999999 old@example.com old.der"), run());
    }
}
