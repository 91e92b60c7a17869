package de.velrovo.dropzone.helper;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

/**
 * Small helpers shared by the dialogs.
 */
public class DropZoneHelper {

    private DropZoneHelper() {
    }

    /**
     * Unpack the text of a variable drag: a list drag wraps its items
     * "{A}{B}" in one more pair of braces, a label drag sends "{A}".
     *
     * @param dragText the text of the drag board
     * @return the variable references to insert
     */
    public static String unpack(String dragText) {
        if (dragText.startsWith("{{") && dragText.endsWith("}}")) {
            return dragText.substring(1, dragText.length() - 1);
        }
        return dragText;
    }

    /**
     * Key handler that closes the dialog on Enter or Escape.
     *
     * @param stage the dialog to close
     * @return the key handler
     */
    public static EventHandler<KeyEvent> createCloseEventHandler(Stage stage) {
        return event -> {
            if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.ESCAPE) {
                stage.close();
            }
        };
    }
}
