package kd.bos.ops.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Reads content that the app store encrypted with its RSA private key.
 */
public class RSAEncrypterUtil {

    private static final String ALGORITHM = "RSA";

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * @param base64 Base64 of an X.509 (SubjectPublicKeyInfo) encoded RSA public key
     */
    public static PublicKey getPublicKey(String base64) throws Exception {
        byte[] encoded = Base64.getMimeDecoder().decode(base64);
        return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * The content is a run of RSA blocks (each as long as the key's modulus), every block
     * encrypted on its own with the private key; the plain blocks join into UTF-8 text.
     */
    public static String decrypt(String base64, PublicKey key) throws Exception {
        byte[] data = Base64.getMimeDecoder().decode(base64);
        int blockSize = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (int off = 0; off < data.length; off += blockSize) {
            out.write(cipher.doFinal(data, off, Math.min(blockSize, data.length - off)));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
