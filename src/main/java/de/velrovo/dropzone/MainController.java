/*
 * Drives the dropzone window from its FXML view: initialize scales the tile area, obtains the
 * Connect singleton, builds the group buttons and a DzTileManager, then wires the header
 * drag-grow, the file drop and a repeating half-second timer. The timer is the shared heartbeat.
 * Each tick passes any remote message from Connect to the manager and calls checkShrink, which
 * clamps the stage width and counts down pendingAutoShrink. After a start delay it also checks the
 * tile and printer folders. Group clicks and context-menu actions rebuild the group bar and
 * refresh the tiles through the manager.
 */
package de.velrovo.dropzone;

import de.velrovo.dropzone.finder.WindowTitles;
import de.velrovo.dropzone.groups.Group;
import de.velrovo.dropzone.groups.GroupInfo;
import de.velrovo.dropzone.ix.Connect;
import de.velrovo.dropzone.ix.ConnectInfo;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Scale;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main controller, key controller for the whole stuff
 *
 */
public final class MainController implements Initializable {

    /**
     * Counted in timer ticks of 500 ms, so 5 gives about 2.5 seconds without activity before the
     * auto shrink starts.
     */
    private static final int SHRINK_WAIT_TIME = 5; // in 0.5 seconds cycles
    private static final Logger log = LogManager.getLogger(MainController.class.getName());
    private Connect ix;
    @FXML
    private Pane tiles;
    @FXML
    private Pane indexing;
    @FXML
    private BorderPane history; // border pane which holds the history view
    @FXML
    private Label arcName;
    @FXML
    private Label loginName;
    @FXML
    private HBox headerBox;
    @FXML
    private HBox groupList;
    private ImageView updown;
    @FXML
    private Pane mainPane;
    @FXML
    private Button closeHistory;
    @FXML
    private Button btAdd;
    @FXML
    private Button btHistory;
    @FXML
    private HBox actionBar;
    @FXML
    private TextField manualEntry;
    @FXML
    private VBox dropzoneHeader;
    @FXML
    private VBox dropzoneFooter;
    @FXML
    private VBox selection;
    @FXML
    private Label selectedGroupName;

