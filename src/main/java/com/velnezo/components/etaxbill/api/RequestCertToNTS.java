/*
 * Requests a certificate file from a remote SOAP service and saves the certificate attached to the
 * reply to disk. loadPK must run first: it fills the privateKey and cert fields that
 * generateSignedSoap later uses to sign the request and embed the certificate. requestCert checks
 * its inputs, builds the signed message, sends it through Axis via sendToNTS, serializes the reply
 * to bytes and passes them to extractAttached. extractAttached parses those bytes as multipart
 * MIME and writes the first attachment part that can be read to the destination file.
 */
package com.velnezo.components.etaxbill.api;

import com.b2bis.security.pkcs.KeyLoader;
import com.b2bis.security.pkcs.PrivateKeyStructure;
import com.b2bis.security.xsign.XMLDSigner;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMSource;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.Base64;
import org.apache.axis.soap.MessageFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RequestCertToNTS {
    /**
     * The field is neither final nor private, so same-package code can replace it before
     * requestCert runs; sendToNTS rejects a null or blank value.
     */
    String endPoint = "http://webservice.esero.go.kr/services/RequestCert";

    /**
     * Both fields stay null until loadPK succeeds, and generateSignedSoap reads both, so loadPK
     * must be called before requestCert.
     */
    private PrivateKey privateKey;
    private X509Certificate cert;

    /**
     * main function
     * @param args args
     */
    public static void main(String[] args) {

        RequestCertToNTS rct = new RequestCertToNTS();
        try {
            // Arguments 0 to 2 are the certificate file, key file and password; arguments 3 to 6
            // are the business number, workplace number, file type and destination file.
            rct.loadPK(args[0], args[1], args[2]);
            rct.requestCert(args[3], args[4], args[5], args[6]);
        } catch (Exception ex) {
            // With fewer than seven arguments the index error lands here too; every failure is
            // only printed, and main still returns normally.
            ex.printStackTrace();
        }
    }

    /**
     * Loads the private key and certificate
     * @param certFile cert File
     * @param pkFile pk file
     * @param passwd passwd
     * @exception Exception pass exception
     */
    public void loadPK(String certFile, String pkFile, String passwd) throws Exception {
        KeyLoader kl = new KeyLoader();
        // The key is loaded before the certificate; a null from either load becomes an exception,
        // but a key loaded before a failed certificate load stays in its field.
        privateKey = kl.getPrivateKeyFromPKCS8(pkFile, passwd);

        if (privateKey == null) {
            throw new Exception("Fail to load private key");
        }

        cert = kl.getCertFromDer(certFile);

        if (cert == null) {
            throw new Exception("fail to load Certificate");
        }
    }

    /**
     * 발급요청 처리
     * @param busnid 사업자번호 
     * @param busncrfcno 종사업장
     * @param ftype 발급인증서구분(1~3)
     * @param destFile 인증서 저장파일명
     * @exception Exception pass exception
     */
    public void requestCert(String busnid, String busncrfcno, String ftype, String destFile)
            throws Exception {
        //인자 길이 유효성 체크
        if (busnid == null || busnid.length() != 10 || busncrfcno == null
                || busncrfcno.length() != 8 || ftype == null || ftype.length() != 1) {
            // Only lengths are checked here: exactly 10, 8 and 1 characters. For example
            // "1234567890", "00000000", "2" passes, while a 9-character business number is
            // rejected.
            throw new Exception("Input data is wrong. check it!!");
        }

        // Check the File Type between 1 and 3.
        int itype = Integer.parseInt(ftype);

        // A non-digit type such as "A" never reaches this test, because parseInt throws first. "0"
        // and "4" to "9" fail the range check. The original string, not itype, is what goes into
        // the message.
        if (itype < 1 || itype > 3) {
            throw new Exception("File type should be between 1 and 3");
        }

        //------------------------------------------------------------------------------------------
        //  서명된 SOAP 메시지 생성
        //------------------------------------------------------------------------------------------		
        SOAPMessage soapMsg = generateSignedSoap(busnid, busncrfcno, ftype);

        //------------------------------------------------------------------------------------------
        //  생성된 SOAP 메시지로 서버를 호출한 후 , 응답 테이타를 읽음....
        //------------------------------------------------------------------------------------------ 
        Message retMsg = sendToNTS((Message) soapMsg);

        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        // The whole Axis reply is written out so extractAttached can reparse it from raw bytes as
        // a MIME multipart.
        retMsg.writeTo(bytearrayoutputstream);

        byte[] data = bytearrayoutputstream.toByteArray();

        // This prints before extraction, so it reports only that a reply arrived, not that the
        // file was saved.
        System.out.println("Success to get Result from NTS");

        extractAttached(data, destFile);

    }

    /**
     * 응답 데이터를 MIME 멀티파트로 재조합하여
     * 첨부된 인증서를 파일로 저장한다.
     * @param data 응답 데이터
     * @param destFile 저장파일명
     */
    private void extractAttached(byte[] data, String destFile) throws Exception {

        MimeMultipart multipart = null;

        Document document = null;

        //Content-Type 정보를 포함하는 테이터소스 생성
        ByteArrayDataSource bds = new ByteArrayDataSource(data, "multipart/related");

        //첨부파트가 포함된 응답 메시지
        multipart = new MimeMultipart(bds);

        // Part 0 is treated as the SOAP envelope, so at least two parts are needed for an
        // attachment to exist.
        List bodyParts = getBodyParts(multipart);

        // A null list from getBodyParts is handled the same as a reply with too few parts.
        if (bodyParts == null || bodyParts.size() <= 1) {
            throw new Exception("AttachmentPart not found!!!");
        }

        int partCount = bodyParts.size();
        boolean saved = false;

        // Parts are tried in order from index 1, and the loop stops at the first one saved. A part
        // that fails is closed and skipped. Because saveToFile reopens destFile each time, the
        // next attempt overwrites what a failed one wrote.
        for (int i = 1; i < partCount; i++) {
            //첨부파트를 파일로 저장, 실패하면 다음 파트를 시도
            BufferedInputStream bufferedInput = null;

            try {
                MimeBodyPart bodyPart = (MimeBodyPart) bodyParts.get(i);
                bufferedInput = new BufferedInputStream(bodyPart.getInputStream());

                saveToFile(bufferedInput, destFile);
                // The input stream is closed here on success and in the catch block on failure;
                // saveToFile never closes it.
                bufferedInput.close();
                saved = true;

                break;
            } catch (Exception e) {
                if (bufferedInput != null) {
                    try {
                        bufferedInput.close();
                    } catch (Exception e1) {
                    }
                }
            }
        }

        // When every attachment fails, destFile may still hold bytes from the last failed attempt.
        if (!saved) {
            throw new Exception("Fail to save AttachmentPart");
        }

        System.out.println("================ save file ok");
    }

    /**
     * Body Part 추출
     * @param multipart mime multipart 
     * @return the body parts
     * @exception Exception pass exception
     */
    public List getBodyParts(MimeMultipart multipart) throws Exception {
        // A null multipart yields null rather than an empty list.
        if (multipart == null) {
            return null;
        }

        ArrayList parts = new ArrayList();
        
        try {
            int count = multipart.getCount();

            // Parts are copied in their MIME order, which extractAttached relies on when it skips
            // index 0.
            for (int i = 0; i < count; ++i) {
                BodyPart bodyPart = multipart.getBodyPart(i);
                parts.add(bodyPart);
            }
        } catch (MessagingException e) {
            // Only the message text is kept, so callers lose the MessagingException's type and
            // cause.
            throw new Exception(e.getMessage());
        }

        return parts;
    }

    /**
     * 마임데이터 중에서 인증서만 추출하여 파일을 생성
     * @param bufferedInput
     * @param destFile
     */
    private void saveToFile(BufferedInputStream bufferedInput, String destFile) throws Exception {

        byte[] buffer = new byte[1024];
        FileOutputStream fileOut = null;

        try {
            // Opening with this constructor truncates any existing file at destFile.
            fileOut = new FileOutputStream(destFile);
            int numRead = 0;

            // The loop copies until read returns -1; a 2500-byte part is written as 1024, 1024 and
            // 452 bytes.
            while ((numRead = bufferedInput.read(buffer)) >= 0) {
                fileOut.write(buffer, 0, numRead);
            }

            fileOut.flush();
        } catch (Exception ex) {
            // The exception is rethrown after printing so extractAttached can move on to the next
            // part.
            ex.printStackTrace();
            throw ex;
        } finally {
            // The file is closed whether or not the copy succeeded, and errors from close are
            // ignored.
            try {
                if (fileOut != null)
                    fileOut.close();
            } catch (Exception ee) {
            }
        }

    }

    /**
     * 서명된 SOAP 구조체를 생성
     * @param busnid
     * @param busncrfcno
     * @param ftype
     * @return the soap message
     * @exception Exception pass exception
     */
    protected SOAPMessage generateSignedSoap(String busnid, String busncrfcno, String ftype) throws Exception {
        MessageFactoryImpl messageImpl = new MessageFactoryImpl();
        SOAPMessage soapMessage = messageImpl.createMessage();
        SOAPEnvelope soapenvelope = soapMessage.getSOAPPart().getEnvelope();
        // The prefixes are declared on the envelope before any child is added, so ds, wsa, wsse
        // and wsu resolve for every element built below.
        initNamespace(soapenvelope);

        SOAPHeader soapheader = soapenvelope.getHeader();
        // The wsa:Action header element gets no text content.
        soapheader.addHeaderElement(soapenvelope.createName("Action", "wsa",
                "http://www.w3.org/2005/08/addressing"));
        SOAPBody soapbody = soapenvelope.getBody();
        SOAPBodyElement bodyElement = soapbody.addBodyElement(soapenvelope
                .createName("RequestMessage"));

        // 사업자번호
        SOAPElement soapelement = bodyElement.addChildElement("BusnID");
        // Each of the three body fields gets the same xsi:type of xsd:string, and its text is the
        // caller's string unchanged.
        soapelement.addAttribute(soapenvelope.createName("type", "xsi", ""), "xsd:string");
        soapelement.addTextNode(busnid);

        // 종사업장번호		
        soapelement = bodyElement.addChildElement("BusnCrfcNo");
        soapelement.addAttribute(soapenvelope.createName("type", "xsi", ""), "xsd:string");
        soapelement.addTextNode(busncrfcno);

        // 발급인증서 구분
        soapelement = bodyElement.addChildElement("FileType");
        soapelement.addAttribute(soapenvelope.createName("type", "xsi", ""), "xsd:string");
        soapelement.addTextNode(ftype);

        ByteArrayOutputStream bao = new ByteArrayOutputStream();

        // The envelope is serialized and then reparsed so the signer works on a plain W3C DOM
        // Document instead of the Axis SOAP object.
        soapMessage.writeTo(bao);
        bao.close();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required: without it, the getElementsByTagNameNS lookup for
        // Header below would find nothing.
        factory.setNamespaceAware(true);

        Document SOAPPartDocument = factory.newDocumentBuilder().parse(
                new InputSource(new ByteArrayInputStream(bao.toByteArray())));

        //----------------------------------------------------------------------------------------
        //  -- Sign SOAP Message here                                                            --
        //----------------------------------------------------------------------------------------
        int pklen = PrivateKeyStructure.getPkLen(privateKey);

        XMLDSigner signature = new XMLDSigner();
        // The algorithm follows the key length: 1024 selects rsa-sha1, and any other length, such
        // as 2048, selects rsa-sha256.
        signature.setEnvelope(SOAPPartDocument, pklen == 1024 ? "rsa-sha1" : "rsa-sha256");

        //----------------------------------------------------------------------------------------
        //  -- Make wsse:Security element under SOAP Header                                      --
        //----------------------------------------------------------------------------------------	
        Element signatureEleSE = SOAPPartDocument
                .createElementNS(
                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                        "wsse:Security");

        // The DER-encoded certificate is Base64-encoded, wrapped in newlines and becomes the text
        // of the BinarySecurityToken.
        String certValue = "\n" + Base64.encode(cert.getEncoded()) + "\n";
        
        Element signatureEleBS = SOAPPartDocument
                .createElementNS(
                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
                        "wsse:BinarySecurityToken");

        signatureEleBS
                .setAttributeNS(
                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                        "EncodingType",
                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
        signatureEleBS
                .setAttributeNS(
                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                        "ValueType",
                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#X509v3");
        // The Id "X509Token" must match the "#X509Token" URI of the wsse:Reference built below,
        // which is how the signature points at this token.
        signatureEleBS
                .setAttributeNS(
                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
                        "wsu:Id", "X509Token");
        signatureEleBS.appendChild(SOAPPartDocument.createTextNode(certValue));

        signatureEleSE.appendChild(signatureEleBS);

        NodeList msgHeaderList = SOAPPartDocument.getElementsByTagNameNS(
                "http://schemas.xmlsoap.org/soap/envelope/", "Header");

        // The envelope got a Header at creation, so item(0) is that SOAP 1.1 header; the Security
        // block is appended after the wsa:Action element.
        Node msgHeaderNew = msgHeaderList.item(0);
        msgHeaderNew.appendChild(signatureEleSE);

        // The signer's element goes into Security after the token, so the token precedes the
        // signature inside the header.
        Element el = signature.getElement();
        signatureEleSE.appendChild(el);

        //Generate KeyInfo	
        Element knod = SOAPPartDocument.createElement("ds:KeyInfo");
        Element tokenNod = SOAPPartDocument
                .createElementNS(
                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                        "wsse:SecurityTokenReference");
        knod.appendChild(tokenNod);

        Element refNod = SOAPPartDocument
                .createElementNS(
                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                        "wsse:Reference");
        refNod.setAttribute("URI", "#X509Token");
        tokenNod.appendChild(refNod);

        // KeyInfo points at the token by reference instead of holding the certificate again, and
        // it is attached before signSwA runs.
        el.appendChild(knod);

        // The key and certificate are handed over before signSwA is called.
        signature.setKeyInfo(privateKey, cert);
        signature.signSwA();

        // The DOM is wrapped only after signSwA returns, so whatever the signer added to
        // SOAPPartDocument is part of the message that gets sent.
        DOMSource domSource = new DOMSource(SOAPPartDocument);
        MessageFactoryImpl signedMessageImpl = new MessageFactoryImpl();
        SOAPMessage signed = signedMessageImpl.createMessage();
        // The Axis factory builds an Axis Message here, which is what lets requestCert cast the
        // result to Message.
        signed.getSOAPPart().setContent(domSource);

        return signed;
    }

    /**
     * SOAP 메시지 전송
     * @param message
     * @return the org.apache.axis.Message
     * @exception Exception pass exception
     */
    private org.apache.axis.Message sendToNTS(Message message) throws Exception {
        // A new Service and Call are created for every request; nothing is reused between calls.
        Service service = new Service();
        Call call = (Call) service.createCall();
        org.apache.axis.Message resMsg = null;

        try {
            if (endPoint == null || endPoint.trim().length() == 0) {
                throw new Exception("Cannot find EndPoint URL in WebService Config Info !!!");
            }

            call.setTargetEndpointAddress(new URL(endPoint));
            // This turns off the Axis mustUnderstand header check for this call.
            call.setProperty("call.CheckMustUnderstand", new Boolean(false));

            // The message is sent as built, and after the call the context's current message is
            // the reply.
            call.invoke(message);

            MessageContext messageContext = call.getMessageContext();
            resMsg = messageContext.getCurrentMessage();
            return resMsg;

        } catch (AxisFault axisfault) {
            // AxisFault is rethrown unchanged; any other exception passes to the caller without
            // being caught.
            throw axisfault;
        }
    }

    /**
     * SOAP Namespace 지정
     * @param soapEnv
     */
    private void initNamespace(SOAPEnvelope soapEnv) throws Exception {
        try {
            //------------------------------------------------------------------------------------------
            //  Define Name space here
            //------------------------------------------------------------------------------------------
            soapEnv.addNamespaceDeclaration("ds", "http://www.w3.org/2000/09/xmldsig#");
            soapEnv.addNamespaceDeclaration("wsa", "http://www.w3.org/2005/08/addressing");
            soapEnv.addNamespaceDeclaration("wsse",
                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
            soapEnv.addNamespaceDeclaration("wsu",
                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
        } catch (Exception exception) {
            // Failures are rethrown unchanged, so generateSignedSoap stops before any header or
            // body content is added.
            throw exception;
        }
    }

}
