package de.velrovo.dropzone;

import de.velrovo.dropzone.ix.IndexLine;
import de.velrovo.dropzone.printandarchive.PaAprocessor;
import de.velrovo.dropzone.workflow.WorkflowData;
import de.wim.outldd.OutlookDD;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.input.Dragboard;

import org.apache.hc.client5.http.fluent.Request;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dropzone Utilities.
 * <p>
 * Nowadays this class is just a container of various methods not belonging
 * together...
 * </p>
 */
public class DzUtils {

    private static final Logger log = LogManager.getLogger(DzUtils.class.getName());

    public static final int MAX_EXT_LENGTH = 8;

    /**
     * check if there are data in the drag board.
     *
     * Outlook drag data counts as files, otherwise the files list is checked
     * explicitly.
     *
     * @param db the dragboard
     * @return true if there are files present
     */
    public static boolean hasFiles(Dragboard db) {

        // Outlook drag data may exist while the dragboard file list is empty, so it is checked
        // first.
        if (OutlookDD.isDataAvail()) {
            return true;
        }

        List<File> files = db.getFiles();

        return !files.isEmpty();
    }

    /**
     * get the extension from the file name
     *
     * @param file the file
     * @return the extension (lower case)
     */
    public static String getExt(File file) {

        String name = file.getName();
        return getExt(name);
    }

    /**
     * get the extension from the file name
     *
     * @param name the name
     * @return the extension
     */
    public static String getExt(String name) {

        String ext = "";

        int iPos = name.lastIndexOf('.');

        // A dot at index 0 or at the end yields no extension. "Report.PDF" gives "pdf", while
        // ".profile" and "name." both give "".
        if (iPos > 0 && iPos < name.length() - 1) {
            ext = name.substring(iPos + 1);
        }

        return ext.toLowerCase();
    }

    /**
     * return a filename with another extension instead of the original
     * extension
     *
     * @param file the file with the original extension
     * @param newExt the requested extension
     * @return the new name, if no extension was found, the new extension is
     * appended.
     */
    public static String replaceExt(File file, String newExt) {

        String name = file.getName();

        int iPos = name.lastIndexOf('.');

        // "a.txt" with "pdf" gives "a.pdf", and "README" gives "README.pdf".
        if (iPos > 0 && iPos < name.length() - 1) {
            name = name.substring(0, iPos);
        } else {
            name = name + ".";
        }

        return name + newExt;
    }

    /**
     * check whether a maskname is indented to be a folder
     *
     * @param maskName the maskName
     * @return true if this is a folder name
     */
    public static boolean isFolderDestination(String maskName) {
        return maskName.endsWith(" (*)");
    }

    /**
     * cleanup mask name, remove folder sign
     *
     * @param maskName the maskName
     * @return a mask name without folder sign
     */
    public static String cleanupMaskName(String maskName) {
        if (isFolderDestination(maskName)) {
            // 4 is the length of " (*)": "Invoices (*)" becomes "Invoices".
            maskName = maskName.substring(0, maskName.length() - 4);
        }

        return maskName;
    }

    /**
     * check file for reasonable extension and file length.
     *
     * @param file the file
     * @return true if valid file
     */
    public static boolean isValidFile(File file) {

        int extLen = getExt(file).length();
        long fileLen = file.length();

        log.debug("Drop File: {}, length: {}", file.getName(), fileLen);

        // Accepts only non-empty files with an extension of 1 to 8 characters. "archive.tar.gz"
        // passes with "gz", and a file without a dot fails.
        return fileLen > 0 && extLen > 0 && extLen <= MAX_EXT_LENGTH;
    }

    /**
     * add number to file name
     *
     * @param originalName the original name
     * @param offset the number to add to the fileName
     * @return the new name
     */
    public static String renumberFileName(String originalName, int offset) {

        if (offset == 0) {
            return originalName;
        }

        int dotPos = originalName.lastIndexOf('.');

        // if there is no dot, append the string at the end
        if (dotPos > 0) {

            return originalName.substring(0, dotPos)
                    + "(" + offset + ")"
                    + originalName.substring(dotPos);

        } else {
            return originalName + "(" + offset + ")";
        }
    }

