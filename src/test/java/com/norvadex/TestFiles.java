/*
 * Helpers that lay out test datapacks and server folders on disk, as plain files or as zip
 * entries, from alternating name and content arguments. mcmeta supplies a minimal pack.mcmeta
 * body.
 */
package com.norvadex;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes the files of test datapacks and servers. */
public final class TestFiles {
    private TestFiles() {}

    /** Writes name/content pairs under root, creating folders as needed. */
    public static void write(Path root, String... namesAndContents) throws IOException {
        // Arguments come in pairs; with an odd count, the earlier pairs are written and the last
        // name then fails for lack of content.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            Path file = root.resolve(namesAndContents[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, namesAndContents[i + 1]);
        }
    }

    /** Writes name/content pairs as the entries of a zip file. */
    public static void zip(Path zipFile, String... namesAndContents) throws IOException {
        Files.createDirectories(zipFile.getParent());
        try (OutputStream file = Files.newOutputStream(zipFile); ZipOutputStream zip = new ZipOutputStream(file)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                // Entry names are used exactly as given, so a test can add names that contain ..
                // segments.
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    public static String mcmeta(int packFormat) {
        return "{\"pack\": {\"pack_format\": " + packFormat + ", \"description\": \"test\"}}";
    }
}
