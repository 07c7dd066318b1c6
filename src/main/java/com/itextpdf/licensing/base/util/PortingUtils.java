package com.itextpdf.licensing.base.util;

import com.itextpdf.commons.utils.FileUtil;
import com.itextpdf.commons.utils.MessageFormatUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Timestamp;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.LoggerFactory;

/**
 * Class that contains utility methods which could change behaviour on different products.
 */
public final class PortingUtils {

    private PortingUtils() {
    }

    /**
     * Creates OutputStream that appends to the file.
     *
     * @param filePath the full path to the file
     * @return the OutputStream that appends to the file
     */
    public static OutputStream createFileAppendOutputStream(String filePath) throws IOException {
        // CREATE makes the file when it is absent, and APPEND writes after any existing content.
        // The caller must close the stream.
        return Files.newOutputStream(Paths.get(filePath), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
    }

    /**
     * Constructs file from the parent directory and the name of the file.
     *
     * @param parentDirectory parent directory
     * @param fileName        the name of the file
     * @return File
     */
    public static File constructFileByDirectoryAndName(String parentDirectory, String fileName) {
        return new File(parentDirectory, fileName);
    }

    /**
     * Creates a Scanner which reads file line by line or with some other granularity.
     *
     * @param filePath path to the file to read
     * @param charset  encoding of the file
     * @return Scanner
     * @throws IOException if the file cannot be opened
     */
    public static Scanner createLineReader(String filePath, Charset charset) throws IOException {
        // The Scanner holds the opened stream, so the caller must close the Scanner to release the
        // file.
        return new Scanner(Files.newInputStream(Paths.get(filePath)), charset.name());
    }

    /**
     * Creates a full path from the string presentation of relative parent directory. Should cause NPE if argument is
     * null.
     * @param parentDirectoryRelativePath relative path to the parent directory
     * @return full path to the parent directory
     */
    public static String getDirectoryFullPath(String parentDirectoryRelativePath) {
        return new File(parentDirectoryRelativePath).getAbsolutePath();
    }

    /**
     * Compresses files in zip.
     *
     * @param fileList the list of files.
     * @param zipPath  the path to zip file.
     */
    public static void compressFiles(List<String> fileList, String zipPath) {
        try {
            // Entry names use only the file name, so two paths with the same name cause a
            // duplicate-entry ZipException, handled like any other IOException below. An empty
            // list produces an empty archive.
            try (ZipOutputStream zos =
                    new ZipOutputStream(new FileOutputStream(zipPath), StandardCharsets.UTF_8)) {
                zos.setMethod(ZipOutputStream.DEFLATED);
                zos.setLevel(Deflater.BEST_COMPRESSION);
                for (String file : fileList) {
                    File fileToZip = new File(file);
                    try (FileInputStream fis = new FileInputStream(fileToZip)) {
                        ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
                        zos.putNextEntry(zipEntry);

                        byte[] bytes = new byte[1024];
                        int length;
                        while ((length = fis.read(bytes)) > 0) {
                            zos.write(bytes, 0, length);
                        }
                    }
                }
            }

            // Sources are deleted only after the archive was closed without error. Any IOException
            // skips deletion, leaving the files in place next to a possibly partial zip. Other
            // exceptions, such as from a null list, are not caught.
            for (String file : fileList) {
                FileUtil.deleteFile(new File(file));
            }
        } catch (IOException e) {
            LoggerFactory.getLogger(PortingUtils.class)
                    .error(MessageFormatUtil.format("Files compression failed. Exception message: {0}.",
                            e.getMessage()));
        }
    }

    /**
     * Converts timestamp to string representation.
     *
     * @param timestamp the timestamp to convert.
     * @return the UTC timestamp.
     */
    public static String getUtcTimestamp(final long timestamp) {
        // Timestamp.toString renders in the default zone, so subtracting that zone's offset at
        // this instant makes the printed wall-clock time UTC. For example, an offset of +3,600,000
        // ms takes one hour off. Splitting at the dot drops the fractional seconds.
        long offset = TimeZone.getDefault().getOffset(timestamp);
        return new Timestamp(timestamp - offset).toString().split("\\.")[0];
    }

    /**
     * Gets basic product-specific information about system.
     *
     * @return string with system info.
     */
    public static String getSystemInfo() {
        return "java_version: " + System.getProperty("java.version")
                + ", "
                + "java_vm_version: " + System.getProperty("java.vm.version");
    }

    /**
     * Checks whether application can read/write in the local directory.
     *
     * @param localDirectory the directory to check.
     * @return true if application can read from and write to the directory, otherwise false.
     */
    public static boolean canReadAndWriteInDirectory(String localDirectory) {
        Path directory = new File(localDirectory).toPath();
        // Both checks return false for a path that does not exist.
        return Files.isReadable(directory) && Files.isWritable(directory);
    }
}
