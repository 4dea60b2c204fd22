/*
 * Encrypts and decrypts text with AES, using a key derived from a password. Both directions call
 * generateKey, which seeds a SHA1PRNG SecureRandom from the password bytes and lets a KeyGenerator
 * draw a 128-bit key from it. The ciphertext bytes are carried as uppercase hex. Decryption only
 * works if the same password yields the same key bytes, so both sides must run with the same
 * provider behaviour.
 */
package dormerix.shifttable.cipher;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class PasswordCipher {
    /**
     * Encrypt a plainText with a password
     */
    public static String encrypt(String password, String plainText)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] rawKey = generateKey(password.getBytes());
        byte[] result = aesEncrypt(rawKey, plainText.getBytes());
        return bytesToHex(result);
    }

    private static final String HEX_CHARS = "0123456789ABCDEF";

    /**
     * Splits the byte into its high and low 4-bit halves and writes the matching hex digits.
     * Example: 0xA7 gives 'A' and then '7'. Masking with 0xf0 before the shift keeps sign
     * extension out of the high half.
     */
    private static void appendHexPair(StringBuffer hex, byte b) {
        int highNybble = (b & 0xf0) >> 4;
        int lowNybble = b & 0x0f;

        hex.append(HEX_CHARS.charAt(highNybble));
        hex.append(HEX_CHARS.charAt(lowNybble));
    }

    /**
     * Integer.valueOf with radix 16 accepts both upper and lower case digits, so the uppercase
     * output of bytesToHex parses back. A trailing odd character is ignored.
     */
    private static byte[] hexToBytes(String input) {
        byte[] encrypted = new byte[input.length() / 2];
        for (int i = 0; i < encrypted.length; i++) {
            String currentByte = input.substring(2 * i, 2 * i + 2);
            int currentByteValue = Integer.valueOf(currentByte, 16);
            byte b = (byte) currentByteValue;
            encrypted[i] = b;
        }
        return encrypted;
    }

    private static byte[] generateKey(byte[] password)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        // The key depends only on the seed given to sr. The generator is created with an explicit
        // provider name, and getInstance throws NoSuchProviderException if no provider of that
        // name is installed.
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        sr.setSeed(password);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        return raw;
    }

    private static byte[] aesEncrypt(byte[] raw, byte[] clear)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // Uses the "AES" transformation string with no mode or padding, so the provider's defaults
        // apply. aesDecrypt must use the same string for the two directions to match.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    /**
     * Decrypt a cipherText with a password
     */
    public static String decrypt(String password, String cipherText)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The key is rebuilt from the password rather than stored. A wrong password usually
        // surfaces as BadPaddingException from doFinal.
        byte[] rawKey = generateKey(password.getBytes());
        byte[] enc = hexToBytes(cipherText);
        byte[] result = aesDecrypt(rawKey, enc);
        return new String(result);
    }

    private static String bytesToHex(byte[] data) {
        // A null array gives an empty string instead of throwing.
        if (data == null) {
            return "";
        }
        int len = data.length;
        StringBuffer hex = new StringBuffer(len * 2);
        for (int i = 0; i < data.length; i++) {
            appendHexPair(hex, data[i]);
        }
        return hex.toString();
    }

    private static byte[] aesDecrypt(byte[] raw, byte[] clear)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(clear);
        return decrypted;
    }
}
