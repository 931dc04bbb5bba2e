/*
 * Stand-in for the tax service's RequestCert endpoint, which can't be reached from here.
 * Start: java -cp "target/classes:target/lib/*" nts.RequestCertStandIn PORT PARTNER_DIR
 * It listens on 127.0.0.1 only and answers any path. Each POSTed SOAP request has its ds:Signature
 * over the Body checked with the certificate in wsse:BinarySecurityToken; a request that fails gets a
 * SOAP Fault (HTTP 500), one that passes a multipart/related answer whose attachment is a zip of the
 * files of PARTNER_DIR.
 */
package nts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Binds to the loopback address on the given port and serves every path with answer, which replies
 * 200 with the multipart body unless check or multipart throws. In that case it replies 500 with a
 * text/xml SOAP Fault whose faultstring is the exception message with & and < escaped. Those
 * exceptions include a missing Body, RequestMessage or requested child element, and an unreadable
 * partner directory. The zip and the whole reply are built in memory before the headers go out
 * with the exact length.
 */
public class RequestCertStandIn {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String BOUNDARY = "RequestCertStandInBoundary";

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("RequestCert stand-in listening on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, File partnerDir) throws IOException {
        Init.init();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, partnerDir));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File partnerDir) throws IOException {
        int status = 200;
        String contentType = "multipart/related; type=\"text/xml\"; boundary=\"" + BOUNDARY + "\"";
        byte[] reply;
        try {
            reply = multipart(check(exchange), partnerDir);
        } catch (Exception e) {
            System.out.println("request refused: " + e);
            status = 500;
            contentType = "text/xml; charset=UTF-8";
            String reason = String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;");
            reply = envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + reason
                    + "</faultstring></soapenv:Fault>").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /** Parses the request, checks its signature and returns its RequestMessage. */
    private static Element check(HttpExchange exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(exchange.getRequestBody());
        Element body = (Element) doc.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
        body.setIdAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
                "Id", true);
        Element token = (Element) doc.getElementsByTagNameNS("*", "BinarySecurityToken").item(0);
        Element signature = (Element) doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0);
        if (token == null || signature == null) {
            throw new Exception("wsse:BinarySecurityToken or ds:Signature missing");
        }
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(token.getTextContent().trim())));
        if (!new XMLSignature(signature, "").checkSignatureValue(cert)) {
            throw new Exception("signature does not verify");
        }
        Element request = (Element) body.getElementsByTagNameNS("*", "RequestMessage").item(0);
        System.out.println("signature checked for " + cert.getSubjectX500Principal() + ": BusnID "
                + value(request, "BusnID") + ", BusnCrfcNo " + value(request, "BusnCrfcNo") + ", FileType "
                + value(request, "FileType"));
        return request;
    }

    private static String value(Element request, String name) {
        return request.getElementsByTagNameNS("*", name).item(0).getTextContent();
    }

    private static String envelope(String body) {
        return "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\"><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>";
    }

    /** The SOAP response, then the zip of the partner files as an attachment. */
    private static byte[] multipart(Element request, File partnerDir) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (File file : partnerDir.listFiles(File::isFile)) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(("--" + BOUNDARY + "\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Id: <response>\r\n\r\n"
                + envelope("<RequestCertResponse><BusnID>" + value(request, "BusnID") + "</BusnID></RequestCertResponse>")
                + "\r\n--" + BOUNDARY + "\r\nContent-Type: application/zip\r\nContent-Id: <partnerCert>\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        zip.writeTo(reply);
        reply.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return reply.toByteArray();
    }
}
