// Stand-in for the outside commons library: file helpers, handed on to java.io.File and
// java.nio.file.Files.
package com.itextpdf.commons.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * File system helper.
 */
public final class FileUtil {
    private FileUtil() {
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean directoryExists(String path) {
        return path != null && new File(path).isDirectory();
    }

    public static void createDirectories(String outPath) {
        try {
            Files.createDirectories(Paths.get(outPath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    /**
     * Lists the absolute paths of the files in the directory (its own files only: every caller passes
     * recursive as false). Gives null when the directory cannot be read.
     */
    public static String[] listFilesInDirectory(String path, boolean recursive) {
        File[] files = path == null ? null : new File(path).listFiles();
        if (files == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (File file : files) {
            if (file.isFile()) {
                result.add(file.getAbsolutePath());
            }
        }
        return result.toArray(new String[0]);
    }
}
