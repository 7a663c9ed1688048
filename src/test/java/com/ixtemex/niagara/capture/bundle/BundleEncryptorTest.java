package com.ixtemex.niagara.capture.bundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import static org.junit.jupiter.api.Assertions.*;

class BundleEncryptorTest {

    @TempDir
    File dir;

    @Test
    void encryptedBundleDecryptsWithThePrivateKeyPerTheDocumentedLayout() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pair.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";

        byte[] zipBytes = new byte[100_000];
        new Random(1).nextBytes(zipBytes);
        File zip = new File(dir, "st_1.zip");
        Files.write(zip.toPath(), zipBytes);
        File out = new File(dir, "st_1.optg1");

        new BundleEncryptor(BundleEncryptor.loadPublicKey(
                new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))).encryptBundle(zip, out);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(out.toPath())));
        byte[] magic = new byte[4];
        in.readFully(magic);
        assertEquals("OPTG", new String(magic, StandardCharsets.US_ASCII));
        assertEquals(1, in.readUnsignedByte());
        byte[] wrapped = new byte[in.readUnsignedShort()];
        assertEquals(256, wrapped.length);
        in.readFully(wrapped);
        byte[] iv = new byte[12];
        in.readFully(iv);
        byte[] cipherText = in.readAllBytes();
        assertEquals(zipBytes.length + 16, cipherText.length);

        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.UNWRAP_MODE, pair.getPrivate(), new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        Key aesKey = rsa.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
        assertEquals(32, aesKey.getEncoded().length);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
        assertArrayEquals(zipBytes, aes.doFinal(cipherText));
        assertTrue(Arrays.equals(zipBytes, Files.readAllBytes(zip.toPath())), "input zip left as it was");
    }
}
