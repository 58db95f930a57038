/*
 * Exercises FileSystemUtils. YAML dump and load round-trip a Lombok bean, and blank YAML gives a
 * bean with null fields. JSON round-trips through a TypeReference, and pipe copies text line by
 * line. tVerse walks a tree in the given order, calling one callback as it enters each path and
 * another as it leaves each folder, and stops when the first callback answers false.
 */
package io.github.callazo.gitSql;

import com.fasterxml.jackson.core.type.TypeReference;
import lombok.Data;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class FileSystemUtilsTest {

    @Data
    public static class Meta {
        private String name;
        private Integer size;
    }

    @Test
    void yamlRoundTripAndBlankGivesDefaults() {
        Meta meta = new Meta();
        meta.setName("gitSql");
        meta.setSize(3);
        StringWriter yaml = new StringWriter();
        FileSystemUtils.dumpYaml(meta, yaml);

        assertEquals(meta, FileSystemUtils.loadYaml(new StringReader(yaml.toString()), Meta.class));
        // Whitespace-only input yields a new bean whose fields are all null, not a null bean.
        Meta blank = FileSystemUtils.loadYaml(new StringReader("  \n"), Meta.class);
        assertNull(blank.getName());
        assertNull(blank.getSize());
    }

    @Test
    void jsonAndPipe() {
        Map<String, Integer> read = FileSystemUtils.readJson(FileSystemUtils.toJson(Map.of("a", 1)), new TypeReference<>() {
        });
        assertEquals(Map.of("a", 1), read);

        StringWriter dest = new StringWriter();
        FileSystemUtils.pipe(new StringReader("x\ny"), dest);
        // Each line, including the last one that had no newline in the input, ends with the
        // platform line separator.
        assertEquals("x" + System.lineSeparator() + "y" + System.lineSeparator(), dest.toString());
    }

    @Test
    void tVerseVisitsFilesFirstAndStopsWhenAsked(@TempDir Path root) throws Exception {
        Files.createDirectories(root.resolve("d/e"));
        Files.writeString(root.resolve("d/e/f.txt"), "");
        Files.writeString(root.resolve("z.txt"), "");
        // filesFirst puts files before folders, and natural order breaks ties, so the visit order
        // is fixed.
        Comparator<Path> sorting = FileSystemUtils.filesFirst().thenComparing(Comparator.naturalOrder());

        List<String> seen = new ArrayList<>();
        List<String> left = new ArrayList<>();
        FileSystemUtils.tVerse(root, p -> seen.add(root.relativize(p).toString()), p -> left.add(root.relativize(p).toString()), sorting);
        // Files of a folder come before its subfolders, and each folder is seen before its
        // contents: z.txt, then d, d/e, and d/e/f.txt.
        assertEquals(List.of("z.txt", "d", "d/e", "d/e/f.txt"), seen);
        // Only folders are reported on leaving, innermost first, and the root itself is not
        // reported.
        assertEquals(List.of("d/e", "d"), left);

        seen.clear();
        // Answering false at the first entry, z.txt in the root, ends the whole walk, so d is
        // never entered.
        FileSystemUtils.tVerse(root, p -> {
            seen.add(root.relativize(p).toString());
            return false;
        }, p -> {
        }, sorting);
        assertEquals(List.of("z.txt"), seen);
    }
}
