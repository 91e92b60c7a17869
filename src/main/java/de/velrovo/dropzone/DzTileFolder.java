package de.velrovo.dropzone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Watches a per-tile folder under the documents root and imports every file dropped into it with
 * the tile's own rules. Successful files are deleted; failed ones go to the error directory.
 */
public class DzTileFolder {

    private static final Logger log = LogManager.getLogger(DzTileFolder.class.getName());

    DzTile parent;
    File folder;

    /**
     * Constructor to create the folder access object.
     *
     * @param parent the DzTile instance used
     */
    public DzTileFolder(DzTile parent) {

        // Must be set before initFolder, which reads the tile data through parent.
        this.parent = parent;

        initFolder();
    }

    /**
     * Create the interface with the data folder, remove obsolete folder.
     *
     */
    public final void initFolder() {

        TileData data = parent.getTileData();

        log.debug("init Tile Folder");

        String oldFolderName = data.getOldName();

        // old Name tells us to cleanup old data
        if (oldFolderName != null && !oldFolderName.equals(data.name)) {

            // createCheckDir only builds the path; nothing is created here. File.delete removes
            // only an empty directory, so an old folder that still holds files stays in place and
            // is just logged.
            File oldFolder = DzUtils.createCheckDir(oldFolderName);

            if (!oldFolder.delete()) {
                log.info("Cannot delete old document folder: {}", oldFolder.getPath());
            }
        }

        // make folder the data folder or null
        folder = DzUtils.createCheckDir(data.name);

        // After this block, folder is non-null only when hasFilesystemFolder is set. checkFolder
        // relies on that by testing the flag before touching folder.
        if (data.hasFilesystemFolder) {

            if (!folder.exists() && !folder.mkdir()) {
                log.info("Cannot create new document folder: {}", folder.getPath());
            }

        } else {

            // remove unused data folder

            if (folder.exists()) {
                // As above, only an empty folder can be deleted; one with files survives.
                if (!folder.delete()) {
                    log.info("Cannot delete unused document folder: {}", folder.getPath());
                }
            }

            folder = null;
        }
    }

    /**
     * the data folder is still in place: we will accept all files dropped into
     * this folder and process them.
     * <p>
     * Each file dropped into this folder will be processed using the same rules as
     * the drag in target.
     * </p>
     *
     */
    public void checkFolder() {

        TileData data = parent.getTileData();

        // give up immediately
        if (!data.hasFilesystemFolder) {
            return;
        }

        // Without a mask nothing can be indexed, so the whole folder is skipped and its files stay
        // where they are.
        if (data.mask.isEmpty()) {
            log.info("Incomplete mask definition, folder ignored: " + parent.getName());
            return;
        }

        File[] files = folder.listFiles();

        // listFiles returns null if the path is not a directory or cannot be read.
        if (files == null) {
            return;
        }

        for (File entry : files) {

            // only handle files
            if (entry.isDirectory()) {
                continue;
            }

            // Check for forbidden filenames
            if (entry.getName().charAt(0) == '~') {
                continue;
            }

            boolean isUsable = DzUtils.hasFullAccess(entry);

            // A file that cannot be opened read-write and locked may still be in use. It is left
            // for a later pass and only counted.
            if (isUsable) {

                log.info("Start AutoImport from Folder");

                List<File> entries = new ArrayList<>();
                entries.add(entry);

                try {
                    if (parent.getManager().indexFile(entries, parent, false)) {
                        // A deleted file is never indexed twice. If both delete attempts fail, the
                        // file stays in the folder and a later pass sees it again.
                        if (!entry.delete()) {

                            //Give it another chance ...
                            DzUtils.sleep(1000);

                            if (!entry.delete()) {
                                log.info("Cannot delete file: {}", entry.getPath());
                            }
                        }
                    } else {

                        // Move Problem Files to error subdir

                        File errorDir = new File(folder.getParent() + File.separator + Dropzone.getErrorSubDirName());

                        // The error directory is a sibling of the data folder, under the same
                        // parent.
                        if (!errorDir.exists() && !errorDir.mkdirs()) {
                            log.warn("Cannot create error directory: {}", errorDir.getPath());
                        }

                        File moveTo = new File(folder.getParent() + File.separator + Dropzone.getErrorSubDirName() + File.separator + entry.getName());

                        File movedTo = DzUtils.renumberMoveFile(moveTo, entry);
                        if (movedTo == null) {
                            log.info("Cannot rename file: {}", moveTo.getPath());
                        }

                        // If the move failed, the history records the file's current path in the
                        // data folder instead.
                        HistoryData.insertError(data.name, entry.getName(), (movedTo == null ? entry : movedTo).getPath());

                        log.debug("AutoImport done.");
                    }
                } catch (DropZoneError er) {
                    // The file stays in the folder, so a later pass tries it again.
                    log.info("Error", er);
                }

            } else {
                Dropzone.incLockCount();
            }
        }
    }
}