    /**
     * Find a file name that doesn't exist using renumberFileName. 1000 trials
     * are made, after that the attempt is cancelled.
     *
     * @param file the file
     * @return the new File, null if no new name incl. number could be found.
     */
    public static File renumberFile(File file) {

        File checkFile;
        String originalName = file.getName();
        String dirPath = file.getParent();

        // i = 0 tries the unchanged name first, and the last candidate is "name(999).ext".
        for (int i = 0; i < 1000; i++) {

            String newName = renumberFileName(originalName, i);

            checkFile = new File(dirPath + File.separator + newName);

            if (!checkFile.exists()) {
                return checkFile;
            }
        }

        return null;
    }

    /**
     * Move a File (using renameTo) with option to find a unique name if the
     * target field is occupied.
     *
     * @param destFile target file describing the location.
     * @param sourceFile original File to be moved.
     * @return the new file, null on error.
     */
    public static File renumberMoveFile(File destFile, File sourceFile) {

        if (destFile.exists()) {
            File moveTo = renumberFile(destFile);
            destFile.renameTo(moveTo);
        }

        if (!sourceFile.renameTo(destFile)) {
            log.info("Cannot rename file: {}", destFile.getPath());
            return null;
        } else {
            return destFile;
        }
    }

    /**
     * replace chars that will cause unsuitable filenames by '_'
     *
     * @param name the filename
     * @return the cleaned filename
     */
    public static String clearName(String name) {

        // Replaces * ? : < > | & / and backslash. "a/b:c" becomes "a_b_c".
        return name.replaceAll("[\\*\\?\\:\\<\\>\\|\\&\\/\\\\]", "_");
    }

    /**
     * Check number format and cleanup.
     *
     * the last separator is the decimal separator, the others shall be ignored.
     * <p>
     * We can use something like 100,000 valid except with 3 digit decimal
     * separators (like Bahrein Dinar 100.000 ...)
     * </p>
     *
     * @param number the number string
     * @return the cleaned number string
     */
    public static String clearNumber(String number) {

        // line is empty
        if (number == null || number.isEmpty()) {
            return number;
        }

        int dotPos = number.lastIndexOf('.');
        int commaPos = number.lastIndexOf(',');

        // no separator first
        if (dotPos < 0 && commaPos < 0) {
            return number;
        }

        // no dot... filter commas
        if (dotPos < 0) {

            int firstComma = number.indexOf(',');

            // Several commas are thousands separators and are removed: "1,234,567" gives
            // "1234567". A single comma is kept as the decimal separator: "12,50" stays unchanged.
            if (firstComma < commaPos) {
                return number.replaceAll("\\,", "");
            } else {
                return number;
            }
        }

        // no comma... filter Dots
        if (commaPos < 0) {

            int firstDot = number.indexOf('.');

            // "1.234.567" gives "1234567", and "100.000" stays unchanged as a decimal.
            if (firstDot < dotPos) {
                return number.replaceAll("\\.", "");
            } else {
                return number;
            }
        }

        // finally, we have both chars... last one is separator
        if (dotPos > commaPos) {
            return number.replaceAll("\\,", "");
        } else {
            return number.replaceAll("\\.", "");
        }
    }

    /**
     * Used to check whether a value field is a numeric field or not.
     *
     * @param info the index line data
     * @return true if this value can be parsed as numeric value.
     */
    public static boolean isNumericField(IndexLine info) {

        int val = info.lineType;

        // Only lineType 2 and 8 to 12 count as numeric.
        return val == 2 || (val >= 8 && val <= 12);
    }

    /**
     * Prepares a directory for Dropzone use.
     *
     * @param name the folder name
     * @return the folder File
     */
    public static File createCheckDir(String name) {

        // Only builds the path under the documents root; the directory is not created and may not
        // exist.
        String properName = clearName(name);

        return new File(Dropzone.getDocumentsRoot(), properName);
    }

    /**
     * check if file is accessible
     *
     * @param entry the file to be tested
     * @return true if the file is usable.
     */
    public static boolean hasFullAccess(File entry) {

        boolean isUsable = false;

        try {
            // Opening "rw" fails with an IOException for missing or read-only files, which yields
            // false.
            FileChannel channel = new RandomAccessFile(entry, "rw").getChannel();

            FileLock lock = null;

            try {
                // tryLock returns null if another process holds a lock.
                // OverlappingFileLockException means this JVM already holds one. Either way the
                // result is false.
                lock = channel.tryLock();
                isUsable = lock != null;
            } catch (OverlappingFileLockException e) {
                log.debug(e.toString());
            } finally {
                if (lock != null) {
                    // The lock is only a probe and is released at once, so the caller gets no lock
                    // to keep.
                    lock.release();
                }

                channel.close();
            }
        } catch (IOException fnf) {
            log.info(fnf.toString());
        }

        return isUsable;
    }

