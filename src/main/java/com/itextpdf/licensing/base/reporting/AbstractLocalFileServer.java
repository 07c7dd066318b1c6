package com.itextpdf.licensing.base.reporting;

import com.itextpdf.commons.utils.Base64;
import com.itextpdf.commons.utils.DateTimeUtil;
import com.itextpdf.commons.utils.FileUtil;
import com.itextpdf.commons.utils.MessageFormatUtil;
import com.itextpdf.licensing.base.util.JsonUtil;
import com.itextpdf.licensing.base.util.PortingUtils;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.jcajce.provider.digest.MD5;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for reporting events on local disk.
 *
 * @param <T> events type
 */
public abstract class AbstractLocalFileServer<T> {

    /**
     * Precalculated string representing common part of Local File reporting messages.
     */
    static final String INVALID_LOCAL_FILE_REPORTING_FILE_SIZE_THRESHOLD
            = "Invalid file size threshold value. Min: {0}, Max: {1}";

    /**
     * Precalculated string representing common part of Local File reporting messages.
     */
    static final String INVALID_LOCAL_FILE_REPORTING_FILES_AMOUNT_TO_ARCHIVE
            = "Invalid files amount to archive value. Min: {0}, Max: {1}";

    /**
     * The UUID pattern group.
     */
    static final String UUID_PATTERN_GROUP
            = "([\\da-fA-F]{8}-[\\da-fA-F]{4}-[\\da-fA-F]{4}-[\\da-fA-F]{4}-[\\da-fA-F]{12})";

    /**
     * The archive file extension constant.
     */
    static final String ARCHIVE_EXTENSION
            = "zip";

    /**
     * The default file size threshold for causing current writing file to be closed.
     * Corresponds to 10 Mb
     */
    static final long DEFAULT_FILE_SIZE_THRESHOLD = 10 * 1024 * 1024;

    /**
     * The default amount of files which should be archived during the compression phase.
     */
    static final int DEFAULT_FILES_AMOUNT_TO_ARCHIVE = 10;

    /**
     * Max file size threshold for causing current writing file to be closed.
     * Corresponds to 50 Mb
     */
    static final long FILE_SIZE_THRESHOLD_MAX = 50 * 1024 * 1024;

    /**
     * Min file size threshold for causing current writing file to be closed.
     * Corresponds to 512 Kb
     */
    static final long FILE_SIZE_THRESHOLD_MIN = 512 * 1024;

    /**
     * Max amount of files which should be archived during the compression phase.
     */
    static final int FILES_AMOUNT_TO_ARCHIVE_MAX = 50;

    /**
     * Min amount of files which should be archived during the compression phase.
     */
    static final int FILES_AMOUNT_TO_ARCHIVE_MIN = 1;

    /**
     * The common files pattern.
     * Should be used for files enumeration.
     */
    private final Pattern COMMON_REPORT_FILE_NAME_PATTERN = Pattern.compile(constructFileNamePattern(UUID_PATTERN_GROUP));

    /**
     * Sync lock which protects all internal fields and operations from unsynchronized usage.
     */
    private final Object syncLock = new Object();

    /**
     * File disclaimer which is going to be written on current reading file if it is still exists.
     */
    private final String disclaimerReadyToWrite;

    /**
     * File disclaimer which is going to be written on current reading file if it is removed during runtime.
     */
    private final String disclaimerWithWarningReadyToWrite;

    /**
     * File size threshold for causing current writing file to be closed.
     */
    private long fileSizeThreshold = DEFAULT_FILE_SIZE_THRESHOLD;

    /**
     * The amount of files which should be archived during the compression phase.
     */
    private int filesAmountToArchive = DEFAULT_FILES_AMOUNT_TO_ARCHIVE;

    /**
     * Current root directory part of the reporting files on local disk.
     */
    private String currentDirectory = null;

    /**
     * Value of Md5Hash of report part preceding current set of events.
     * May be null only in case if null was set as current sequence data.
     */
    private String prevHash = null;

    /**
     * Current written UUID part of the reporting files.
     */
    private String sequenceId = null;

    /**
     * Current written index of the reporting files.
     */
    private int fileIndex = 0;

    /**
     * Current written path of the reporting file.
     */
    private String currentFilePath = null;

    /**
     * File name pattern depending on sequence parts for current directory.
     */
    private String currentFileNamePattern = null;

    /**
     * If current file is not removed during runtime and write has been executed successfully, field is set to true.
     */
    private boolean wroteAfterFileUpdate = false;

