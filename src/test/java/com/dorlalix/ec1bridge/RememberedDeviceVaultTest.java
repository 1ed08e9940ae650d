/*
 * Checks RememberedDeviceVault, which keeps each value encrypted in a file named by its store key
 * under the no-backup folder "ec1-device-auth". Its key comes from the AndroidKeyStore provider
 * installed in setUp. From the assertions: write and remove return "" on success, read returns
 * null when no entry exists, and read and write throw with a message naming the error. The tests
 * cover a round trip, an empty value, store-key validation, a file moved to another store key, and
 * the keystore key going missing.
 */
package com.dorlalix.ec1bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;

import javax.crypto.AEADBadTagException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class RememberedDeviceVaultTest
{
    /**
     * A store key is 64 lowercase hex characters; null and the uppercase form are rejected below.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private static final String OTHER_KEY = "fedcba9876543210fedcba9876543210fedcba9876543210fedcba9876543210";

    private Context context;

    @Before
    public void setUp()
    {
        // Security.addProvider does nothing and returns -1 when a provider of that name is already
        // installed, so repeated setUp calls keep one provider.
        Security.addProvider(new AndroidKeyStoreProvider());
        context = RuntimeEnvironment.getApplication();
    }

    private File file(String storeKey)
    {
        // Builds the same path the vault writes to, so tests can read or copy the raw file.
        return new File(new File(context.getNoBackupFilesDir(), "ec1-device-auth"), storeKey + ".gcm");
    }

    @Test
    public void writeReadRemove() throws Exception
    {
        assertEquals("", RememberedDeviceVault.write(context, KEY, "device-secret"));

        assertEquals("device-secret", RememberedDeviceVault.read(context, KEY));
        // ISO-8859-1 maps every byte to one char, so the search would find the value if it were
        // stored as plain text.
        assertFalse(new String(Files.readAllBytes(file(KEY).toPath()), StandardCharsets.ISO_8859_1).contains("device-secret"));
        assertEquals("", RememberedDeviceVault.remove(context, KEY));
        assertNull(RememberedDeviceVault.read(context, KEY));
    }

    @Test
    public void emptyValueReadsBack() throws Exception
    {
        RememberedDeviceVault.write(context, KEY, "");

        assertEquals("", RememberedDeviceVault.read(context, KEY));
    }

    @Test
    public void storeKeyMustBe64LowercaseHex()
    {
        for (String bad : new String[] {null, KEY.toUpperCase()})
        {
            Exception e = assertThrows(Exception.class, () -> RememberedDeviceVault.write(context, bad, "v"));
            assertEquals("invalid_store_key", e.getMessage());
        }
    }

    @Test
    public void fileCopiedUnderAnotherKeyFailsToDecrypt() throws Exception
    {
        RememberedDeviceVault.write(context, KEY, "device-secret");
        // The copy under OTHER_KEY must fail authentication, so a ciphertext is tied to the store
        // key it was written under.
        Files.copy(file(KEY).toPath(), file(OTHER_KEY).toPath());

        assertThrows(AEADBadTagException.class, () -> RememberedDeviceVault.read(context, OTHER_KEY));
    }

    @Test
    public void lostKeystoreKeyNeedsRemoveBeforeWrite() throws Exception
    {
        RememberedDeviceVault.write(context, KEY, "device-secret");
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Deletes the keystore entry under the alias the vault uses; the file stays behind but can
        // no longer be decrypted.
        store.deleteEntry("ec1.remembered-device.v1");

        assertEquals("secure_store_key_unavailable",
            assertThrows(Exception.class, () -> RememberedDeviceVault.read(context, KEY)).getMessage());
        // Write also refuses while the old file is there, instead of replacing it.
        assertEquals("secure_store_key_unavailable",
            assertThrows(Exception.class, () -> RememberedDeviceVault.write(context, KEY, "new")).getMessage());
        // After remove, write succeeds with a new key and the value reads back.
        RememberedDeviceVault.remove(context, KEY);
        RememberedDeviceVault.write(context, KEY, "new");
        assertEquals("new", RememberedDeviceVault.read(context, KEY));
    }
}