    /**
     * Thread.sleep with InterruptedException ignore
     *
     * @param duration the sleep duration in millis
     * @return false if interrupted
     */
    public static boolean sleep(int duration) {
        try {
            Thread.sleep(duration);
            return true;
        } catch (InterruptedException ex) {
            log.debug("Sleep interrupted.");
            return false;
        }
    }

    /**
     * Prepare the data of a Tile for display on the view (list).
     *
     * @param data the tile data
     * @return the observer list of key-value pairs formatted as string
     */
    public static ObservableList<String> getIndexDataValues(TileData data) {

        return getIndexDataValues(data.indexData);
    }

    /**
     * Prepare the data of a Map for display on the view (list).
     *
     * @param indexData some data
     * @return the observer list of key-value pairs formatted as string
     */
    public static ObservableList<String> getIndexDataValues(Map<String, String> indexData) {

        String value;

        ObservableList<String> items = FXCollections.observableArrayList();

        for (Map.Entry<String, String> item : indexData.entrySet()) {

            value = item.getValue().replace("\r\n", " ")
                    .replace("\n", " ").trim();

            // Values over 33 characters become the first 20, an ellipsis and the last 10, which is
            // 31 characters. The order follows the map's iteration order.
            if (value.length() > 33) {
                value = value.substring(0, 20) + "\u2026" + value.substring(value.length() - 10);
            }

            value = item.getKey() + " ( " + value + " )";
            items.add(value);
        }

        return items;
    }

    /**
     * download the document from the specified URL into a temporary file, we
     * call an url get request and the response content is written to a temp
     * file.
     *
     * @param url the url
     * @param ext the extension of the temporary file to be returned
     * @return the temporary file, null on error
     *
     */
    public static File download(String url, String ext) {

        log.info("download disabled: {}", url);

        try {
            // The temp file is named "Dropzone_", a random part, "_Download." and ext.
            File tempFile = Files.createTempFile("Dropzone_", "_Download." + ext).toFile();
            Request.get(url).execute().saveContent(tempFile);

            return tempFile;

        } catch (Throwable ex) {
            log.warn("Url: " + url, ex);
            return null;
        }
    }

    /**
     * Strip a file name from it's extension
     *
     * @param name the unstripped original file name
     * @return the stripped file name
     */
    public static String stripExtension(String name) {

        int dotPos = name.lastIndexOf('.');

        if (dotPos > 0) {
            return name.substring(0, dotPos);
        } else {
            return name;
        }
    }

    /**
     * evaluate Mail destination for sender style feature
     *
     * @param data the TileData structure
     * @return true for all mail destinations with tileType "Draft"
     */
    public static boolean isMail(TileData data) {

        // Both a mail destination type and tile type Draft are required.
        boolean result = (data.destType.equals(DestinationType.MAIL)
                || data.destType.equals(DestinationType.MAIL_WITH_ATTACHMENT)) && data.tileType.equals(TileType.Draft);

        log.debug("IsMail: {} : {} : {}", result, data.destType.name(), data.tileType.name());

        return result;
    }

    /**
     * read the name part of a map line.
     *
     * @param lineDefinition lineDefinition line of the mapping
     * @return the name of the line, this is the original type name if no name
     * part defined
     */
    public static String getMapName(String lineDefinition) {

        if (lineDefinition == null) {
            return "";
        }

        // Splits at the first '|': "Amount|{price}" gives the name "Amount". Without '|', the
        // whole line is the name.
        int delimPos = lineDefinition.indexOf("|");

        if (delimPos < 0) {
            return lineDefinition;
        } else {
            return lineDefinition.substring(0, delimPos);
        }
    }

    /**
     * read the mapping part of a map line
     *
     * @param lineDefinition line of the mapping
     * @return the content of the line.
     */
    public static String getMapContent(String lineDefinition) {

        if (lineDefinition == null) {
            return "";
        }

        int delimPos = lineDefinition.indexOf("|");

        // Without '|' the content is "", and "Amount|" also gives "".
        if (delimPos < 0 || delimPos == lineDefinition.length()) {
            return "";
        } else {
            return lineDefinition.substring(delimPos + 1);
        }
    }

