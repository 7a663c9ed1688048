package com.ixtemex.niagara.capture.bundle;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Objects;
import java.util.logging.Logger;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Encrypts a bundle zip for the holder of an RSA private key (hybrid RSA-OAEP + AES-GCM).
 *
 * <p>Each call draws a fresh AES-256 key and a fresh 12-byte IV, encrypts the whole zip with
 * {@code AES/GCM/NoPadding} (128-bit tag, no additional authenticated data) and wraps the AES key
 * with {@code RSA/ECB/OAEPWithSHA-256AndMGF1Padding} (OAEP digest SHA-256, MGF1 with SHA-256,
 * empty label).
 *
 * <p>Output file layout (".optg1", all integers big-endian):
 * <pre>
 * offset  size  content
 * 0       4     magic, ASCII "OPTG" (0x4F 0x50 0x54 0x47)
 * 4       1     format version, 0x01
 * 5       2     N = length of the wrapped key in bytes (unsigned; the RSA modulus size,
 *               e.g. 256 for a 2048-bit key)
 * 7       N     AES-256 key wrapped with RSA-OAEP as above
 * 7+N     12    GCM IV (nonce)
 * 19+N    rest  AES-GCM ciphertext of the zip, followed by the 16-byte GCM tag
 * </pre>
 *
 * <p>To decrypt: check magic and version, read N, unwrap the key with the private key using the
 * same OAEP parameters, then decrypt the rest with {@code AES/GCM/NoPadding}, the IV and a 128-bit
 * tag length; the result is the original zip.
 */
public class BundleEncryptor {
    private static final Logger LOG = Logger.getLogger(BundleEncryptor.class.getName());

    /** File magic, ASCII "OPTG". */
    private static final byte[] MAGIC = {'O', 'P', 'T', 'G'};
    /** Format version written after the magic. */
    private static final int VERSION = 1;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec(
        "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    private final PublicKey publicKey;
    private final SecureRandom random = new SecureRandom();

    /**
     * @param publicKey RSA public key of the recipient
     */
    public BundleEncryptor(PublicKey publicKey) {
        this.publicKey = Objects.requireNonNull(publicKey, "publicKey required");
    }

    /**
     * Reads an RSA public key from PEM text holding a
     * {@code -----BEGIN PUBLIC KEY-----} (X.509 SubjectPublicKeyInfo) block. The stream is not
     * closed.
     *
     * @throws IOException if the stream cannot be read or holds no such block
     * @throws GeneralSecurityException if the block is not a valid RSA public key
     */
    public static PublicKey loadPublicKey(InputStream in) throws IOException, GeneralSecurityException {
        String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        String begin = "-----BEGIN PUBLIC KEY-----";
        String end = "-----END PUBLIC KEY-----";
        int from = pem.indexOf(begin);
        int to = pem.indexOf(end);
        if (from < 0 || to < from) {
            throw new IOException("No PEM PUBLIC KEY block found");
        }
        String base64 = pem.substring(from + begin.length(), to).replaceAll("\\s", "");
        byte[] der;
        try {
            der = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new IOException("PEM PUBLIC KEY block is not valid Base64", e);
        }
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    /**
     * Writes the encrypted form of {@code zipFile} to {@code outFile} in the layout described on
     * this class. The input file is left as it is; on failure outFile may hold a partial file.
     *
     * @throws IOException if reading or writing fails
     * @throws GeneralSecurityException if the key cannot wrap the AES key or a cipher is missing
     */
    public void encryptBundle(File zipFile, File outFile) throws IOException, GeneralSecurityException {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(256, random);
        SecretKey aesKey = keyGen.generateKey();
        byte[] iv = new byte[IV_BYTES];
        random.nextBytes(iv);

        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.WRAP_MODE, publicKey, OAEP, random);
        byte[] wrappedKey = rsa.wrap(aesKey);

        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(TAG_BITS, iv));

        try (OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(outFile))) {
            DataOutputStream header = new DataOutputStream(fileOut);
            header.write(MAGIC);
            header.writeByte(VERSION);
            header.writeShort(wrappedKey.length);
            header.write(wrappedKey);
            header.write(iv);
            header.flush();
            // Closing the cipher stream writes the final block and the GCM tag.
            try (OutputStream cipherOut = new CipherOutputStream(fileOut, aes)) {
                Files.copy(zipFile.toPath(), cipherOut);
            }
        }
        LOG.fine("[IxtemexCapture] Bundle encrypted: " + zipFile.getName() + " -> " + outFile.getName()
            + " (" + outFile.length() + " bytes)");
    }
}
