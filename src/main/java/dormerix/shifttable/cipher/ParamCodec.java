/*
 * Turns a string into a hex string, and back, with two reversible byte passes. encrypt runs
 * chainEncode, then xorWithKey with the password bytes, then bytesToHex. decrypt undoes these
 * steps in reverse order: hexToBytes, xorWithKey, chainDecode. The two directions must use the
 * same password and apply the passes in mirrored order.
 */
package dormerix.shifttable.cipher;

public class ParamCodec {
    /**
     * An empty param makes chainEncode throw ArrayIndexOutOfBoundsException, since it indexes
     * buff.length - 1.
     */
    public static String encrypt(String password, String param) {
        byte[] buff = chainEncode(param);
        xorWithKey(buff, password);
        String ret = bytesToHex(buff);
        return ret;
    }

    /**
     * Inverse of chainEncode, working in place. The last byte is restored first, because every
     * earlier byte was XORed with the original value of the byte after it.
     */
    private static void chainDecode(byte[] buff) {
        // xor with 10101000
        int last = (0x00ff & (buff[buff.length - 1] ^ 0xA8));
        buff[buff.length - 1] = (byte) last;
        // chain decode 
        for (int i = buff.length - 2; i >= 0; i--) {
            // buff[i + 1] has already been restored by the step before, so it equals the key that
            // was used when encoding. Example: [0x03, 0xEA] gives last 0xEA ^ 0xA8 = 0x42, then
            // 0x03 ^ 0x42 = 0x41.
            int encodeKey = buff[i + 1];
            int temp = (0x00ff & (buff[i] ^ encodeKey));
            buff[i] = (byte) temp;
        }
    }

    /**
     * XORs each byte with the password bytes, cycling through them. XOR undoes itself, so the same
     * call serves both encrypt and decrypt. An empty password throws
     * ArrayIndexOutOfBoundsException on keyBuff[0].
     */
    private static void xorWithKey(byte[] buff, String password) {
        byte[] keyBuff = password.getBytes();

        int keyIndex = 0;
        for (int i = 0; i < buff.length; i++) {
            int key = keyBuff[keyIndex];
            int value = (0x00ff & (buff[i] ^ key));
            buff[i] = (byte) value;

            keyIndex++;
            if (keyIndex == keyBuff.length) {
                keyIndex = 0;
            }
        }
    }

    /**
     * The loop runs forward, so buff[i + 1] is still the original byte when it becomes the key.
     * Example: "AB" gives [0x41, 0x42], then [0x03, 0x42], then the last byte 0x42 ^ 0xA8 = 0xEA.
     */
    private static byte[] chainEncode(String param) {
        byte[] buff = toUtf8Bytes(param);
        // chain encode
        for (int i = 0; i < buff.length - 1; i++) {
            int encodeKey = buff[i + 1];
            int temp = (0x00ff & (buff[i] ^ encodeKey));
            buff[i] = (byte) temp;
        }
        // xor with 10101000
        int last = (0x00ff & (buff[buff.length - 1] ^ 0xA8));
        buff[buff.length - 1] = (byte) last;
        return buff;
    }

    public static String decrypt(String password, String buffer) {
        byte[] buff = hexToBytes(buffer);
        xorWithKey(buff, password);
        chainDecode(buff);
        // The bytes are turned into a String with the platform default charset, not the UTF-8 used
        // by toUtf8Bytes.
        return new String(buff);
    }

    private static String bytesToHex(byte[] char_array) {
        String hex_string = "";
        for (byte c : char_array) {
            String temp = Integer.toHexString((int) (c & 0xFF));
            // Pads to two digits so every byte takes exactly two characters, which hexToBytes
            // depends on.
            if (temp.length() == 1) {
                temp = "0" + temp;
            }

            hex_string = hex_string + temp;
        }
        return hex_string;
    }

    /**
     * Reads two characters per byte. A trailing odd character is ignored, and a non-hex pair
     * throws NumberFormatException.
     */
    private static byte[] hexToBytes(String hexString) {
        byte[] encrypted = new byte[hexString.length() / 2];
        for (int i = 0; i < encrypted.length; i++) {
            String currentByte = hexString.substring(2 * i, 2 * i + 2);
            int currentByteValue = Integer.valueOf(currentByte, 16);
            byte b = (byte) currentByteValue;
            encrypted[i] = b;
        }
        return encrypted;
    }

    private static byte[] toUtf8Bytes(String str) {
        byte[] b = null;
        try {
            // Falls back to the default charset only if the UTF-8 lookup throws.
            b = str.getBytes("UTF-8");
        } catch (Exception e) {
            b = str.getBytes();
        }
        return b;
    }

}
