/*
 * Exercises the static helpers in DzUtils with JUnit: number cleanup, file name cleaning and
 * renumbering, file validity and folder-mask markers. The tests that touch the disk work in a
 * JUnit temporary directory.
 */
package de.velrovo.dropzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DzUtilsTest {

    @Test
    void numberKeepsOnlyTheLastSeparator() {
        // A separator that repeats, as in "1.000.000", is removed entirely, while mixed separators
        // keep only the last one, so "1.000,50" becomes "1000,50"; a single separator as in "12,5"
        // stays.
        assertEquals("1000000", DzUtils.clearNumber("1.000.000"));
        assertEquals("1000,50", DzUtils.clearNumber("1.000,50"));
        assertEquals("1000.50", DzUtils.clearNumber("1,000.50"));
        assertEquals("12,5", DzUtils.clearNumber("12,5"));
    }

    @Test
    void fileNamesAreCleanedAndRenumbered(@TempDir Path dir) throws IOException {
        // Each of '/', ':' and '?' is expected to become an underscore, while the extension is
        // left intact.
        assertEquals("a_b_c_.pdf", DzUtils.clearName("a/b:c?.pdf"));
        // The counter goes in parentheses before the extension, or at the very end when the name
        // has none.
        assertEquals("doc(2).pdf", DzUtils.renumberFileName("doc.pdf", 2));
        assertEquals("doc(1)", DzUtils.renumberFileName("doc", 1));
        Files.writeString(dir.resolve("doc.pdf"), "x");
        // For an existing doc.pdf, renumberFile is expected to hand back a file named with counter
        // 1.
        assertEquals("doc(1).pdf", DzUtils.renumberFile(dir.resolve("doc.pdf").toFile()).getName());
    }

    @Test
    void validFileNeedsContentAndShortExtension(@TempDir Path dir) throws IOException {
        // Each of the first three files breaks one rule (zero bytes, no extension, an overlong
        // extension), while a.pdf with one byte passes.
        File empty = Files.createFile(dir.resolve("empty.pdf")).toFile();
        File noExt = Files.writeString(dir.resolve("noext"), "x").toFile();
        File longExt = Files.writeString(dir.resolve("a.verylongext"), "x").toFile();
        File ok = Files.writeString(dir.resolve("a.pdf"), "x").toFile();
        assertFalse(DzUtils.isValidFile(empty));
        assertFalse(DzUtils.isValidFile(noExt));
        assertFalse(DzUtils.isValidFile(longExt));
        assertTrue(DzUtils.isValidFile(ok));
    }

    @Test
    void folderMaskMarkerIsRecognisedAndRemoved() {
        // A trailing " (*)" marks a folder destination, and cleanupMaskName strips it along with
        // the space; names without it come back unchanged.
        assertTrue(DzUtils.isFolderDestination("Project (*)"));
        assertEquals("Project", DzUtils.cleanupMaskName("Project (*)"));
        assertEquals("Invoice", DzUtils.cleanupMaskName("Invoice"));
    }
}