    protected AbstractLocalFileServer() {
        // Runs before the disclaimers are set, so it must not use them.
        updateConfig();
        // The trailing newline keeps the disclaimer on its own line.
        disclaimerReadyToWrite = JsonUtil.serializeToMinimalString(getDisclaimer()) + "\n";
        // The warning variant is the usual disclaimer followed by a second line.
        disclaimerWithWarningReadyToWrite = disclaimerReadyToWrite + JsonUtil.serializeToMinimalString("WARNING: Current file to write has been removed during runtime.") + "\n";
    }

    /**
     * Return string representing md5 hash of provided raw data encoded to Base64.
     *
     * @param data raw string data for md5 hash calculation
     * @return encoded to Base64 corresponding md5 hash value, null if data is null or empty
     */
    public static String calculateHash(String data) {
        // Null or empty input gives null rather than a hash.
        if (data == null || data.isEmpty()) {
            return null;
        }
        byte[] encoded = encode(data);
        // MD5 yields 16 bytes, so the result is a 24-character Base64 string.
        byte[] hash = new MD5.Digest().digest(encoded);
        return Base64.encodeBytes(hash);
    }

    /**
     * Write list of usages to the current file.
     * If current file if not ready for writing the new one will be created.
     *
     * @param data list of usages
     * @return true if write succeed, false otherwise
     */
    public boolean writeData(List<T> data) {
        synchronized (syncLock) {
            // Must run before metadata is built, because it may start or rotate the sequence. A
            // non-null result means the target file needs a header first.
            String disclaimer = updateCurrentFileBeforeWrite();
            String rawString;
            String reportPrefix = null;
            String localHash;
            if (disclaimer != null) {
                String reportMetadata = createMetadataAsString();
                // File layout is a metadata line, then the disclaimer line or lines, then one data
                // line per call.
                reportPrefix = reportMetadata + "\n" + disclaimer;
                // Each data line carries the hash of the line before it: the metadata line on a
                // new file, otherwise the previous data line.
                localHash = calculateHash(reportMetadata);
            } else {
                localHash = prevHash;
            }
            DataWithHash<T> usagesWithHash = new DataWithHash<>(data, localHash);
            String rawJson = JsonUtil.serializeToMinimalString(usagesWithHash);
            // Nothing is written when serialization fails, and prevHash stays as it was.
            if (rawJson == null) {
                return false;
            } else {
                // The hash of this line, taken without its newline, becomes prevHash. getLastLine
                // returns the same text when a sequence is resumed.
                localHash = calculateHash(rawJson);
            }
            if (reportPrefix == null) {
                rawString = rawJson + "\n";
            } else {
                rawString = reportPrefix + rawJson + "\n";
            }
            byte[] bytesToWrite = encode(rawString);
            boolean writingSucceed = writeBytes(currentFilePath, bytesToWrite);
            // prevHash advances only on success, so a failed write leaves the chain pointing at
            // the last persisted line.
            if (writingSucceed) {
                wroteAfterFileUpdate = true;
                this.prevHash = localHash;
            }

            return writingSucceed;
        }
    }

    /**
     * Return object which will be serialized in the file header.
     *
     * @return Disclaimer object
     */
    protected abstract String getDisclaimer();

    /**
     * Return string prefix of the reporting file name. It should contain type of the reported file.
     *
     * @return string prefix of the reporting file name
     */
    protected abstract String getReportFilePrefix();

    /**
     * Return string extension of the reporting file.
     *
     * @return string extension of the reporting file
     */
    protected abstract String getReportFileExtension();

    /**
     * Reads sequence data object fields according to current configuration.
     * At least one object should be returned.
     *
     * @return object sequence data for reporting of reporting metadata
     */
    protected abstract Map<String, Object> calculateSequenceData();

    /**
     * Update some fields according to the last changes in the license key config.
     */
    protected void updateConfig() {
        synchronized (syncLock) {
            String localFileRootDir = LicenseKeyReportingConfigurer.getLocalFileRootDir();
            localFileRootDir = PortingUtils.getDirectoryFullPath(localFileRootDir);
            // A new directory drops the sequence, so the next write rescans that directory. The
            // same directory keeps appending to the current file.
            if (!localFileRootDir.equals(currentDirectory)) {
                currentDirectory = localFileRootDir;
                resetSequenceData();
            }
            LoggerFactory.getLogger(getClass()).info(MessageFormatUtil.format
                    ("License Key Volume reports starts saving into {0}.", currentDirectory));
        }
    }

    /**
     * Set sequence config fields to their default state.
     * <p>
     * For synchronized usage.
     */
    void resetSequenceData() {
        // Clears id, index and hash, so the next writeData starts over with initSequenceData.
        setInitialFileData(null, 0, null);
    }

