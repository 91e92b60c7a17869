/*
 * Moves a dropped file into a shared temp directory, indexes it through its tile, and then, by bit
 * flags in the tile data, prints it with the registered PDF reader and/or mails it through a
 * server script, with an Outlook draft as fallback. Static helpers resolve configured directories,
 * expanding %APPDATA% or %LOCALAPPDATA%, and keep the results in static caches. prepareFile and
 * cleanup are static steps around the instance's process call. The temp directory, caches and
 * configuration are shared by all instances.
 */
package de.velrovo.dropzone.printandarchive;

import com.registry.RegStringValue;
import com.registry.RegistryKey;
import com.sun.jna.platform.FileUtils;
import com.sun.jna.platform.win32.Kernel32Util;

import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.DzTile;
import de.velrovo.dropzone.DzUtils;
import de.velrovo.dropzone.TileData;
import de.velrovo.dropzone.ix.Connect;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PaAprocessor {
    private static final Logger log = LogManager.getLogger(PaAprocessor.class.getName());
    /**
     * Created once by init, which prepareFile calls before using this field.
     */
    private static Path tempDir = null;
    private static final String APPDATA = "%APPDATA%";
    private static final String LOCALAPPDATA = "%LOCALAPPDATA%";
    /**
     * Null means not yet resolved, so a null result from getDir makes the next call read the
     * configuration again, while an empty string stays cached.
     */
    private static String printerDirCache = null;
    private static String movetoDirCache = null;
    /**
     * Read the configured printer directory and expand the AppData variables. The result is cached.
     *
     * @return the converted path
     * @throws DropZoneError
     */
    public static String getPrinterDir() throws DropZoneError {
        if (printerDirCache == null) {
            String printerDir = Connect.getInstance().getConfig("Printer.Dir");
            printerDirCache = getDir(printerDir);
        }
        return printerDirCache;
    }

    /**
     * Read the configured move-to directory and expand the AppData variables. The result is cached.
     * Return may be null.
     *
     * @return the converted path
     */
    public static String getMoveToDir() throws DropZoneError {
        if (movetoDirCache == null) {
            String moveToDir = Connect.getInstance().getConfig("MoveTo.Dir");
            movetoDirCache = getDir(moveToDir);
        }
        return movetoDirCache;
    }

    /**
     * Replace %APPDATA% or %LOCALAPPDATA% with the expanded directory. Return may be null,
     * an empty input gives an empty string.
     *
     * @return the converted path
     */
    public static String getDir(String configuredDir) throws DropZoneError {
        String result;
        // Null and empty input both give "", which cleanup treats as no directory configured.
        if ((configuredDir != null) && (configuredDir.length() > 0)) {
            // Only one variable is expanded. "%APPDATA%" is not a substring of "%LOCALAPPDATA%",
            // so each variable is matched only by its own check. If APPDATA expands to
            // C:\Data\Roaming, then "%APPDATA%\Print" becomes "C:\Data\Roaming\Print".
            if (configuredDir.contains(APPDATA)) {
                final String dir = getAppDataDir(false);
                if (dir == null) {
                    return null;
                }
                result = configuredDir.replace(APPDATA, dir);
            } else if (configuredDir.contains(LOCALAPPDATA)) {
                final String dir = getAppDataDir(true);
                if (dir == null) {
                    return null;
                }
                result = configuredDir.replace(LOCALAPPDATA, dir);
            } else {
                result = configuredDir;
            }
        } else {
            result = "";
        }
        log.info("Dir: " + result);
        return result;
    }

    private static String getAppDataDir(boolean local) {
        final String appDataDir = local ? LOCALAPPDATA : APPDATA;
        // Registry-based expansion is tried first, and the Kernel32 expansion is used only when
        // that gives null or an empty string.
        String converted = RegistryKey.expandEnvironmentVariables(appDataDir);
        if (StringUtils.isEmpty(converted)) {
            converted = Kernel32Util.expandEnvironmentStrings(appDataDir);
        }
        log.info("AppData Dir = " + converted);
        if (converted != null) {
            // Trimmed so surrounding whitespace does not end up inside the built path.
            return converted.trim();
        }
        return null;
    }

    public String getAcrobatReader() {
        // Reads the default (empty-named) value of the reader's App Paths entry and casts it to a
        // string value.
        final RegistryKey key = new RegistryKey(RegistryKey.getRootKeyForIndex(2),
                "Software\\Microsoft\\Windows\\CurrentVersion\\App Paths\\AcroRd32.exe");
        final RegStringValue val = (RegStringValue) key.getValue("");
        return val.getValue();
    }

    /**
     * Prepare the file for processing, i.e. move it to a tempdir
     *
     * @param file the file to move
     * @return the moved file
     *
     * @throws IOException
     */
    public static File prepareFile(File file) throws IOException {
        init();
        // Keeps the original name, and only if an existing file of that name cannot be deleted is
        // it prefixed with the current milliseconds, e.g. "123456report.pdf".
        File destFile = new File(tempDir.toFile(), file.getName());
        if (destFile.exists()) {
            if (!destFile.delete()) {
                log.debug("Error deleting file: " + destFile.getName());
            }
            if (destFile.exists()) {
                destFile = new File(tempDir.toFile(), System.currentTimeMillis() + file.getName());
            }
        }
        // Files.move without options fails with an exception if the target still exists.
        Files.move(file.toPath(), destFile.toPath());
        return destFile;
    }

    /**
     * Move file to Cleanup directory or to trash.
     *
     * @param file the file to clean up
     * @return newly moved file or input file if trashed.
     * @throws DropZoneError
     */
    public static File cleanup(File file) throws DropZoneError {
        log.debug("Cleanup " + file.getPath());
        final String moveToDir = PaAprocessor.getMoveToDir();
        // Null or empty both select the trash, and the file is returned unchanged when no trash
        // exists or moving to it fails.
        if ((moveToDir == null) || moveToDir.isEmpty()) {
            log.debug("No error dir configured, use Windows trash as destination.");
            final FileUtils fileUtils = FileUtils.getInstance();
            if (!fileUtils.hasTrash()) {
                log.info("No MoveToTrash Function available.");
                return file;
            }
            try {
                fileUtils.moveToTrash(new File[] { file });
            } catch (IOException ioe) {
                log.info("MoveToTrash Exception", ioe);
                return file;
            }
        } else {
            final File movedName = new File(moveToDir, file.getName());
            // A non-null result counts as success and the new location is returned, otherwise the
            // input file is.
            if (DzUtils.renumberMoveFile(movedName, file) != null) {
                return movedName;
            }
        }
        return file;
    }

    private final DzTile tile;
    private final Map<String, String> info;
    private final File file;

    public PaAprocessor(DzTile tile, File file, Map<String, String> info) {
        this.tile = tile;
        this.file = file;
        this.info = info;
    }

    // Lazy creation of temp dir.
    private static void init() throws IOException {
        if (tempDir == null) {
            tempDir = Files.createTempDirectory("ELOdropzone");
            // deleteOnExit removes a directory only if it is empty at exit.
            tempDir.toFile().deleteOnExit();
        }
    }

    public boolean process()
            throws IOException, DropZoneError {
        log.info("Process P&A File: " + file.getName());
        // Printing and mailing run only when indexing reports success, and that same result is
        // returned.
        final boolean result = tile.processConditionalIndexing(file, info, false);
        if (result) {
            final TileData data = tile.getTileData();
            // postprocess is a bitmask where 1 prints and 2 mails, so 3 does both, printing first.
            if ((data.postprocess & 1) != 0) {
                //print
                log.info("Print PDF to " + data.printername);
                final String reader = getAcrobatReader();
                log.debug("AcroReader: " + reader);
                // The reader is started without waiting, so only whether it is still alive is
                // logged.
                Process proc = new ProcessBuilder(reader, "/N", "/T", file.getPath(), data.printername).start();
                log.debug("Print started: " + proc.isAlive());
            }
            if ((data.postprocess & 2) != 0) {
                //send mail
                log.info("Send as Mail per Script");
                final int id = tile.getLastStoredDocumentId();
                // Makes the id of the document just stored available to the mail script through
                // the index data.
                data.indexData.put("LastStoredDocumentId", Integer.toString(id));
                // A script result of "-1" falls back to an Outlook draft with this file attached,
                // and draftFiles is then reset so the shared data does not keep the attachment.
                if (Connect.getInstance().callScript("JS.SendMail", data).equals("-1")) {
                    final List<File> df = new ArrayList<>();
                    df.add(file);
                    data.draftFiles = df;
                    Connect.getInstance().createOutlookMail(data);
                    data.draftFiles = null;
                }
                log.debug("Send mail done");
            }
        }
        log.debug("process done.");
        return result;
    }
}