    /**
     * Copy a list of files into the PDF printer directory.
     *
     * @param files list of files to be copied
     * @return count of copied filed
     */
    public static int copyToPrinterDir(List<File> files) {

        int count = 0;
        File destinationDir = null;

        if (files == null || files.isEmpty()) {
            return count;
        }

        try {
            destinationDir = new File(PaAprocessor.getPrinterDir());
        } catch (DropZoneError ex) {
            log.warn("Cannot read PDF printer directory", ex);
        }

        if (destinationDir == null) {
            log.warn("No destination defined.");
            return count;
        }

        for (File droppedFile : files) {

            log.info("Copy File into PDF printer directory: {}", droppedFile.getName());

            File destinationFile = new File(destinationDir, droppedFile.getName());

            try {
                // Without options, Files.copy fails if the target already exists. Such files are
                // logged, not overwritten and not counted.
                Files.copy(droppedFile.toPath(), destinationFile.toPath());
                count++;
            } catch (IOException ex) {
                log.info("Cannot copy file {}", destinationFile.getPath());
            }
        }

        return count;
    }

    /**
     * find DzTiles using the given variable in destination.
     *
     * @param varName the variable name
     * @return list of DZTiles
     */
    public static List<DzTile> findTiles(String varName) {

        List<DzTile> result = new ArrayList<>();

        List<DzTile> allTiles = Dropzone.getMainController().getAllTiles();

        // Matches both the plain form "{var}" and the form with arguments "{var(...". A bare
        // "{var" would also match "{variable}".
        String name1 = "{" + varName + "}";
        String name2 = "{" + varName + "(";

        for (DzTile tile : allTiles) {

            if (containsVar(tile, name1, name2)) {
                result.add(tile);
            }
        }

        return result;
    }

    /**
     * for error display, list tiles using given variable in destination.
     *
     * @param name the variable name
     * @return string containing the tile names
     */
    public static String listTiles(String name) {

        List<DzTile> tiles = findTiles(name);

        StringBuilder buf = new StringBuilder();

        boolean isFirst = true;

        for (DzTile tile : tiles) {

            if (isFirst) {
                isFirst = false;
            } else {
                buf.append(", ");
            }

            buf.append(tile.getName());
        }

        return buf.toString();
    }

    /**
     * check whether a DzTile uses the given variable.
     *
     * @param tile the tile to check
     * @param name1 the variable reference form "{name}"
     * @param name2 the variable reference form "{name("
     * @return true if the tile references the variable
     */
    private static boolean containsVar(DzTile tile, String name1, String name2) {

        TileData data = tile.getTileData();

        // destination part
        String dest = data.destination;

        if (dest.contains(name1) || dest.contains(name2)) {
            return true;
        }

        for (String line : data.lines) {

            // Null entries in lines and mapLines are skipped, so gaps in the line arrays are
            // allowed.
            if (line == null) {
                continue;
            }

            if (line.contains(name1) || line.contains(name2)) {
                return true;
            }
        }

        for (String map : data.mapLines) {
            if (map != null && (map.contains(name1) || map.contains(name2))) {
                return true;
            }
        }

        // workflow
        if (data.workflowData == null) {
            return false;
        }

        // Only the active flow name of each workflow is searched.
        for (WorkflowData flow : data.workflowData) {
            if (flow.getActiveFlowName().contains(name1) || flow.getActiveFlowName().contains(name2)) {
                return true;
            }
        }

        return false;
    }

    /**
     * if a folder is dropped, expand the files in the folder. If the list
     * doesn't contain any folder, it just returns the list.
     *
     * @param files list of dropped files
     * @return extended list
     */
    public static List<File> expandFolders(List<File> files) {

        boolean hasFolder = false;

        // first look for folders...

        for (File oneFile : files) {
            if (oneFile.isDirectory()) {
                hasFolder = true;
                break;
            }
        }

        // now expand the folder...
        if (hasFolder) {
            List<File> result = new ArrayList<>();

            for (File oneFile : files) {
                if (oneFile.isDirectory()) {
                    // Only one level is expanded: subdirectories inside a dropped folder are added
                    // as entries, not opened.
                    result.addAll(Arrays.asList(oneFile.listFiles()));
                } else {
                    result.add(oneFile);
                }
            }

            return result;

        } else {
            // Returns the caller's own list instance, not a copy.
            return files;
        }
    }
}
