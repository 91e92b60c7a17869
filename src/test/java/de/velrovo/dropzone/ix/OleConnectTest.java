/*
 * Runs OleConnect with the system property eloclient.dir pointed at a JUnit temporary folder,
 * which is the folder Archive.defaultDir reads. Each test therefore starts from an empty archive
 * folder, and the archive is seeded on the first connection. restoreArchive puts back the earlier
 * value, or clears the property when there was none.
 */
package de.velrovo.dropzone.ix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jacob.com.Dispatch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OleConnectTest {

    @TempDir
    File archive;
    private String previousArchive;

    @BeforeEach
    void useOwnArchive() {
        previousArchive = System.getProperty("eloclient.dir");
        System.setProperty("eloclient.dir", archive.getPath());
    }

    @AfterEach
    void restoreArchive() {
        if (previousArchive == null) {
            System.clearProperty("eloclient.dir");
        } else {
            System.setProperty("eloclient.dir", previousArchive);
        }
    }

    private static OleConnect connect() {
        OleConnect con = new OleConnect();
        con.setParams(null, "Administrator", "elo", false);
        assertTrue(con.init());
        return con;
    }

    @Test
    void closeLogsOutOfTheClient() {
        OleConnect con = connect();
        // The client object is kept so it can still be asked after close. SelectView answers 1
        // only while a user is logged in.
        Dispatch client = con.oleComponent;
        assertEquals(1, Dispatch.call(client, "SelectView", 0).getInt());
        con.close();
        assertEquals(0, Dispatch.call(client, "SelectView", 0).getInt());
    }

    @Test
    void maskListOfAClientWithoutFastListMarksFolderMasks() throws Exception {
        // The first connection seeds client.properties with masks 0 to 4. The appended lines then
        // add an unnamed mask 5 with flags 24 (0x8 | 0x10) and make option 41 answer ERROR instead
        // of a mask list.
        connect().close();
        Files.writeString(new File(archive, "client.properties").toPath(), "option.41=ERROR\nmask.5.name=\n"
                + "mask.5.flags=24\n", StandardOpenOption.APPEND);
        OleConnect con = connect();
        // Mask 4 carries flag 0x400000 in the seed, and the expected list shows it with the suffix
        // " (*)".
        assertTrue(con.getMaskNames().contains("Project (*)"), con.getMaskNames().toString());
        assertTrue(con.getMaskNames().contains("Invoice"));
        assertTrue(con.getSearchMaskNames().contains("Invoice Search"));
        assertEquals("", con.getMaskGuid("Invoice"));
        assertFalse(con.getMaskNames().contains(""), "a mask without name is left out");
    }
}
