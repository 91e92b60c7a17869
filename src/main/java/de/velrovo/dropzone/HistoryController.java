/*
 * Keeps up to maxHistory entries in a fixed array, oldest first, and renders them newest first as
 * clickable rows in the center of the given BorderPane. add appends entries until the array is
 * full, then shifts the entries left so the oldest is dropped. show builds a fresh scroll pane of
 * GridPane rows. Clicking a stored-document row asks Connect to go to its object id and then hides
 * the view. Clicking an error row opens its destination with the desktop. The root must contain
 * nodes with ids closeHistory and historyHeader, or the casts after lookup fail with
 * NullPointerException.
 */
package de.velrovo.dropzone;

import de.velrovo.dropzone.ix.Connect;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javafx.animation.Transition;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Scale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller to display history.
 */
public class HistoryController {
    private final static Logger log = LogManager.getLogger(HistoryController.class.getName());

    /**
     * Maximum history size
     */
    public final static int maxHistory = 20;
    /**
     * Slots fill from index 0 upward with no gaps, so index 0 holds the oldest entry and a null at
     * index 0 means the history is empty.
     */
    private final HistoryData[] histItems = new HistoryData[maxHistory];
    private final BorderPane root;

    /**
     * Both handlers are created once and shared by every row, and each reads the clicked row's
     * userData to find its target.
     */
    private final EventHandler<MouseEvent> gotoObjid =  event -> openObjid(event);

    private final EventHandler<MouseEvent> gotoFolder =  event -> openFolder(event);

    public HistoryController(BorderPane root) {
        this.root = root;
        String msg = Dropzone.getString("closebutton");
        Button closeHistory = (Button) root.lookup("#closeHistory");
        closeHistory.setText(msg);
    }

    /**
     * Add an item in the history list
     * @param data
     */
    public void add(HistoryData data) {
        // An empty last slot means the array is not yet full, so the entry goes into the first
        // null slot. For example, with three entries it lands at index 3.
        if (histItems[maxHistory - 1] == null) {
            for (int i = 0; i < histItems.length; i++) {
                if (histItems[i] == null) {
                    histItems[i] = data;
                    return;
                }
            }
            return;
        }
        // When the array is full, each entry moves one slot left, overwriting index 0. The 21st
        // add drops the first entry and places the new one at index 19.
        for (int i = 1; i < maxHistory; i++) {
            histItems[i - 1] = histItems[i];
        }
        histItems[maxHistory - 1] = data;
    }

    /**
     * Load the history list into the node container.
     */
    public void show() {
        // History mode is switched on before the view is built; hide switches it off again.
        Dropzone.setHistoryMode(true);

        String hdrMessage;
        // Checking index 0 is enough because entries never leave gaps.
        if (histItems[0] == null) {
            hdrMessage = Dropzone.getString("histnodocs");
        } else {
            hdrMessage = Dropzone.getString("histdocs");
        }

        Label header = (Label) root.lookup("#historyHeader");
        header.setText(hdrMessage);

        Button closeButton = (Button) root.lookup("#closeHistory");
        closeButton.requestFocus();

        ScrollPane scroll = new ScrollPane();
        scroll.getStyleClass().add("dzHistory");

        scroll.setFitToWidth(true);

        VBox box = new VBox();
        box.setSpacing(10);

        BorderPane.setMargin(scroll, new Insets(5, 5, 5, 5));

        // Null slots are skipped, so with five entries only indices 4 down to 0 produce rows.
        for (int i = maxHistory - 1; i >= 0; i--) { // invert sequence
            if (histItems[i] != null) {
                GridPane pane = formatHistory(histItems[i]);
                box.getChildren().add(pane);
            }
        }

        Scale zoom = new Scale();
        zoom.setX(Dropzone.zoomFactor);
        zoom.setY(Dropzone.zoomFactor);
        box.getTransforms().add(zoom);

        scroll.setContent(box);

        // This replaces whatever node was in the center, so every call shows a newly built list.
        root.setCenter(scroll);
    }

    public void hide() {
        // The transition starts and is not awaited: history mode and the main controller's error
        // mark are cleared right away.
        Transition animate = new SceneExpander(root, Dropzone.smallStage, false);
        animate.play();
        Dropzone.setHistoryMode(false);
        Dropzone.getMainController().unmarkError();
    }

    /**
     * Format a HistoryData object as GridPane object
     * @param data
     * @return 
     */
    public GridPane formatHistory(HistoryData data) {
        // The flag alone picks the layout and the click behaviour: error rows open a path, other
        // rows navigate to an object id.
        if (data.isErrorItem) {
            return formatErrorHistory(data);
        }
        return formatSaveHistory(data);
    }

    /**
     * Error rows wrap their text and give the date at least 100 pixels. The destination string
     * becomes userData, which openFolder treats as a file path.
     */
    private GridPane formatErrorHistory(HistoryData data) {
        GridPane pane = new GridPane();
        pane.getStyleClass().add("HistGridError");

        Label date = new Label(DateUtils.toString(data.storeDate));
        date.setMinWidth(100);
        date.setWrapText(true);
        date.getStyleClass().add("HistDate");

        Label subject = new Label(data.subject);
        subject.getStyleClass().add("HistSubject");

        Label tile = new Label(data.tileName);
        tile.setWrapText(true);
        tile.getStyleClass().add("HistTile");

        Label destination = new Label(data.destination);
        destination.setWrapText(true);
        destination.getStyleClass().add("HistDestination");

        pane.add(date, 0, 0);
        pane.add(tile, 1, 0);
        pane.add(subject, 2, 0);
        // The destination spans all three columns on a second row under date, tile and subject.
        pane.add(destination, 0, 1, 3, 1);
        pane.setUserData(data.destination);
        pane.setOnMouseClicked(gotoFolder);
        return pane;
    }

    private GridPane formatSaveHistory(HistoryData data) {
        GridPane pane = new GridPane();
        pane.getStyleClass().add("HistGrid");

        Label date = new Label(DateUtils.toString(data.storeDate));
        date.getStyleClass().add("HistDate");

        Label subject = new Label(data.subject);
        subject.getStyleClass().add("HistSubject");

        Label tile = new Label(data.tileName);
        tile.getStyleClass().add("HistTile");

        Label destination = new Label(data.destination);
        destination.getStyleClass().add("HistDestination");

        pane.add(date, 0, 0);
        pane.add(tile, 1, 0);
        pane.add(subject, 2, 0);
        pane.add(destination, 0, 1, 3, 1);
        // The int object id is boxed to an Integer here, which openObjid casts back.
        pane.setUserData(data.objid);
        pane.setOnMouseClicked(gotoObjid);

        return pane;
    }

    /**
     * This method is static and uses only the row's userData. A path that does not exist is
     * silently ignored.
     */
    private static void openFolder(MouseEvent event) {
        GridPane source = (GridPane) event.getSource();
        String destination = (String)source.getUserData();

        new Thread(() -> { // the desktop's opener may block: keep it off the JavaFX thread
            try {
                File destFile = new File(destination);
                if (destFile.exists()) {
                    Desktop.getDesktop().open(destFile);
                }
            } catch (IOException ex) {
                log.info("Cannot open folder", ex);
            }
        }).start();
    }

    /**
     * A navigation error is only logged, and the history view is hidden whether or not gotoId
     * succeeded.
     */
    private void openObjid(MouseEvent event) {
        GridPane source = (GridPane) event.getSource();
        Integer objid = (Integer)source.getUserData();
        try {
            Connect.getInstance().gotoId(objid);
        } catch (DropZoneError er) {
            log.info("Error", er);
        }
        hide();
    }
}
