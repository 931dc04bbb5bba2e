/*
 * Stand-in for the vendor security library's CMSCryptoHelper (no registry serves it):
 * CMS EnvelopedData through BouncyCastle.
 */
package com.b2bis.security.crypto;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CMSCryptoHelper {

    private static final BouncyCastleProvider bc = new BouncyCastleProvider();

    /** DER EnvelopedData of content for the recipient (RSA key transport), encrypted with the cipher cipherOid names. */
    public byte[] doCipher(byte[] content, X509Certificate recipient, String cipherOid) throws Exception {
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient).setProvider(bc));
        return gen.generate(new CMSProcessableByteArray(content),
                new JceCMSContentEncryptorBuilder(new ASN1ObjectIdentifier(cipherOid)).setProvider(bc).build())
                .getEncoded();
    }

    /** The content of a DER EnvelopedData, for the recipient holding key. */
    public byte[] deCipher(byte[] envelopedData, PrivateKey key) throws Exception {
        RecipientInformation recipient = new CMSEnvelopedData(envelopedData).getRecipientInfos().iterator().next();
        return recipient.getContent(new JceKeyTransEnvelopedRecipient(key).setProvider(bc));
    }
}
