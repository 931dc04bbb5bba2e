/*
 * Stand-in for the vendor security library's PrivateKeyStructure (no registry serves it).
 */
package com.b2bis.security.pkcs;

import java.security.PrivateKey;
import java.security.interfaces.RSAKey;

public class PrivateKeyStructure {

    /** The RSA key's modulus length in bits. */
    public static int getPkLen(PrivateKey key) {
        return ((RSAKey) key).getModulus().bitLength();
    }
}
