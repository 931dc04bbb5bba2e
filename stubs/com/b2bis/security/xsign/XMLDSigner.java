/*
 * Stand-in for the vendor security library's XMLDSigner (no registry serves it):
 * an enveloped XML signature over the SOAP Body through Apache Santuario.
 */
package com.b2bis.security.xsign;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLDSigner {

    private static final String WSU_NS =
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    static {
        Init.init();
    }

    private XMLSignature signature;
    private PrivateKey key;

    /** Creates the ds:Signature in the document, its one reference to the SOAP Body. */
    public void setEnvelope(Document soapDocument, String algorithm) throws Exception {
        boolean sha1 = "rsa-sha1".equals(algorithm);
        Element body = (Element) soapDocument
                .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
        body.setAttributeNS(WSU_NS, "wsu:Id", "Body");
        body.setIdAttributeNS(WSU_NS, "Id", true);

        signature = new XMLSignature(soapDocument, "",
                sha1 ? XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1 : XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256,
                Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        Transforms transforms = new Transforms(soapDocument);
        transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
        signature.addDocument("#Body", transforms, sha1 ? MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1
                : MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
    }

    public Element getElement() {
        return signature.getElement();
    }

    /** Keeps the signing key; the caller appends its own ds:KeyInfo that refers to the certificate. */
    public void setKeyInfo(PrivateKey key, X509Certificate cert) {
        this.key = key;
    }

    /** Computes the digest and fills in SignatureValue. */
    public void signSwA() throws Exception {
        signature.sign(key);
    }
}
