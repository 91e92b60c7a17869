/*
 * Exercises placeholder resolution in TileData and the substring rules of Placeholder.
 */
package de.velrovo.dropzone;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TileDataTest {

    @Test
    void lineResolvesPlaceholdersWithSubstringAndModifiers() {
        TileData data = new TileData();
        data.dbLookup = "{File.Name(2,3|U)}-{Text.Nr(|T)}-{Missing}-{Multi}";
        Map<String, String> items = Map.of(
                "File.Name", "invoice", "Text.Nr", "  42 ", "Multi", "b\u00b6a");
        // "invoice" from index 2 for 3 characters gives "nvo", and U upper-cases it; T trims "  42
        // " to "42"; an unknown key gives empty text; the ¶ value yields "a", the part after the
        // marker.
        assertEquals("NVO-42--a", data.resolveDbLookup(items));
    }

    @Test
    void placeholderTakesTextFromTheEnd() {
        // With E the start counts from the end: 7 - 5 = index 2, and three characters give "voi".
        assertEquals("voi", new Placeholder("X(5,3|E)").apply("invoice"));
        assertEquals("ice", new Placeholder("X(0,3)").apply("invoice"));
        assertEquals("ice", new Placeholder("X(3|E)").apply("invoice"));
        assertEquals("invoice", new Placeholder("X(0)").apply("invoice"));
    }
}
