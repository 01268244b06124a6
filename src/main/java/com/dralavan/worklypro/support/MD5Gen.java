/*
 * Turns a string or byte array into an MD5-based name for cached images: the 16-byte digest is
 * read as a signed big integer, made non-negative, and written in base 36 using digits and
 * lowercase letters.
 */
package com.dralavan.worklypro.support;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Gen implements FileNameGenerator {
    static final String TAG = MD5Gen.class.getSimpleName();
    private static final String HASH_ALGORITHM = "MD5";
    private static final int RADIX = 10 + 26; // 10 digits + 26 letters

    @Override
    public String generate(String imageUri) {
        byte[] md5 = getMD5(imageUri.getBytes());
        // abs() maps digests whose first byte has its top bit set onto positive values, so no
        // minus sign appears; leading zeros are dropped, so name lengths can vary.
        BigInteger bi = new BigInteger(md5).abs();
        return bi.toString(RADIX);
    }

    public String genMD5(byte[] bytes) {
        byte[] md5 = getMD5(bytes);
        BigInteger bi = new BigInteger(md5).abs();
        return bi.toString(RADIX);
    }

    /**
     * Returns null if the runtime has no MD5 provider.
     */
    public byte[] getMD5(byte[] data) {
        byte[] hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            digest.update(data);
            hash = digest.digest();
        } catch (NoSuchAlgorithmException nsae) {
        }
        return hash;
    }
}