    /**
     * Set new random sequence id and file index as 0.
     * After updating input data for current writing file path also is updated.
     * <p>
     * For synchronized usage.
     */
    void setNewFileSequenceData() {
        // The hash starts null, so the first metadata line gets a seed hash from
        // createMetadataAsString.
        setInitialFileData(UUID.randomUUID().toString(), 0, null);
    }

    /**
     * Set input data from any existing reporting file.
     *
     * @param sequenceId new id for sequence data creation
     * @param fileIndex  index of continuing file
     * @param prevHash   md5 hash value calculated from the last entry of the continuing file
     * @param lastFilePath current path of the existing file for continuing
     */
    void setContinueSequenceData(String sequenceId, int fileIndex, String prevHash, String lastFilePath) {
        // The path is rebuilt from sequenceId and fileIndex, which name the file that was scanned.
        setInitialFileData(sequenceId, fileIndex, prevHash);
    }

    /**
     * Update tracking fields according to current file rotation configuration.
     *
     * @param fileSizeThreshold   the file size threshold
     * @param filesAmountToArchive the files amount to archive
     */
    void updateFileRotationConfiguration(long fileSizeThreshold, int filesAmountToArchive) {
        // Both bounds are inclusive: 524288 to 52428800 bytes and 1 to 50 files. Both values are
        // checked before either is assigned, so a rejected call changes nothing.
        if (fileSizeThreshold < FILE_SIZE_THRESHOLD_MIN || fileSizeThreshold > FILE_SIZE_THRESHOLD_MAX) {
            throw new IllegalArgumentException(MessageFormatUtil.format(INVALID_LOCAL_FILE_REPORTING_FILE_SIZE_THRESHOLD,
                    FILE_SIZE_THRESHOLD_MIN, FILE_SIZE_THRESHOLD_MAX));
        }
        if (filesAmountToArchive < FILES_AMOUNT_TO_ARCHIVE_MIN || filesAmountToArchive > FILES_AMOUNT_TO_ARCHIVE_MAX) {
            throw new IllegalArgumentException(MessageFormatUtil.format(INVALID_LOCAL_FILE_REPORTING_FILES_AMOUNT_TO_ARCHIVE,
                    FILES_AMOUNT_TO_ARCHIVE_MIN, FILES_AMOUNT_TO_ARCHIVE_MAX));
        }
        this.fileSizeThreshold = fileSizeThreshold;
        this.filesAmountToArchive = filesAmountToArchive;
    }

