/*
 * Verifies an RSA signature by running the raw public-key operation and comparing the whole
 * recovered block against a locally built encoding of the message digest, rather than parsing the
 * recovered padding. Keys whose modulus is under 256 bytes are rejected before any cryptography
 * runs. So are signatures of the wrong length and signatures not below the modulus.
 */
package com.lorrorex.games;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

/** Exact, validating PKCS#1 v1.5 SHA-256 signature verification. */
final class OfflineSignature {
    /* SHA-256 DigestInfo prefix; the 32-byte digest follows verbatim. */
    private static final byte[] SHA256_DER = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60,
            (byte) 0x86, 0x48, 1, 101, 3, 4, 2, 1, 5, 0, 4, 0x20};

    static boolean exact(PublicKey key, byte[] message, byte[] signature)
            throws GeneralSecurityException {
        if (!(key instanceof RSAPublicKey)) return false;
        int length = ((RSAPublicKey) key).getModulus().bitLength();
        // Rounds the bit count up to whole bytes, so a 2048-bit modulus gives 256.
        length = (length + 7) / 8;
        if (length < 256 || signature.length != length
                || new BigInteger(1, signature).compareTo(((RSAPublicKey) key).getModulus()) >= 0)
            return false;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(message);
        byte[] expected = new byte[length];
        expected[1] = 1;
        // For a 256-byte key, 256 - 19 - 32 - 1 = 204. Bytes 2..203 become 0xff and byte 204 stays
        // 0 as the separator. The prefix fills 205..223 and the digest 224..255, while byte 0 also
        // stays 0.
        int padding = length - SHA256_DER.length - digest.length - 1;
        // Requires at least eight 0xff bytes.
        if (padding < 10) return false;
        Arrays.fill(expected, 2, padding, (byte) 0xff);
        System.arraycopy(SHA256_DER, 0, expected, padding + 1, SHA256_DER.length);
        System.arraycopy(digest, 0, expected, padding + 1 + SHA256_DER.length, digest.length);

        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] recovered = cipher.doFinal(signature);
        if (recovered.length != length) return false;
        int difference = 0;
        // ORs every byte difference instead of stopping at the first mismatch, so the loop always
        // runs over all length bytes.
        for (int i = 0; i < length; i++) difference |= recovered[i] ^ expected[i];
        return difference == 0;
    }
}
