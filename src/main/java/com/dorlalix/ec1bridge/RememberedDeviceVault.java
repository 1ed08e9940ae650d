/*
 * Stores string values, one encrypted file per 64-hex-character key, in the app's no-backup
 * directory. write encrypts with AES-GCM under a single Android Keystore key, binding the key name
 * as associated data, and swaps the file in through AtomicFile; read reverses this and remove
 * deletes the file. The Keystore key is created only by a write that finds no existing file, and
 * all three methods are synchronized on the class, so file access is serialized within the
 * process.
 */
package com.dorlalix.ec1bridge;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Synchronous app-private vault for remembered-device values.
 *
 * <p>
 * Values are stored as one atomically swapped file per partition key. AES-GCM uses one
 * non-exportable Android Keystore key and authenticates the partition as associated data.
 * </p>
 */
public final class RememberedDeviceVault
{
    /**
     * The one Keystore key shared by every entry; with another alias, read of existing files fails
     * with secure_store_key_unavailable.
     */
    private static final String KEY_ALIAS = "ec1.remembered-device.v1";
    /**
     * First byte of every file; read rejects any other value.
     */
    private static final int FORMAT_VERSION = 1;
    /**
     * write rejects a cipher-generated IV of any other length.
     */
    private static final int IV_BYTES = 12;

    private RememberedDeviceVault()
    {
    }

    /**
     * Accepts only exactly 64 lower-case hex characters, which keeps storeKey a plain file name,
     * and maps it to ec1-device-auth/<storeKey>.gcm under the no-backup directory, creating the
     * directory on first use.
     */
    private static AtomicFile file(Context context, String storeKey) throws Exception
    {
        if (storeKey == null || !storeKey.matches("[a-f0-9]{64}"))
        {
            throw new Exception("invalid_store_key");
        }
        File directory = new File(context.getNoBackupFilesDir(), "ec1-device-auth");
        if (!directory.exists() && !directory.mkdirs())
        {
            throw new Exception("secure_store_unavailable");
        }
        return new AtomicFile(new File(directory, storeKey + ".gcm"));
    }

    /**
     * Loads the Keystore key, creating it only when create is true; otherwise a missing key throws
     * secure_store_key_unavailable.
     */
    private static SecretKey secret(boolean create) throws Exception
    {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY_ALIAS))
        {
            return (SecretKey) store.getKey(KEY_ALIAS, null);
        }
        if (!create)
        {
            throw new Exception("secure_store_key_unavailable");
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    /**
     * Returns null when neither the file nor its backup exists; a present file whose key is gone
     * throws instead.
     */
    public static synchronized String read(Context context, String storeKey) throws Exception
    {
        AtomicFile item = file(context, storeKey);
        // AtomicFile keeps a .bak copy during a write and readFully falls back to it, so the
        // backup alone also counts as a stored value.
        if (!item.getBaseFile().exists() && !new File(item.getBaseFile().getPath() + ".bak").exists())
        {
            return null;
        }
        byte[] bytes = item.readFully();
        // The minimum is 29 bytes: one version byte, 12 IV bytes and the 16-byte GCM tag.
        if (bytes.length < 1 + IV_BYTES + 16 || bytes[0] != FORMAT_VERSION)
        {
            throw new Exception("secure_store_invalid");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.DECRYPT_MODE,
            secret(false),
            new GCMParameterSpec(128, Arrays.copyOfRange(bytes, 1, 1 + IV_BYTES)));
        // The store key is the associated data, so a file renamed to another key fails the tag
        // check in doFinal.
        cipher.updateAAD(storeKey.getBytes(StandardCharsets.UTF_8));
        // Ciphertext and tag start after the version byte and IV, at offset 13.
        byte[] decrypted = cipher.doFinal(bytes, 1 + IV_BYTES, bytes.length - 1 - IV_BYTES);
        try
        {
            return new String(decrypted, StandardCharsets.UTF_8);
        }
        finally
        {
            // Zeroes the plaintext bytes; the returned String still holds the value.
            Arrays.fill(decrypted, (byte) 0);
        }
    }

    public static synchronized String write(Context context, String storeKey, String value) throws Exception
    {
        AtomicFile item = file(context, storeKey);
        boolean existing = item.getBaseFile().exists() || new File(item.getBaseFile().getPath() + ".bak").exists();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key is generated only when no file exists yet; with a file present but the key gone
        // this throws instead of creating a key that could not read the old file.
        cipher.init(Cipher.ENCRYPT_MODE, secret(!existing));
        cipher.updateAAD(storeKey.getBytes(StandardCharsets.UTF_8));
        byte[] raw = value.getBytes(StandardCharsets.UTF_8);
        byte[] encrypted;
        try
        {
            encrypted = cipher.doFinal(raw);
        }
        finally
        {
            Arrays.fill(raw, (byte) 0);
        }
        // The IV is stored unencrypted ahead of the ciphertext because read needs it.
        byte[] iv = cipher.getIV();
        if (iv.length != IV_BYTES)
        {
            throw new Exception("secure_store_invalid_iv");
        }

        FileOutputStream output = null;
        try
        {
            // Layout is version byte, IV, then ciphertext with tag; finishWrite swaps it into
            // place and the method returns an empty string.
            output = item.startWrite();
            output.write(FORMAT_VERSION);
            output.write(iv);
            output.write(encrypted);
            item.finishWrite(output);
            return "";
        }
        catch (Exception e)
        {
            if (output != null)
            {
                // failWrite discards the partial file and keeps the previous contents.
                item.failWrite(output);
            }
            throw e;
        }
    }

    public static synchronized String remove(Context context, String storeKey) throws Exception
    {
        // Deletes the file and its backup, then checks that neither remains; removing an absent
        // entry succeeds.
        AtomicFile item = file(context, storeKey);
        item.delete();
        if (item.getBaseFile().exists() || new File(item.getBaseFile().getPath() + ".bak").exists())
        {
            throw new Exception("secure_store_unavailable");
        }
        return "";
    }
}