    /**
     * Get first line from file.
     *
     * @param filePath path to file to read first line from
     * @return first file line if file is exists and reading succeed, null otherwise
     */
    String getFirstLine(String filePath) {
        try (Scanner reader = PortingUtils.createLineReader(filePath, StandardCharsets.UTF_8)) {
            while (reader.hasNextLine()) {
                // Returns on the first line, so the loop acts as a single check. An empty file
                // gives null.
                return reader.nextLine();
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error(MessageFormatUtil.format
                    ("Reading from last file failed. Exception message: {0}.", e.getMessage()));
        }
        return null;
    }

    /**
     * Get last line from file.
     *
     * @param filePath path to file to read last line from
     * @return last file line if file is exists and reading succeed, null otherwise
     */
    String getLastLine(String filePath) {
        try (Scanner reader = PortingUtils.createLineReader(filePath, StandardCharsets.UTF_8)) {
            String lastLine = null;
            while (reader.hasNextLine()) {
                String nextLine = reader.nextLine();
                // Empty lines are skipped, so the newline after every entry never yields an empty
                // last line.
                if (!nextLine.isEmpty()) {
                    lastLine = nextLine;
                }
            }
            return lastLine;
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error(MessageFormatUtil.format
                    ("Reading from last file failed. Exception message: {0}.", e.getMessage()));
        }
        return null;
    }

    /**
     * Write bytes to the append output stream of provided file path.
     *
     * @param filePath      output file path
     * @param bytesToWrite  bytes to write
     * @return true if writing succeed, false otherwise
     */
    private boolean writeBytes(String filePath, byte[] bytesToWrite) {
        // The stream is opened in append mode, then flushed and closed on every call.
        try (OutputStream os = PortingUtils.createFileAppendOutputStream(filePath)) {
            os.write(bytesToWrite);
            os.flush();
            return true;
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error(MessageFormatUtil.format("Writing to file failed. Exception message: {0}.",
                    e.getMessage()));
        }
        return false;
    }

    /**
     * Update current written file path and id according to current configuration and compress part of old files.
     *
     * @return disclaimer string object which should be written before the usages, if file found not ready for writing null if current file is ready to write
     */
    private String updateCurrentFileBeforeWrite() {
        // Null only before the first write or after a reset. initSequenceData always assigns an
        // id.
        if (sequenceId == null) {
            boolean isNewFile = initSequenceData();
            // False means an existing file of the same version is continued, which needs no
            // header.
            return isNewFile ? disclaimerReadyToWrite : null;
        }

        if (FileUtil.fileExists(currentFilePath)) {
            File writingFile = new File(currentFilePath);
            // Checked before writing, so a file can pass the threshold by one write. A file
            // exactly at the threshold is rotated.
            if (writingFile.length() < fileSizeThreshold) {
                return null;
            }

            // Runs while currentFilePath still names the full file, so that file is left out of
            // the archive and stays on disk.
            compressIfRequired();

            //Increment file until new incremented file won't be found in the current directory.
            while (FileUtil.fileExists(currentFilePath)) {
                incrementFileIndex();
            }
            return disclaimerReadyToWrite;
        }

        // The directory is recreated so that the append in writeBytes can create the file.
        if (!FileUtil.directoryExists(currentDirectory)) {
            FileUtil.createDirectories(currentDirectory);
        }

        // The path has not changed but the file is gone. If this server already wrote to it, the
        // file was removed from outside, and the header says so.
        if (wroteAfterFileUpdate) {
            LoggerFactory.getLogger(getClass()).warn("Current file to write has been removed during runtime.");
            return disclaimerWithWarningReadyToWrite;
        } else {
            return disclaimerReadyToWrite;
        }
    }

    /**
     * Create and serialize metadata for reports. Calculate the metadata md5Hash.
     *
     * @return serialized as json string object metadata
     */
    private String createMetadataAsString() {
        ILocalFileServerHelper helper = LocalFileServerHelperKeeper.getHelper();
        ReportMetadata reportMetadata = new ReportMetadata(
                helper.getLicenseKeyVersion(),
                helper.getCurrentTime(),
                calculateSequenceData(),
                "");
        // Otherwise the metadata links to the last line written before it, which may be in the
        // previous file of the same sequence.
        String localHash = prevHash;
        // If prevHash == null then sequenceId is a new empty data
        // so it should be added to the first calculated hash of metadata.
        if (localHash == null) {
            String reportMetadataStr = JsonUtil.serializeToMinimalString(reportMetadata);
            if (reportMetadataStr == null) {
                return null;
            }
            // Appending sequenceId makes the first hash differ between sequences whose metadata is
            // identical.
            localHash = calculateHash(reportMetadataStr + sequenceId);
        }
        reportMetadata.setHash(localHash);
        return JsonUtil.serializeToMinimalString(reportMetadata);
    }

    /**
     * Compress current reporting files if its amount is exceeded.
     * Created zip file name includes all parts of the corresponding sequence.
     */
    private void compressIfRequired() {
        List<String> toCompress = new ArrayList<>(filesAmountToArchive);
        String[] files = FileUtil.listFilesInDirectory(currentDirectory, false);
        if (files == null || files.length == 0) {
            return;
        }
        for (String file : files) {
            String fileName = new File(file).getName();
            // Only files of the current sequence are collected, and the file being closed is
            // excluded.
            if (fileName.matches(currentFileNamePattern) && !file.equals(currentFilePath)) {
                toCompress.add(file);
            }
        }
        // Archives only when at least filesAmountToArchive finished files of this sequence exist.
        // With the default of 10, nine finished files are left alone.
        if (toCompress.size() >= filesAmountToArchive) {
            String archivePath;
            // Archive names come from the sequence and the current time, and the loop retries
            // until the name is free.
            do {
                archivePath = PortingUtils.constructFileByDirectoryAndName(currentDirectory,
                        getReportFilePrefix() + sequenceId + "_" +
                                DateTimeUtil.getRelativeTime(DateTimeUtil.getCurrentTimeDate()) +
                                "." + ARCHIVE_EXTENSION).getAbsolutePath();
            } while (FileUtil.fileExists(archivePath));
            PortingUtils.compressFiles(toCompress, archivePath);
        }
    }

    /**
     * Set new sequence data and create file path pattern.
     * For unsynchronized usage.
     *
     * @param sequenceId new sequence id for data file
     * @param fileIndex new file index of current writing file
     * @param prevHash value of md5 hash of previous file
     */
    private void setInitialFileData(String sequenceId, int fileIndex, String prevHash) {
        this.sequenceId = sequenceId;
        this.fileIndex = fileIndex;
        this.prevHash = prevHash;
        // Must follow the assignments above, because the path is built from sequenceId and
        // fileIndex. A null id also clears the path and pattern, which makes the next write rescan
        // the directory.
        updateCurrentFilePath();
        this.currentFileNamePattern = constructFileNamePattern(sequenceId);
    }

    /**
     * Increment file index and update current written file path.
     * For unsynchronized usage.
     */
    private void incrementFileIndex() {
        // Moving to a new path also resets wroteAfterFileUpdate, because nothing has been written
        // there yet.
        fileIndex++;
        updateCurrentFilePath();
    }

    /**
     * Update current written file path depending on current sequence parts.
     * For unsynchronized usage.
     */
    private void updateCurrentFilePath() {
        if (sequenceId != null) {
            currentFilePath = PortingUtils.constructFileByDirectoryAndName(currentDirectory,
                    getReportFilePrefix() + sequenceId + "_" + fileIndex + "." +
                            getReportFileExtension()).getAbsolutePath();
        } else {
            currentFilePath = null;
        }
        wroteAfterFileUpdate = false;
    }

    /**
     * Set initial configuration to write to.
     * File is going to be continued if it exists and has max suitable index.
     * Otherwise new file is going to be created.
     *
     * @return true if configuration set for new file, false if the existing file configuration was set
     */
    private boolean initSequenceData() {
        try {
            String[] files = FileUtil.listFilesInDirectory(currentDirectory, false);
            if (files == null || files.length == 0) {
                setNewFileSequenceData();
                return true;
            }

            int lastIndex = -1;
            String lastId = null;
            String filePath = null;
            for (String file : files) {
                String fileName = new File(file).getName();
                Matcher matcher = COMMON_REPORT_FILE_NAME_PATTERN.matcher(fileName);

                if (!matcher.matches()) {
                    continue;
                }
                // Group 1 is the sequence UUID and group 2 the file index, because the UUID group
                // comes before the index group. A digit run too long for an int throws, and the
                // outer catch then starts a fresh sequence.
                int currentIndex = Integer.parseInt(matcher.group(2));
                // Keeps the highest index across every sequence in the directory, and on equal
                // indexes the first file listed wins. For example, names ending in _3 and _7
                // select the _7 file and its UUID.
                if (lastIndex < currentIndex) {
                    lastIndex = currentIndex;
                    filePath = file;
                    lastId = matcher.group(1);
                }
            }

            if (filePath == null) {
                setNewFileSequenceData();
                return true;
            }

            String lastEntry = getLastLine(filePath);
            // A file with no non-empty line has nothing to chain to, so a new random sequence is
            // started.
            if (lastEntry != null) {
                // The chain continues from the hash of the last non-empty line, which equals the
                // prevHash that writeData stored after writing that line.
                String lastHash = calculateHash(lastEntry);
                setContinueSequenceData(lastId, lastIndex, lastHash, filePath);
                String prevMetadataStr = getFirstLine(filePath);
                String licenseKeyVersion = null;
                try {
                    ReportMetadata prevMetadata = JsonUtil.deserializeFromString(prevMetadataStr, ReportMetadata.class);
                    licenseKeyVersion = prevMetadata.getLicensekeyVersion();
                } catch (Exception e) {
                    // swallow deserialize exception
                }
                // With the same license key version the existing file is appended to without a new
                // header, hence false. A different or unreadable version keeps the hash chain but
                // moves to the next index, so each file carries metadata of one version.
                if (LocalFileServerHelperKeeper.getHelper().getLicenseKeyVersion().equals(licenseKeyVersion)) {
                    return false;
                }
                incrementFileIndex();
                return true;
            } else {
                setNewFileSequenceData();
                return true;
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error(MessageFormatUtil.format
                    ("Sequence initialization failed. Exception message: {0}.", e.getMessage()));
        }
        // Reached only after an exception, so any failure while scanning falls back to a new
        // random sequence instead of failing the write.
        setNewFileSequenceData();
        return true;
    }

    /**
     * Create file name pattern depending on sequence id value and class fields.
     *
     * @param idPart sequence id value
     * @return file name pattern
     */
    private String constructFileNamePattern(String idPart) {
        // A null id yields a null pattern, which is set only together with a null sequenceId.
        if (idPart == null) {
            return null;
        }
        // Example: prefix "r", id "x" and extension "json" give ^rx_(\d+)\.json$. Group 1 is the
        // index here, and the common pattern shifts it to group 2.
        return "^" + getReportFilePrefix() + idPart + "_(\\d+)\\." + getReportFileExtension() + "$";
    }
    
    private static byte[] encode(String toEncode) {
        return toEncode == null ? null : toEncode.getBytes(StandardCharsets.UTF_8);
    }
}
