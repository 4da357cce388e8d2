/*
 * Checks that FileSdcard, after the game's start has run its init, stores named string values and
 * a register count and reads them back unchanged, including non-ASCII text. Entries never written
 * read as an empty string and as zero.
 */
package org.cocos2dx.lua.tools;

import static org.junit.Assert.assertEquals;

import org.cocos2dx.lua.AppActivityTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Files the game keeps on the sdcard. */
@RunWith(RobolectricTestRunner.class)
public class FileSdcardTest {

    @Before
    public void startGame() throws Exception {
        // Starting the game runs FileSdcard.init before any of the static calls below.
        AppActivityTest.start();
    }

    @Test
    public void writtenFilesAndRegisterCountReadBack() {
        FileSdcard.writeFile("uid", "10086");
        FileSdcard.writeFile("name", "玩家 one");
        FileSdcard.writeRegisterCount(3);

        assertEquals("10086", FileSdcard.readFile("uid"));
        assertEquals("玩家 one", FileSdcard.readFile("name"));
        // The register count round-trips as an int, separately from the named string files.
        assertEquals(3, FileSdcard.readRegisterCount());
    }

    @Test
    public void missingFilesReadAsEmptyAndZero() {
        assertEquals("", FileSdcard.readFile("never-written"));
        assertEquals(0, FileSdcard.readRegisterCount());
    }
}