    /**
     * Created in initialize after addGroups; the timer, mouse handlers and group switching all
     * route tile work through it.
     */
    private DzTileManager manager = null; // of the tiles
    /**
     * The timer resets this when Connect reports init not ok, which restarts the 5 second wait
     * before the folder checks.
     */
    private long startTimeMillis = System.currentTimeMillis();
    /**
     * Zero means no auto shrink is pending; a positive value is counted down once per timer tick
     * by checkShrink, and the stage shrinks when it reaches zero.
     */
    private int pendingAutoShrink = 0; // timer for shrinking

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // The scale transform shrinks the tiles visually, so their max width is divided by the
        // zoom factor to fit the small stage after scaling; e.g. smallStage 204 and zoom 0.5 give
        // a layout max width of 400.
        Scale zoom = new Scale();
        zoom.setX(Dropzone.zoomFactor);
        zoom.setY(Dropzone.zoomFactor);
        tiles.setMaxWidth((Dropzone.smallStage - 4) / Dropzone.zoomFactor);
        tiles.getTransforms().add(zoom);
        dropzoneFooter.setMaxWidth(Dropzone.smallStage - 4);
        dropzoneHeader.setMaxWidth(Dropzone.smallStage);
        BorderPane.setAlignment(tiles, Pos.CENTER_LEFT);
        try {
            ix = Connect.getInstance();
        } catch (DropZoneError e) {
        }
        // Without a working connection the app quits here, before group, tile or timer state is
        // set up.
        if (!ix.isInitOk()) {
            System.exit(0);
            return;
        }
        Dropzone.setMainController(this);
        manualEntry.setPromptText(Dropzone.getString("manualEntry"));
        Dropzone.setManualEntry(manualEntry, selection);
        updateInfo();
        Dropzone.setAdministrator(ix.isAdministrator());
        Dropzone.setHistoryController(new HistoryController(history));
        // Rows that fit the docking screen height: subtract 30, undo the zoom, then integer-divide
        // by 100 per row; e.g. height 1030 at zoom 1.0 gives 1000 / 100 = 10 rows.
        int rows = (int)((Dropzone.dockingBorder.getVisualBounds().getHeight() - 30) / Dropzone.zoomFactor) / 100;
        try {
            // A DropZoneError from loading groups or creating the tile manager is shown to the
            // user and ends the process.
            addGroups(null);
            manager = new DzTileManager(tiles, rows, Dropzone.tileColumns);
        } catch (DropZoneError er) {
            log.info("Error: " + er);
            er.show("erroronstart");
            System.exit(0);
        }
        // prepareExpandHeader creates the updown image view that adjustUpDown needs, and
        // checkShrink calls adjustUpDown, so it must run before the timer starts.
        prepareExpandHeader();
        prepareFileDrop();
        startTimer(manager);
    }

    /**
     * Prepare file drop, enable mainPane to receive all type files and copy it
     * to the printer directory.
     */
    void prepareFileDrop() {
        // Drag over accepts COPY for any content, so the drop handler relies on getFiles for what
        // is actually copied.
        getMainPane().setOnDragOver(event -> event.acceptTransferModes(TransferMode.COPY));

        getMainPane().setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            List<File> files = db.getFiles();
            // DzUtils.copyToPrinterDir returns how many of the dropped files it copied; that count
            // is only logged.
            int count = DzUtils.copyToPrinterDir(files);
            log.info("{} files copied.", count);
        });
    }

    public void markError() {
        // The contains check keeps the style class from being added twice, so the single remove in
        // unmarkError fully clears it.
        if (!btHistory.getStyleClass().contains("HistGridError"))
            btHistory.getStyleClass().add("HistGridError");
    }

    public void unmarkError() {
        btHistory.getStyleClass().remove("HistGridError");
    }

    public void updateEntryText(boolean isSearchGroup) {
        // depending on this either search or manual entry is used
        String text = isSearchGroup ? Dropzone.getString("searchEntry") : Dropzone.getString("manualEntry");
        manualEntry.setPromptText(text);
    }

    /**
     * Hide or show tiles based on value and update the selected group name.
     *
     * @param visible if true then show tiles otherwise hide tiles
     */
    public void showTiles(boolean visible) {
        tiles.setVisible(visible);
        // The label takes layout space only when groups exist; without groups its text is cleared.
        selectedGroupName.setManaged(GroupInfo.GI.hasGroups());
        if (GroupInfo.GI.hasGroups())
            selectedGroupName.setText(" " + GroupInfo.GI.getSelectedName());
        else
            selectedGroupName.setText(null);
    }

    /**
     * Do full refresh of tiles view after group change.
     */
    public void refreshTilesView() {
        try {
            // Errors are logged and swallowed, so a failed refresh does not break the calling
            // click or menu handler.
            manager.refreshTilesView();
        } catch (DropZoneError err) {
            log.info("Cannot refresh tiles view: " + err.getMessage());
        }
    }

    public void tickShrinkTimer() {
        // Only extends a countdown already running; when no auto shrink is pending (zero) it does
        // nothing, so activity never starts a shrink by itself.
        if (pendingAutoShrink > 0) {
            // reset it as long as there is activity
            pendingAutoShrink = SHRINK_WAIT_TIME;
        }
    }

    /**
     * Checks if stage is wider than the expanded width and make it smaller then. If
     * pendingAutoShrink is counting down then prepare shrinking. This is
     * executing in JavaFX thread and so can access the GUI elements.
     * <p>
     * Timers can call this.
     */

    private void checkShrink() {
        Stage dzStage = Dropzone.getStage();
        // Target width is 2.5 times the small width in history mode; the reset threshold of 2.6
        // times leaves slack so a normally expanded stage is not touched.
        double width = Dropzone.isHistoryMode() ? 2.5 * Dropzone.smallStage : Dropzone.smallStage;
        // if wider than full width, reset size and position without animation
        if (dzStage.getWidth() > (2.6 * Dropzone.smallStage)) {
            // Resets the width and docks the stage to the right edge of the docking screen, e.g.
            // max X 1920 and width 200 gives X 1720, with full screen height.
            Dropzone.getStage().setWidth(width);
            Rectangle2D primaryScreenBounds = Dropzone.dockingBorder.getVisualBounds();
            double startX = primaryScreenBounds.getMaxX() - width;
            dzStage.setX(startX);
            dzStage.setHeight(primaryScreenBounds.getHeight());
        }
        // Counts down one tick per call; on reaching zero it plays the shrink animation and flips
        // the arrow to up, and the counter then stays at zero.
        if (pendingAutoShrink > 0) {
            pendingAutoShrink--;
            if (pendingAutoShrink == 0) {
                SceneStarter growToNormal = new SceneStarter(false);
                adjustUpDown(false);
                growToNormal.play();
            }
        }
    }

    public Pane getMainPane() {
        return mainPane;
    }

    /**
     * Set "updown" image to up or down.
     *
     * @param showDown if true then show down, else up
     */
    public void adjustUpDown(boolean showDown) {
        // Loads media/down.png or media/up.png relative to this class; updown must already exist,
        // which prepareExpandHeader ensures.
        String url = "media/" + (showDown ? "down" : "up") + ".png";
        Image img = new Image(getClass().getResource(url).toExternalForm());
        updown.setImage(img);
    }

    public void renameGroup(String oldName, String newName) {
        manager.renameGroup(oldName, newName);
    }

    /**
     * Adds buttons for the active groups, taken from the given list or from
     * config "Groups.Active". If none are set, only the default group is shown.
     *
     * @param active comma separated active groups or null to read the config
     */
    public void addGroups(String active) throws DropZoneError {
        log.info("Active groups: " + active);
        Insets buttonInsets = new Insets(3, 0, 0, 5);
        // A null argument reads the stored config; an empty value or the literal string null falls
        // back to showing the default group alone.
        String activeGroups = active == null ? Connect.getInstance().getConfig("Groups.Active") : active;
        if (activeGroups == null || activeGroups.isEmpty() || activeGroups.equals("null")) {
            activeGroups = "," + GroupInfo.GI.getDefaultGroup() + ",";
            log.info("Groups.Active missing or invalid, show only default group: " + activeGroups);
        }
        GroupInfo.GI.setActiveGroups(activeGroups);
        // Wrapping in commas lets the per-group contains check match whole names only, e.g. ,A,B,
        // contains ,A, but not ,AB,. The fallback value ends up double-wrapped, which still
        // matches.
        activeGroups = "," + activeGroups + ",";

        // Buttons are rebuilt from scratch on each call, which is how context-menu changes take
        // effect.
        groupList.getChildren().clear();

        boolean isFirst = true;
        // Iterates all groups in GroupInfo order, so button order follows that list, not the order
        // in the active string.
        for (Group g : GroupInfo.GI.getGroups()) {
            String name = g.getName();
            if (!activeGroups.contains("," + name + ",")) continue;
            Pane button = new Pane();
            button.setStyle("-fx-background-color: #" + ColorManager.getInstance().getColor(g.getColorNo()));
            Tooltip tt = new Tooltip(name);
            Tooltip.install(button, tt);
            ImageView icon = IconManager.getInstance().getIcon(g.getIconNo());
            icon.setFitHeight(35);
            icon.setFitWidth(35);
            button.getChildren().add(icon);
            // The Group is stored as user data; the delete path in addContextMenu reads it back to
            // get the group name.
            button.setUserData(g);
            groupList.getChildren().add(button);
            HBox.setMargin(button, buttonInsets);
            // Primary click selects the group, refreshes tiles and switches the prompt between
            // search and manual entry; any other button opens the group menu. Consuming stops the
            // click from reaching the groupList handler below.
            button.setOnMouseClicked(e -> {
                if ( e.getButton().equals(MouseButton.PRIMARY) ) {
                    GroupInfo.GI.activateButton(button);
                    log.info("Switch to " + e.getSource());
                    refreshTilesView();
                    updateEntryText(GroupInfo.GI.hasSelectedSql());
                } else {
                    GroupInfo.GI.showMenu((Node) e.getSource(), e.getScreenX(), e.getScreenY());
                }
                e.consume();
            });
            g.setPane(button);
            // The first shown group is activated on each rebuild, so after adding or deleting a
            // group the selection returns to the first button.
            if (isFirst) {
                GroupInfo.GI.activateButton(button);
                isFirst = false;
            }
        }

        // Only secondary clicks on the empty area of the bar open the menu, since button clicks
        // are consumed before reaching here.
        groupList.setOnMouseClicked(e -> {
            // hit empty area in HBox (not on button)
            if (e.getButton().equals(MouseButton.SECONDARY)) {
                GroupInfo.GI.showMenu((Node) e.getSource(), e.getScreenX(), e.getScreenY());
            }
        });
        // Called on every rebuild; setOnAction replaces the earlier handler instead of adding
        // another.
        addContextMenu();
    }

    /**
     * Change group by switching group button "left" or "right" and refreshing
     * view.
     * @param stepRight make a step to the right instead of left (default).
     */
    public void changeGroup(boolean stepRight) {
        GroupInfo.GI.changeGroup(stepRight);
        refreshTilesView();
        updateEntryText(GroupInfo.GI.hasSelectedSql());
    }

    private void addContextMenu() {
        // A MenuItem source means adding the group named in its user data; otherwise the target
        // item carries the group button node whose Group is deleted. Either way the new active
        // list is saved to config and the bar is rebuilt from it.
        GroupInfo.GI.getMenu().setOnAction(e -> {
            if ( e.getSource() instanceof MenuItem ) { // add new group
                MenuItem n = (MenuItem) e.getSource();
                GroupInfo.GI.addGroup((String) n.getUserData());
            } else { // delete button
                MenuItem n = (MenuItem) e.getTarget();
                Node source = (Node) n.getUserData();
                if ( source != null )
                    GroupInfo.GI.deleteGroup( ((Group)source.getUserData()).getName() );
            }
            try {
                Connect.getInstance().updateConfig("Groups.Active", GroupInfo.GI.getActiveGroups());
                addGroups(null);
            } catch (DropZoneError dze) {
                log.warn("Cannot write config.", dze);
            }
        });
    }

    /**
     * Prepare header label, up/down image and auto grow on file drag over.
     */
    private void prepareExpandHeader() {

        headerBox.setAlignment(Pos.CENTER_LEFT);
        Label eloLabel = new Label("ELO Dropzone");
        // The large header with icon and the up/down arrow appear only with more than one tile
        // column at full zoom; otherwise the add button is removed from the action bar.
        if ((Dropzone.tileColumns > 1) && (Dropzone.zoomFactor > 0.99)) {
            Image img = new Image(getClass().getResourceAsStream("media/ELOdropzone24.png"));
            eloLabel.setGraphic(new ImageView(img));
            eloLabel.getStyleClass().add("dzHeaderText");
        } else {
            eloLabel.getStyleClass().add("dzHeaderTextSmall");
        }
        eloLabel.setPrefWidth(Dropzone.smallStage);
        headerBox.getChildren().add(eloLabel);
        updown = new ImageView();
        if ((Dropzone.tileColumns > 1) && (Dropzone.zoomFactor > 0.99)) {
            adjustUpDown(true);
            headerBox.getChildren().add(updown);
        } else {
            actionBar.getChildren().remove(btAdd);
        }
        // When files are dragged over a collapsed window (height under 50), it grows, shows the
        // down arrow and arms the auto shrink countdown, which tickShrinkTimer keeps extending
        // while activity continues.
        headerBox.setOnDragOver(event -> {
            Dragboard db = event.getDragboard();
            if (DzUtils.hasFiles(db)) {
                boolean needGrow = Dropzone.getStage().getHeight() < 50;
                if (needGrow) {
                    SceneStarter growToNormal = new SceneStarter(needGrow);
                    adjustUpDown(needGrow);
                    pendingAutoShrink = SHRINK_WAIT_TIME; // wait a bit then initiate auto shrink
                    growToNormal.play();
                }
            }
        });
    }

    /**
     * Timer running every 0.5 seconds. Then checks if there are messages from
     * window change or similar. In learn or history mode the folder checks are skipped.
     *
     * @param timerManager the DzTileManager of the tiles
     */
    public void startTimer(final DzTileManager timerManager) {
        // Runs on the JavaFX thread every 500 ms. Errors from a remote message are logged on their
        // own so checkShrink still runs; folder and window checks are skipped in learn or history
        // mode and within 5 seconds of startTimeMillis.
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(500), (ActionEvent event) -> {
            try {
                String message = Connect.getInstance().tick();
                if (message.length() > 0) {
                    log.info("Do message: " + message);
                    try {
                        manager.remoteTileActivation(message);
                    } catch (Exception ex) {
                        log.warn("Cannot process message: ", ex);
                    }
                }
                checkShrink();
                if (Dropzone.isLearnMode() || Dropzone.isHistoryMode()) {
                    return;
                }
                // While Connect is not ready, startTimeMillis is moved to now, so the folder
                // checks wait until 5 seconds pass with a ready connection.
                if (System.currentTimeMillis() - startTimeMillis > 5000) {
                    if (Connect.getInstance().isInitOk()) {
                        timerManager.checkAllTileFolders(mainPane); // find changed tiles
                        timerManager.checkPrinterFolder();
                        WindowTitles.rememberActiveWindow(); // watch window title changes
                    } else {
                        startTimeMillis = System.currentTimeMillis();
                    }
                }
            } catch (DropZoneError er) {
                log.info("Timer error", er);
            }
        }));
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
    }

    private void updateInfo() {
        ConnectInfo info = ix.getInfo();
        // The login name is shown only in the multi-column layout; the archive name is always set.
        if (Dropzone.tileColumns > 1) {
            loginName.setText("(" + info.loginName + ")");
        }
        arcName.setText(info.archiveName);
    }

    @FXML
    private void handleActionAdd(ActionEvent event) {
        manager.addTile(Dropzone.getString("newtile"));
    }

    @FXML
    private void handleActionLearn(ActionEvent event) {
        manager.toggleLearnMode(false);
    }

    @FXML
    private void handleActionHistory(ActionEvent event) {
        showHistory();
    }

    /**
     * Expand the stage and show the history view.
     */
    public void showHistory() {
        // Grows the stage to 2.5 times the small width while the history pane fades in, then shows
        // the history content.
        Transition animate = new SceneExpander(history, Dropzone.smallStage, true);
        animate.play();
        Dropzone.getHistoryController().show();
    }

    @FXML
    private void handleActionCloseHistory(ActionEvent event) {
        Dropzone.getHistoryController().hide();
    }

    @FXML
    private void handleHeaderClicked(MouseEvent event) {
        // A header click toggles the size: below a height of 250 the stage grows, otherwise it
        // shrinks.
        boolean needGrow = Dropzone.getStage().getHeight() < 250;
        SceneStarter starter = new SceneStarter(needGrow);
        starter.play();
    }

    @FXML
    private void onMousePressed(MouseEvent event) {
        manager.hideContextMenu();
        Node node = (Node) event.getSource();
        // Drag reordering starts only in learn mode and only when the press came from the tiles
        // pane; release and move events reach the manager only in learn mode.
        if (Dropzone.isLearnMode() && node.getId().equals("tiles")) {
            manager.startDrag(event);
        }
    }

    @FXML
    private void onMouseReleased(MouseEvent event) {
        if (Dropzone.isLearnMode()) {
            manager.endDrag(event);
        }
    }

    @FXML
    private void onMouseMoved(MouseEvent event) {
        if (Dropzone.isLearnMode()) {
            manager.moveDrag(event);
        }
    }

    public List<DzTile> getAllTiles() {
        return manager.getAllTiles();
    }
}
