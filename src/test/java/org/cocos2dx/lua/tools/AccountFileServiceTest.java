/*
 * Checks that AccountFileService reads the game's saved-accounts file into a JSON list. The test
 * writes that file itself with a password-based cipher, using the service's own key and file name,
 * lays out records as the reader parses them, and compares the exact JSON string. A second test
 * shows that an absent file yields an empty string.
 */
package org.cocos2dx.lua.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.cocos2dx.lua.AppActivityTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The saved accounts file, in its own encrypted record format. */
@RunWith(RobolectricTestRunner.class)
public class AccountFileServiceTest {

    private Activity game;

    @Before
    public void startGame() throws Exception {
        game = AppActivityTest.start();
    }

    @Test
    public void savedAccountsDecryptToAJsonList() throws Exception {
        // The file is encrypted with PBEWithMD5AndDES under the service's key, and its salt and
        // iteration count come from the parameter spec below.
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("PBEWithMD5AndDES")
                        .generateSecret(new PBEKeySpec(AccountFileService.passwordkey.toCharArray())),
                new PBEParameterSpec("12345678".getBytes(), 1000));
        DataOutputStream out = new DataOutputStream(new CipherOutputStream(
                new FileOutputStream(new File(game.getFilesDir(), AccountFileService.filename)), cipher));
        // Record layout: an int count, then for each record a flag byte followed by two UTF
        // strings, account then password.
        out.writeInt(2);
        out.writeByte(1);
        out.writeUTF("player1");
        out.writeUTF("secret1");
        out.writeByte(1);
        // A non-ASCII account and a password containing a quote and a backslash show that both
        // characters are escaped in the JSON output.
        out.writeUTF("玩家2");
        out.writeUTF("se\"cr\\et2");
        out.close();

        assertEquals("[{\"account\":\"player1\",\"password\":\"secret1\"},"
                        + "{\"account\":\"玩家2\",\"password\":\"se\\\"cr\\\\et2\"}]",
                new AccountFileService(game).fileReadAccountRecordList());
        // After reading, no temporary file may be left in the files directory.
        assertFalse(new File(game.getFilesDir(), "accountTemp.txt").exists());
    }

    @Test
    public void noSavedAccountsGiveEmpty() throws Exception {
        // With no file at all, the result is an empty string, not an empty JSON list.
        assertEquals("", new AccountFileService(game).fileReadAccountRecordList());
    }
}
