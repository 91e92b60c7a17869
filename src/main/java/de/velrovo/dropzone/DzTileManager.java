/*
 * Manages a grid of tile nodes on a JavaFX pane. It keeps two views of the tiles: a
 * rows-by-columns array of the tiles currently placed on screen, and a list of every tile loaded
 * from the store, including tiles hidden because they belong to another group. The constructor
 * builds one shared context menu, adds the ok/error images, installs the context-menu and
 * drag-and-drop handlers, then calls loadTiles to fill the list and viewTiles to place the
 * selected group's tiles into the grid. Learn mode gates editing, adding, dragging and reordering
 * of tiles, and leaving it saves changed tiles. Mouse-drag methods move a tile between cells and
 * shift its neighbours along a column. checkPrinterFolder routes files found in a printer output
 * folder to the first tile that accepts them.
 */
package de.velrovo.dropzone;

import de.velrovo.dropzone.analyzer.Chain;
import de.velrovo.dropzone.finder.WindowTitles;
import de.velrovo.dropzone.groups.GroupConfig;
import de.velrovo.dropzone.groups.GroupInfo;
import de.velrovo.dropzone.ix.Connect;
import de.velrovo.dropzone.printandarchive.PaAprocessor;
import de.velrovo.dropzone.regex.ConfigDlg;
import de.velrovo.dropzone.settings.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DzTileManager {

    private final static Logger log = LogManager.getLogger(DzTileManager.class.getName());
    /**
     * Set in the constructor to the most recently built instance. copyTileEvent and the drop
     * handler reach the manager through this field rather than through an enclosing reference.
     */
    private static DzTileManager manager;
    /**
     * Indexed as [row][column]. A null cell is free. Only tiles shown for the selected group are
     * placed here.
     */
    DzTile[][] tiles;
    int rows;
    int columns;
    private final Pane root;
    /**
     * The tile being moved by the mouse, set by startDrag and cleared by endDrag. moveDrag and
     * endDrag do nothing while it is null.
     */
    DzTile dragTile;
    private final ContextMenu contextMenu;
    private MenuItem cmAdd;
    private MenuItem cmSel;
    private MenuItem cmPublish;
    private MenuItem cmClose;
    private MenuItem cmEdit;
    private MenuItem cmDelete;
    private MenuItem cmCopy;
    /**
     * The tile under the pointer when the context menu was last opened, recorded by
     * getContextMenu. It is null when the menu was opened on empty space, and the tile actions
     * then do nothing.
     */
    private DzTile contextTile = null;
    private CounterImage errorPane;
    private CounterImage okPane;
    /**
     * Offset between the tile's zoomed layout position and the pointer's scene position, computed
     * in startDrag and passed to DzTile.move on every drag step.
     */
    final DragDelta dragDelta = new DragDelta();
    private MenuItem cmConfig;
    /**
     * Every loaded tile, whether or not it is in the grid. viewTiles, refreshBackground,
     * renameGroup and checkPrinterFolder iterate it; deleteTile and updateTile change it.
     */
    private List<DzTile> allTiles = new ArrayList<>();
    private MenuItem cmGroups;

    /**
     * Copies the context tile's data minus its "id" entry, so the new tile is built without the
     * source tile's id. The copy is private unless global mode is on. It is placed through
     * checkedAddTile, then receives the same processFile call the edit action uses.
     */
    private final EventHandler copyTileEvent = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent t) {
            if (contextTile != null) {
                Map<String, String> oldTile = contextTile.asMap();
                oldTile.remove("id");
                DzTile newTile = new DzTile(manager, oldTile, !Dropzone.isGlobalMode());
                checkedAddTile(newTile);
                newTile.processFile(null, "", false);
            }
        }
    };

    private final EventHandler editTileEvent = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent t) {
            if (contextTile != null) {
                contextTile.processFile(null, "", false);
            }
        }
    };

    private final EventHandler deleteTileEvent = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent t) {
            if (contextTile != null) {
                try {
                    deleteTile(contextTile);
                } catch (DropZoneError er) {
                    log.info("Error: " + er);
                    er.show("errordelete");
                }
            }
        }
    };

    /**
     * Closes the connection first; a failure there is only logged, and the JVM exits in either
     * case.
     */
    private final EventHandler<ActionEvent> quitEvent = (ActionEvent event) -> {
        try {
            Connect.getInstance().close();
        } catch (DropZoneError ex) {
            log.warn("", ex);
        }
        System.exit(0);
    };

    private final EventHandler<ActionEvent> showGroupConfig = (ActionEvent event) -> {
        GroupConfig groupConfig = new GroupConfig(Dropzone.getStage());
        groupConfig.showAndWait();
    };

    private final EventHandler<ActionEvent> showRegex = (ActionEvent event) -> {
        ConfigDlg regexConfig = new ConfigDlg(Dropzone.getStage(), null);
        regexConfig.showAndWait();
    };

    private final EventHandler<ActionEvent> showConfig = (ActionEvent event) -> {
        Config config = new Config(Dropzone.getStage());
        config.showAndWait();
    };

    private final EventHandler showHistory = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent t) {
            Dropzone.getMainController().showHistory();
        }
    };

    /**
     * The menu item's user data selects the mode. Value 0 gives edit on and local; 1 gives edit on
     * and global; 2 gives edit off and not global. For example, with 2, mode == 1 is false and 2 <
     * 2 is false, so both flags are false.
     */
    private final EventHandler<ActionEvent> toggleLearnEvent = (ActionEvent event) -> {
        MenuItem mi = (MenuItem) event.getSource();
        int mode = (Integer) mi.getUserData();
        boolean newGlobalMode = (mode == 1);
        boolean editMode = (mode < 2);
        try {
            setLearnMode(editMode, newGlobalMode);
        } catch (DropZoneError er) {
            log.info("Error: " + er);
            er.show();
        }
    };

    /**
     * The new tile goes to the first free cell in row-major order, as returned by findFree.
     */
    private final EventHandler<ActionEvent> addTileEvent = (ActionEvent event) -> {
        addTile(Dropzone.getString("newbutton"));
    };

    /**
     * The tile chosen from the store is created as private. Its position is cleared so that
     * addTile picks the first free cell instead of a stored one. A store failure is only logged.
     */
    private final EventHandler<ActionEvent> selTileEvent = (ActionEvent event) -> {
        try {
            Map<String, String> tileData = Connect.getInstance().selectTileFromStore();
            DzTile tile = new DzTile(this, tileData, true);
            tile.setPosition(null);
            checkedAddTile(tile);
        } catch (DropZoneError ex) {
            log.info("Cannot add selected tile: " + ex);
        }
    };

    /**
     * Any exception from publishing counts as a failed publish. The feedback is added and then
     * shown in both the success and the failure case.
     */
    private final EventHandler<ActionEvent> publishTileEvent = (ActionEvent event) -> {
        if (contextTile != null) {
            try {
                boolean result = Connect.getInstance().publishTile(contextTile.getTileId());
                log.info("Result of publish: " + result);
                contextTile.addFeedback(result);
            } catch (Exception ex) {
                log.info("Cannot store selected tile: " + ex);
                contextTile.addFeedback(false);
            }
            contextTile.showFeedback();
        }
    };
    
    /**
     * The order matters. The menu must exist before anything can call getContextMenu or
     * setLearnMode. The two images are added before any tile so that they stay the first two
     * children of root, and checkAndRemoveStartMessage counts on that.
     */
    public DzTileManager(Pane mainRoot, int rows, int columns) throws DropZoneError {
        this.tiles = new DzTile[rows][columns];
        this.rows = rows;
        this.columns = columns;
        this.root = mainRoot;
        manager = this;
        contextMenu = createContextMenu();

        addInitOkErrorTile();
        // handle popup menu

        root.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
            @Override
            public void handle(ContextMenuEvent e) {
                Object target = e.getTarget();
                // Maps the event target to its tile. The result is null on empty space, and
                // getContextMenu then disables the tile actions.
                DzTile tile = DzTile.findTile(target);
                log.debug(e.getTarget().getClass().getName() + " : " + e);
                // show in correct position

                Point2D pos = root.localToScreen(e.getX(), e.getY());
                getContextMenu(tile).show(root, pos.getX(), pos.getY());
            }
        });
        prepareDropFiles();
        loadTiles();
        viewTiles();
    }

    /**
     * Moves the tile to the end of allTiles. Removing it first keeps a tile from appearing twice;
     * contains and remove compare with equals.
     */
    public void updateTile(DzTile tile) {
        // remove tile first, if already present!

        if (allTiles.contains(tile)) {
            allTiles.remove(tile);
        }
        allTiles.add(tile);
    }
    
    public void remoteTileActivation(String message) throws IOException {
        log.info("RemoteTileActivation: " + message);
        int delim = message.indexOf('|');
        if (delim > 0) {
            String tileName = message.substring(0, delim);
            String fileName = message.substring(delim + 1);
            DzTile tile = getTile(tileName);
            if (tile != null) {
                boolean pendingDelete = false;
                File file;
                if (fileName.startsWith("http|")) {
                    fileName = fileName.substring(5);
                    int extDelim = fileName.indexOf('|');
                    String ext = fileName.substring(0, extDelim);
                    fileName = "http://" + fileName.substring(extDelim + 1);
                    file = DzUtils.download(fileName, ext);
                    pendingDelete = true;
                } else {
                    file = new File(fileName);
                }
                if (file.exists()) {
                    log.info("Process external command: " + message);
                    List<File> files = new ArrayList<>();
                    files.add(file);
                    tile.processFiles(files, false);
                    if (pendingDelete) {
                        if (!file.delete()) {
                            log.debug("Cannot delete File: " + file.getName());
                        }                        
                    }
                    return;
                }
            }
        }
        log.warn("Invalid external command ignored: " + message);
    }

    /**
     * true selects the ok image and false the error image. Both are created by addInitOkErrorTile.
     */
    public CounterImage getAnimationImage(boolean ok) {
        return ok ? okPane : errorPane;
    }

    public void hideContextMenu() {
        contextMenu.hide();
    }

    /**
     * Records the tile for the action handlers. Edit, delete, publish and copy are enabled only
     * when a tile was hit and learn mode is on. The same menu instance is returned every time.
     */
    public ContextMenu getContextMenu(DzTile tile) {
        this.contextTile = tile;
        cmEdit.setDisable(tile == null || !Dropzone.isLearnMode());
        cmDelete.setDisable(tile == null || !Dropzone.isLearnMode());
        cmPublish.setDisable(tile == null || !Dropzone.isLearnMode());
        cmCopy.setDisable(tile == null || !Dropzone.isLearnMode());
        return contextMenu;
    }

    /**
     * Called by the constructor, reloadTiles and refreshTilesView, each time after root's children
     * were emptied, so that these two images are always children 0 and 1.
     */
    private void addInitOkErrorTile() {
        // prepare error tile

        errorPane = new CounterImage("media/error90.png");
        okPane = new CounterImage("media/ok90.png");
        root.getChildren().add(errorPane);
        root.getChildren().add(okPane);
    }

    /**
     * The learn, global-edit and end-edit items share toggleLearnEvent and differ only in user
     * data. Global edit, regex and group configuration appear only for administrators, and
     * cmGroups is null otherwise. Every tile-level item starts disabled. setLearnMode enables add,
     * select and close; getContextMenu enables the rest.
     */
    private ContextMenu createContextMenu() {
        ContextMenu cm = new ContextMenu();
        MenuItem cmLearn = new MenuItem(Dropzone.getString("edittiles"));
        cmLearn.setOnAction(toggleLearnEvent);
        cmLearn.setUserData(0);
        cm.getItems().add(cmLearn);

        if (Dropzone.isAdministrator()) {
            MenuItem cmGlobal = new MenuItem(Dropzone.getString("globaledit"));
            cmGlobal.setOnAction(toggleLearnEvent);
            cmGlobal.setUserData(1);
            cm.getItems().add(cmGlobal);
        }
        cmClose = new MenuItem(Dropzone.getString("endedit"));
        cmClose.setOnAction(toggleLearnEvent);
        cmClose.setUserData(2);
        cmClose.setDisable(true);
        cm.getItems().add(cmClose);
        if (Dropzone.isAdministrator()) {
            MenuItem cmRegex = new MenuItem(Dropzone.getString("configregex"));
            cmRegex.setOnAction(showRegex);
            cm.getItems().add(cmRegex);
            cmGroups = new MenuItem(Dropzone.getString("ccfgEdit"));
            cmGroups.setOnAction(showGroupConfig);
            cm.getItems().add(cmGroups);
        } else {
            cmGroups = null;
        }
        cmConfig = new MenuItem(Dropzone.getString("configMenu"));
        cmConfig.setOnAction(showConfig);
        cm.getItems().add(cmConfig);
        // Separator

        cm.getItems().add(new SeparatorMenuItem());
        cmAdd = new MenuItem(Dropzone.getString("addtile"));
        cmAdd.setOnAction(addTileEvent);
        cmAdd.setDisable(true);
        cm.getItems().add(cmAdd);
        cmSel = new MenuItem(Dropzone.getString("selecttile"));
        cmSel.setOnAction(selTileEvent);
        cmSel.setDisable(true);
        cm.getItems().add(cmSel);
        cmEdit = new MenuItem(Dropzone.getString("edittile"));
        cmEdit.setOnAction(editTileEvent);
        cmEdit.setDisable(true);
        cm.getItems().add(cmEdit);
        cmCopy = new MenuItem(Dropzone.getString("copytile"));
        cmCopy.setOnAction(copyTileEvent);
        cmCopy.setDisable(true);
        cm.getItems().add(cmCopy);
        cmPublish = new MenuItem(Dropzone.getString("publishtile"));
        cmPublish.setOnAction(publishTileEvent);
        cmPublish.setDisable(true);
        cm.getItems().add(cmPublish);
        cmDelete = new MenuItem(Dropzone.getString("deletetile"));
        cmDelete.setOnAction(deleteTileEvent);
        cmDelete.setDisable(true);
        cm.getItems().add(cmDelete);
        MenuItem cmHistory = new MenuItem(Dropzone.getString("showhist"));
        cmHistory.setOnAction(showHistory);
        cm.getItems().add(cmHistory);
        // Separator
        cm.getItems().add(new SeparatorMenuItem());
        MenuItem cmQuit = new MenuItem(Dropzone.getString("quit"));
        cmQuit.setOnAction(quitEvent);
        cm.getItems().add(cmQuit);

        return cm;
    }

    /**
     * Matches by identity over the whole grid, so a tile hidden in another group is not found
     * here. The store deletion runs first; if it throws, the grid, the list and the pane are left
     * unchanged.
     */
    public void deleteTile(DzTile tileForDeletion) throws DropZoneError {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                DzTile tile = tiles[r][c];
                if (tile == tileForDeletion) {
                    Connect.getInstance().deleteTile(tile.getTileId());
                    tiles[r][c] = null;
                    allTiles.remove(tile);
                    root.getChildren().remove(tile);
                    // delete folder if it's empty
                    if (tile.isChecked()) {
                        File oldFolder = DzUtils.createCheckDir(tile.getName());
                        // File.delete removes a directory only when it is empty, so a folder that
                        // still holds documents stays and the failure is only logged.
                        if (!oldFolder.delete()) {
                            log.info("Cannot delete document folder of the deleted tile: " + oldFolder.getPath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks every loaded tile, including tiles of other groups that are not in the grid.
     */
    public void renameGroup(String oldName, String newName) {
        for (DzTile tile : new ArrayList<>(allTiles)) { // save() moves the tile to the end of allTiles
            if (tile.getTileData().group.equals(oldName)) {
                tile.getTileData().group = newName;
                tile.save();
            }
        }
    }

    /**
     * Each file in the printer folder passes through the filters in order: .ps files are skipped,
     * locked files are skipped, and .grp files are deleted. After that, a file with a configured
     * extension is offered to each tile until one processor accepts it. A file no tile takes is
     * cleaned up and indexed through a dialog. A missing, unreadable or empty folder returns at
     * once.
     */
    public void checkPrinterFolder() throws DropZoneError {
        try {
            String printerDir = PaAprocessor.getPrinterDir();
            if (printerDir != null && printerDir.length() > 0) {
                File root = new File(printerDir);
                File[] items = root.listFiles();
                if (items == null || items.length == 0) {
                    return;
                }
                String extList = Connect.getInstance().getConfig("PrinterExtensions");
                for (File item : items) {
                    String lowerItemName = item.getName().toLowerCase();
                    // The extension is wrapped in bars so that only whole entries match. For
                    // example, "Scan.PDF" becomes "|pdf|", which matches inside "|pdf|tif|", while
                    // "|pd|" would not.
                    String ext = "|" + DzUtils.getExt(lowerItemName) + "|";
                    log.debug("Process printer file " + item.getName());
                    // ignore .ps files
                    if (lowerItemName.endsWith(".ps")) {
                        log.debug("Temporary ps file found in PDF Printer directory - ignored: " + item.getName());
                        continue;
                    }
                    // check for file access
                    boolean isUsable = DzUtils.hasFullAccess(item);
                    if (!isUsable) {
                        log.debug("File is locked - skip: " + item.getName());
                        continue;
                    }
                    if (lowerItemName.endsWith(".grp")) {
                        log.info("Group file found, deleted: " + item.getName());
                        item.delete();
                        continue;
                    }
                    log.info("Process printer output file: " + item.getName());
                    boolean isStored = false;
                    if (extList.contains(ext)) {
                        item = PaAprocessor.prepareFile(item);
                        Map<String, String> info = Chain.getInstance().analyze(item, null, null);
                        for (DzTile tile : allTiles) {
                            if (tile == null) {
                                continue;
                            }
                            PaAprocessor paa = new PaAprocessor(tile, item, info);
                            if (paa.process()) {
                                isStored = true;
                                break;
                            }
                        }
                        if (!isStored) {
                            item = PaAprocessor.cleanup(item);
                        }
                        if (!isStored) {
                            // show name change dialog if not handled
                            TileData data = new TileData();
                            data.hasDialog = true;
                            String[] index = new String[2];
                            index[0] = item.getName();
                            index[1] = "";
                            data.indexLines = index;
                            // Cancelling the dialog records an error and returns, which also
                            // leaves the remaining files in the folder for a later call.
                            if (!Connect.getInstance().showIndexDialog(data, false)) {
                                // show a message if user cancelled
                                HistoryData.insertError(Dropzone.getString("useraborted"),
                                        Dropzone.getString("errorheader"), item.getPath());
                                Dropzone.getMainController().showHistory();
                                return;
                            }
                            // On success the history entry is labelled as coming from the printer,
                            // and only then is the file deleted.
                            if (!Connect.getInstance().storeDocument(data, item, 0)) {
                                HistoryData.insertError(Dropzone.getString("notriggerfound"), 
                                        Dropzone.getString("errorheader"), item.getPath());
                                Dropzone.getMainController().showHistory();
                            } else {
                                data.name = "PDF Printer";
                                HistoryData.insertStore(data);
                                item.delete();
                            }
                        }
                    } else {
                        log.info("Invalid file extension found in PDF Printer directory: " + item.getName());
                        // The file is still passed through cleanup, and the history records the
                        // resulting path.
                        HistoryData.insertError("", Dropzone.getString("errnotpdf"), PaAprocessor.cleanup(item).getPath());
                    }
                }
            }

        } catch (IOException ex) {
            log.warn("Error processing printer output files", ex);
        }
    }

    /**
     * Does nothing in learn mode. Only tiles placed in the grid are checked. If window titles
     * cannot be read, null is passed on to each checkName call.
     */
    public void checkAllTileFolders(Pane mainPane) {
        if (Dropzone.isLearnMode()) {
            return;
        }
        Map<String, String> titles;
        try {
            titles = WindowTitles.getAllRegEx(null, null, null, null);
            titles.put("All.Manual", Dropzone.getManualEntryText());
        } catch (DropZoneError ex) {
            log.debug("Error reading window titles", ex);
            titles = null;
        }
        // The lock count is reset before the loop so that it reflects only this pass.
        Dropzone.resetLockCount();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                DzTile tile = tiles[r][c];
                if (tile != null) {
                    try {
                        tile.checkFolder();
                        tile.checkName(titles);
                    } catch (Exception ex) {
                        // A failing tile is logged and the loop continues with the next one.
                        log.warn("CheckFile Error", ex);
                    }
                }
            }
        }
        Platform.runLater(() -> { // after the folder checks queued above
            Label info = (Label)mainPane.lookup("#pendingSave");
            // A count of 0 shows nothing, and a count of 3 shows "   (3)".
            String msg = (Dropzone.getLockCount() == 0) ? "" : "   (" + Dropzone.getLockCount() + ")"; 
            info.setText(msg);
        });
    }

    /**
     * Flips learn mode and always stays in local mode. Errors are only logged.
     */
    public void toggleLearnMode(boolean globalLearnMode) {
        try {
            setLearnMode(!Dropzone.isLearnMode(), false);
        } catch (DropZoneError er) {
            log.info("Error: " + er);
        }
    }

    /**
     * The wait cursor stays on while saving runs. If startSave fails, nothing is saved and the
     * cursor is reset at once. Once startSave succeeds, endSave runs in the finally block even if
     * a tile save throws. Only tiles in the grid are saved.
     */
    private void saveDirtyTiles() {
        Pane mainPane = Dropzone.getMainController().getMainPane();
        mainPane.setCursor(Cursor.WAIT);
        try {
            Connect.getInstance().startSave();
        } catch (DropZoneError er) {
            mainPane.setCursor(Cursor.DEFAULT);
            er.show("errprepsave");
            log.info("Error: " + er);
            return;
        }
        try {        
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    if (tiles[y][x] != null) {
                        tiles[y][x].conditionallySave();
                    }
                }
            }
        } finally {
            try {
                Connect.getInstance().endSave();
            } catch (DropZoneError er) {
                log.info("Error: " + er);
            }       
            mainPane.setCursor(Cursor.DEFAULT);
        }
    }
    
    /**
     * Dirty tiles are saved whenever learn mode was already on, before the flag changes, so
     * leaving or re-entering edit mode both save. modeChanged is read before global mode is reset.
     * For example, leaving global editing through the end item gives global=false against a
     * current true, so modeChanged is true, global mode ends and the tiles are reloaded to bring
     * back user tiles. Without a global-mode change, only backgrounds are refreshed.
     */
    public void setLearnMode(boolean isLearnMode, boolean globalLearnMode) throws DropZoneError {
        // save all dirty tiles 
        if (Dropzone.isLearnMode()) {
            saveDirtyTiles();
        }
        
        Dropzone.setLearnMode(isLearnMode);
        cmAdd.setDisable(!isLearnMode);
        // Selecting a tile from the store is unavailable in global editing.
        cmSel.setDisable(!isLearnMode || globalLearnMode);
        cmClose.setDisable(!isLearnMode);
        root.setStyle("-fx-background-color:" + (isLearnMode ? "#ffe0b0" : "#ffffff"));
        Button learnButton = (Button)Dropzone.getScene().lookup("#buttonLearnMode");
        learnButton.setText(isLearnMode ? Dropzone.getString("done") : "");
        Button btAdd = (Button)Dropzone.getScene().lookup("#btAdd");
        if (btAdd != null) {
            btAdd.setDisable(!isLearnMode);
        }
        boolean modeChanged = (globalLearnMode != Dropzone.isGlobalMode());
        if (!isLearnMode) {
            Dropzone.setGlobalMode(false);
        }
        if (modeChanged) {
            Dropzone.setGlobalMode(globalLearnMode);
            reloadTiles();
        } else {
            refreshBackground();
        }
    }
    
    /**
     * Hotkeys are removed from the placed tiles before those tiles are dropped. Then the pane is
     * rebuilt with the images first, the tiles are reloaded from the store and placed again.
     */
    public void reloadTiles() throws DropZoneError {
        // remove all hot keys
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                DzTile tile = tiles[r][c];
                if (tile != null) {
                    tile.removeHotkey();
                }
            }
        }            
        root.getChildren().clear();
        tiles = new DzTile[rows][columns];
        addInitOkErrorTile();
        loadTiles();
        viewTiles();
    }
    
    /**
     * Rebuilds the grid and pane from the already loaded allTiles without going back to the store.
     * Unlike reloadTiles, it removes no hotkeys.
     */
    public void refreshTilesView() throws DropZoneError {
        root.getChildren().clear();
        tiles = new DzTile[rows][columns];
        addInitOkErrorTile();
        viewTiles();
    }
    
    /**
     * Covers all loaded tiles. The cursor is reset because startDrag may have left a tile showing
     * the move cursor.
     */
    private void refreshBackground() {
        for (DzTile tile : allTiles) {
            tile.setBackground();
            tile.setCursor(Cursor.DEFAULT);
        }
    }
    
    /**
     * Global tiles are always loaded, as non-private. User tiles are loaded as private only
     * outside global mode. A tile that fails to construct, even with an Error, is logged and
     * skipped so the rest still load. The grid is not touched here.
     */
    public void loadTiles() throws DropZoneError {
        allTiles.clear();
        Connect ix = Connect.getInstance();

        // prepare global tiles
        Map<String, String>[] tilesMap = ix.loadTiles(false);
        log.info("Load global Tiles, count = " + tilesMap.length);
        for (int i = 0; i < tilesMap.length; i++) {
            log.debug("Load Tile " + tilesMap[i].get("name"));
            try {
                DzTile newTile = new DzTile(this, tilesMap[i], false);
                allTiles.add(newTile);
            } catch (Throwable ex) {
                log.warn("Cannot create tile", ex);
            }
        }
        if (!Dropzone.isGlobalMode()) {
            // prepare user tiles
            tilesMap = ix.loadTiles(true);
            log.info("Load local Tiles, count = " + tilesMap.length);

            for (int i = 0; i < tilesMap.length; i++) {
                log.debug("Load Tile " + tilesMap[i].get("name"));
                try {
                    DzTile newTile = new DzTile(this, tilesMap[i], true);
                    allTiles.add(newTile);
                } catch (Throwable ex) {
                    log.warn("Cannot create tile", ex);
                }
            }
        }
        log.info("Load Tiles done");
    }

    /**
     * Places each loaded tile of the selected group through checkedAddTile, which keeps a valid
     * free stored position or takes the first free cell.
     */
    public void viewTiles() throws DropZoneError {
        int tileCount = 0;
        String selectedGroup = GroupInfo.GI.getSelectedName();
        log.info("view Tiles, count = " + allTiles.size());
        for (DzTile tile : allTiles) {
            try {
                if (tile.isMemberOf(selectedGroup)) {
                    checkedAddTile(tile);
                    tileCount++;
                    log.debug("Check View Tile " + tile.getName());
                }
            } catch (Exception ex) {
                log.warn("Cannot create tile", ex);
            }
        }
        log.info("View Tiles done");
        // With no tile shown, the about label becomes the third child after the two images.
        // checkAndRemoveStartMessage later removes it when the first tile is added.
        if (tileCount == 0) {
            // show default text

            String message = Dropzone.getString("about");
            Label description = new Label(message);
            description.setWrapText(true);
            // A width of smallStage minus 10 at x = 5 leaves a 5-pixel margin on each side.
            description.setMaxWidth(Dropzone.smallStage - 10.0d);
            description.setLayoutX(5.0d);
            description.setLayoutY(10.0d);
            root.getChildren().add(description);
        }
    }

    /**
     * addTile returns null only when the grid has no free cell. The tile is then not placed, and
     * the failure goes into the history.
     */
    private void checkedAddTile(DzTile newTile) {
        // check for right position and space occupied

        if (addTile(newTile) != null) {
            // all ok, settle tile on its position

            newTile.settle();
        } else {
            HistoryData.insertError(newTile.getName(), Dropzone.getString("tileerror"), 
                    Dropzone.getString("tileerrormsg"));
        }
    }

    /**
     * Folders are expanded into their files. One invalid file rejects the whole batch before any
     * file is processed. The error dialog is queued with runLater, so false is returned without
     * waiting for it.
     */
    public boolean indexFile(List<File> files, DzTile tile, boolean processAsync) throws DropZoneError {
        files = DzUtils.expandFolders(files);
        for (File file : files) {
            if (!DzUtils.isValidFile(file)) {
                Platform.runLater(() -> {
                    String errormsg = Dropzone.getString("fileerror");
                    String errorhdr = Dropzone.getString("fileerrorheader");
                    FXMsg.showMessageDialog(Dropzone.getStage(), errormsg, errorhdr);
                });
                return false;                
            }
        }
        return tile.processFiles(files, processAsync);
    }

    /**
     * The active connection is read once, when the handlers are installed, and may be null. Both
     * handlers locate the target cell from the pointer position through findByDragEvent.
     */
    private void prepareDropFiles() {
        Connect con = Connect.getActiveInstance();
        root.setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();
                boolean success = false;
                List<File> files = db.getFiles();
                TilePosition position = findByDragEvent(event);
                DzTile tile = getTile(position);
                if (!files.isEmpty()) {
                    try {
                        // On empty space with a connection: if autolearnmode is "false", the files
                        // are copied to the printer folder and the drop ends unsuccessful;
                        // otherwise learn mode is switched on so the branch below can create a
                        // tile.
                        if (tile == null && con != null) {
                            // empty space: copy files to printer dir or start learn mode
                            if ("false".equals(con.getConfig("autolearnmode"))) {
                                DzUtils.copyToPrinterDir(files);
                                event.setDropCompleted(success);
                                return;
                            } else {
                                manager.setLearnMode(true, false);
                            }
                        }
                    } catch (DropZoneError ex) {
                        log.debug("Cannot start learn mode.");
                    }
                    // In learn mode only the first dropped file is used. On empty space, a new
                    // tile named after that file without its extension is created in the drop
                    // cell, and autoCreated tells processFile that it is new.
                    if (Dropzone.isLearnMode()) {
                        boolean autoCreated = false;
                        File file = db.getFiles().get(0);
                        if (tile == null) {
                            addTile(DzUtils.stripExtension(file.getName()), position);
                            tile = getTile(position);
                            autoCreated = true;
                        }
                        success = true;
                        event.setDropCompleted(success);
                        tile.processFile(file, null, autoCreated);
                    // drop file on existing tile
                    } else if (tile != null) {
                        success = true;
                        try {
                            // Outside learn mode, all files are indexed asynchronously on the hit
                            // tile. A history entry is written only when indexing returns false
                            // and the tile reports a non-empty last error.
                            if (!indexFile(files, tile, true) && tile.getLastError().length() > 0) {
                                HistoryData.insertError(tile.getMarkedData().name, Dropzone.getString("errorheader"),
                                    tile.getLastError());
                            }
                        } catch (DropZoneError er) {
                            er.show("errfileinfo");
                            log.info("Error: " + er);
                        }
                    }
                } 
                // drop some text
                else if (db.hasString() && tile != null) {
                    if (Dropzone.isLearnMode()) {
                        tile.processFile(null, db.getString(), false);
                    } else if (tile.isScript()) {
                        tile.processScript(db.getString());
                    } else if (tile.isSearch()) {
                        tile.startSearch(db.getString());
                    }
                }
                /* let the source know whether the string was successfully 
                 * transferred and used */
                event.setDropCompleted(success);

                event.consume();
            }
        });

        // Accepts copying files onto an empty cell when learn mode is on or a connection exists.
        // Files on a tile are accepted when the tile is private, in global mode, or outside learn
        // mode, so in local learn mode shared tiles refuse files. Text is accepted only by script
        // or search tiles. Any other drag is consumed without accepting a transfer mode.
        root.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                Dropzone.tickShrinkTimer();

                Dragboard db = event.getDragboard();

                TilePosition position = findByDragEvent(event);
                DzTile tile = getTile(position);

                if (DzUtils.hasFiles(db)) {
                    if (tile == null && Dropzone.isLearnMode()) {
                        event.acceptTransferModes(TransferMode.COPY);
                    } else if (tile == null && con != null) {
                        event.acceptTransferModes(TransferMode.COPY);
                    }
                    else if (tile != null && (tile.isPrivate() || Dropzone.isGlobalMode() || !Dropzone.isLearnMode())) {
                        event.acceptTransferModes(TransferMode.COPY);
                    } else {
                        event.consume();
                    }
                } else if (db.hasString()) {
                    if (tile != null && (tile.isScript() || tile.isSearch())) {
                        event.acceptTransferModes(TransferMode.COPY);
                    } else {
                        event.consume();
                    }
                } else {
                    event.consume();
                }
            }
        });
    }

    /**
     * Prints the grid column by column, so each printed line lists one column's rows from top to
     * bottom, with tile ids or null.
     */
    public void report() {
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                DzTile tile = tiles[r][c];
                if (tile == null) {
                    System.out.print("null, ");
                } else {
                    System.out.print(tile.getTileId() + ", ");
                }
            }
            System.out.println();
        }
        System.out.println();
    }

    /**
     * findFree scans in row-major order. For example, on a 2x3 grid with row 0 full, the new tile
     * lands at row 1, column 0.
     */
    public TilePosition addTile(String name) {
        TilePosition pos = findFree();
        return addTile(name, pos);
    }

    /**
     * Writes the cell without checking whether it is occupied, so callers pass a free cell. The
     * tile goes into the grid and pane only, not into allTiles. It is private unless global mode
     * is on, and it joins the selected group.
     */
    public TilePosition addTile(String name, TilePosition pos) {
        checkAndRemoveStartMessage();
        DzTile tile = new DzTile(this, pos, name, !Dropzone.isGlobalMode());
        tile.getTileData().group = GroupInfo.GI.getSelectedName();
        tiles[pos.row][pos.column] = tile;
        root.getChildren().add(tile);
        return pos;
    }

    /**
     * Keeps the tile's stored position when that cell exists and is free; otherwise the first free
     * cell is used. The result is null on a full grid, and the tile is then left unplaced.
     */
    public TilePosition addTile(DzTile tile) {
        checkAndRemoveStartMessage();
        TilePosition pos = tile.getPosition();
        if (pos == null || pos.row >= rows || pos.column >= columns) {
            pos = findFree();
        } else if (tiles[pos.row][pos.column] != null) {
            pos = findFree();
        }
        if (pos != null) {
            tile.setPosition(pos);
            tiles[pos.row][pos.column] = tile;
            root.getChildren().add(tile);
        }
        return pos;
    }
    
    /**
     * Exactly three children means the two images plus the about label, and only a label among
     * them is removed.
     */
    private void checkAndRemoveStartMessage() {
         // remove information message at EMPTY screen
        if (root.getChildren().size() == 3) {
            for (int i = 0; i < 3; i++) {
                Node node = root.getChildren().get(i);
                if (node instanceof Label) {
                    root.getChildren().remove(i);
                }
            }
        }        
    }

    /**
     * Returns null when every cell is occupied.
     */
    private TilePosition findFree() {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                if (tiles[y][x] == null) {
                    return new TilePosition(y, x);
                }
            }
        }
        return null;
    }

    public TilePosition findByMouseEvent(MouseEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        return findByXY(x, y);
    }

    public TilePosition findByDragEvent(DragEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        return findByXY(x, y);
    }

    /**
     * Cells are 100 pixels square, starting at offset (5, 10). For example, x=255 and y=130 give
     * column 250/100 = 2 and row 120/100 = 1. Indexes past the last column or row are clamped, so
     * a point right of or below the grid maps to an edge cell.
     */
    public TilePosition findByXY(int x, int y) {
        x = (x - 5) / 100;
        y = (y - 10) / 100;
        if (x >= columns) {
            x = columns - 1;
        }
        if (y >= rows) {
            y = rows - 1;
        }
        return new TilePosition(y, x);
    }

    /**
     * pos must be non-null and inside the grid.
     */
    public DzTile getTile(TilePosition pos) {
        return tiles[pos.row][pos.column];
    }

    /**
     * Returns the first match in row-major order among placed tiles only, or null.
     */
    public DzTile getTile(String name) {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                DzTile tile = tiles[row][col];
                if (tile != null && tile.getName().equals(name)) {
                    return tile;
                }
            }
        }
        return null;
    }

    /**
     * Dragging starts only in learn mode and on a tile. In local mode only private tiles may be
     * moved. For example, with layoutX 200, zoom 1.5 and sceneX 320, delta x is 300 - 320 = -20.
     */
    public boolean startDrag(MouseEvent event) {
        if (!Dropzone.isLearnMode()) {
            return false;
        }
        TilePosition pos = findByMouseEvent(event);
        dragTile = getTile(pos);
        if (dragTile == null) {
            return false;
        }
        if (!Dropzone.isGlobalMode() && !dragTile.isPrivate()) {
            dragTile = null;
            return false;
        }
        dragDelta.x = dragTile.getLayoutX() * Dropzone.zoomFactor - event.getSceneX();
        dragDelta.y = dragTile.getLayoutY() * Dropzone.zoomFactor - event.getSceneY();
        dragTile.setCursor(Cursor.MOVE);
        return true;
    }

    /**
     * settle is called after every position change in this class, and here it fixes the dragged
     * tile to its final cell.
     */
    public void endDrag(MouseEvent event) {
        if (dragTile == null) {
            return;
        }
        dragTile.setCursor(Cursor.DEFAULT);
        dragTile.settle();
        dragTile = null;
    }

    /**
     * Only events from the root pane are handled. The tile node follows the pointer, and the grid
     * is rearranged only when the pointer enters a different cell.
     */
    public void moveDrag(MouseEvent event) {
        if (dragTile == null) {
            return;
        }
        if (event.getSource() != root) {
            return;
        }
        TilePosition newPos = findByMouseEvent(event);
        dragTile.move(event, dragDelta);
        if (!dragTile.getPosition().equals(newPos)) {
            shuffleTiles(dragTile, newPos);
        }
    }

    /**
     * Out-of-range targets are ignored. In local mode, a target cell holding a shared tile blocks
     * the move, while global mode may displace it. The old cell is cleared before the cases run,
     * and every case that does not move the tile writes it back there.
     */
    public void shuffleTiles(DzTile tile, TilePosition newPosition) {
        TilePosition oldPosition = tile.getPosition();
        int oldRow = oldPosition.row;
        int oldColumn = oldPosition.column;

        int row = newPosition.row;
        int column = newPosition.column;

        log.debug("Shuffle - Row: {}, Column: {}", row, column);
        // Error ignore
        if (row < 0 || row >= rows || column < 0 || column >= columns) {
            return;
        }
        // if tile on new position, check it is supervisor edit / global tile
        DzTile displacedTile;
        if (tiles[row][column] != null && !tiles[row][column].isPrivate()) {
            if (!Dropzone.isGlobalMode()) {
                return;
            }
        }
        // else - free tile is overwritten
        tiles[oldRow][oldColumn] = null;
        
        if (tiles[row][column] == null) {
            // no shuffle, just settle on new position
            tiles[row][column] = tile;
            tiles[oldRow][oldColumn] = null;
            tile.setPosition(newPosition);
        } // up / down in same column
        else if (column == oldColumn && Math.abs(row - oldRow) == 1) {
            // if slot up is free, then all below should be shifted down
            if (row < oldRow && compactTop(oldRow, oldColumn)) {
                tiles[oldRow][oldColumn] = tile;
                return;
            }
            displacedTile = tiles[row][column];
            tiles[oldRow][oldColumn] = displacedTile;
            tiles[row][column] = tile;
            tile.setPosition(newPosition);
            displacedTile.setPosition(new TilePosition(oldRow, oldColumn));
            displacedTile.settle();
        // move - shift up or down if not on empty position
        } else {
            // The tile is pushed into the column by shifting down to the first empty row at or
            // below the target. For example, with A, B and T in rows 0-2 of one column, moving T
            // to row 0 frees row 2, B and A move down, and T takes row 0. After a column change,
            // shiftUp closes the gap left in the old column.
            int freeSlot = findEmptySlot(row, column);
            if (freeSlot >= 0) {
                shiftDown(row, freeSlot, column);
                tiles[row][column] = tile;
                tile.setPosition(newPosition);
                if (column != oldColumn) {
                    shiftUp(oldRow, oldColumn);
                }
            } // recover tile on old position if no empty space found
            else {
                tiles[oldRow][oldColumn] = tile;
            }
        }
    }
    
    /**
     * Searches upward from startRow for an empty cell, passing only private tiles; a shared tile
     * stops the search with false. On success, the tiles between the empty cell and startRow each
     * move up one row, and the cell just above startRow is cleared.
     */
    private boolean compactTop(int startRow, int column) {
        for (int row = startRow - 1; row >= 0; row--) {
            final DzTile tile = tiles[row][column];
            if (tile == null) {
                for (int i = row+1; i < startRow; i++) {
                    moveTile(tiles[i][column], i-1, column);
                }
                tiles[startRow-1][column] = null;
                return true;
            }
            if (!tile.isPrivate()) {
                break;
            }
        }
        return false;
    }
    
    /**
     * endRow must be empty. Rows startRow to endRow-1 each move down one row, leaving startRow
     * empty. For example, startRow 1 and endRow 3 move row 2 to 3 and row 1 to 2.
     */
    public void shiftDown(int startRow, int endRow, int column) {
        log.debug("Shift down startRow: {}, endRow: {}", startRow, endRow);
        for (int row = endRow; row > startRow; row--) {
            final DzTile mvTile = tiles[row - 1][column];
            moveTile(mvTile, row, column);
        }
        tiles[startRow][column] = null;
    }

    /**
     * Pulls the tiles below startRow up one row, stopping after the first empty cell, and clears
     * the last row when the loop reaches it. For example, with 4 rows, X in row 2 and row 3 empty,
     * X moves to row 1 and row 2 becomes empty.
     */
    private void shiftUp(int startRow, int column) {
        log.debug("Shift up startRow: {}, column: {}", startRow, column);
        for (int i = startRow + 1; i < rows; i++) {
            tiles[i-1][column] = tiles[i][column];
            moveTile(tiles[i-1][column], i-1, column);
            if (tiles[i][column] == null) {
                break;
            }
            if (i == rows -1) {
                tiles[i][column] = null;
            }
        }
    }
    
    /**
     * A null tile is ignored, so shifting across empty cells is harmless.
     */
    private void moveTile(DzTile tile, int toRow, int toColumn) {
        if (tile != null) {
            tiles[toRow][toColumn] = tile;
            tile.setPosition(new TilePosition(toRow, toColumn));
            tile.settle();
        }
    }

    /**
     * Returns the first empty row at or below startRow in the column, or -1 when all are filled.
     */
    public int findEmptySlot(int startRow, int column) {
        for (int row = startRow; row < rows; row++) {
            if (tiles[row][column] == null) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Returns the live list, so callers that change it change the manager's state.
     */
    public List<DzTile> getAllTiles() {
        return allTiles;
    }
}
