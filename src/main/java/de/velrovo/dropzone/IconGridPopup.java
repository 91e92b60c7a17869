/*
 * Shows every numbered icon from IconManager as a button in a grid that is seven columns wide,
 * inside a popup that hides on Escape or on an outside click. When a button is clicked, the popup
 * hides and the event goes to the handler passed to selectIconId. The button's userData holds the
 * icon index, which that handler can read from the event source. The preselected index receives
 * focus once the popup is shown.
 */
package de.velrovo.dropzone;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.Popup;

public class IconGridPopup extends Popup {
    private EventHandler<ActionEvent> action;
    private int preselectIconId;

    public void selectIconId(Node owner, EventHandler<ActionEvent> action, int preselectIconId) {
        // place the popup relative to the docking border
        double left = Dropzone.dockingBorder.getBounds().getMaxX() - 560;
        double top = Dropzone.dockingBorder.getBounds().getMinY() + 140;
        this.selectIconId(owner, action, preselectIconId, left, top);
    }


    public void selectIconId(Node owner, EventHandler<ActionEvent> action, int preselectIconId, double left, double top) {
        // Both fields must be set before getIconGrid runs, because the grid reads preselectIconId
        // and the click handler reads action.
        this.action = action;
        this.preselectIconId = preselectIconId;

        GridPane pane= getIconGrid();
        // Each call builds a new grid and adds it to the popup content.
        getContent().add(pane);

        setAutoHide(true);
        setHideOnEscape(true);

        show(owner, left, top);
    }

    /**
     * The popup hides first, then the event goes to the action stored by the most recent
     * selectIconId call.
     */
    private final EventHandler selectIconEvent = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            hide();
            action.handle(event);
        }
    };

    private GridPane getIconGrid() {
        IconManager man = IconManager.getInstance();

        GridPane pane = new GridPane();
        pane.setVgap(5);
        pane.setHgap(5);

        for (int i = 0; i < IconManager.IMAGE_COUNT; i++) {
            ImageView image = man.getIcon(i);
            // Icon 9 lands at row 1, column 2. With IMAGE_COUNT 21 the grid has three full rows of
            // seven.
            int row = i / 7;
            int col = i % 7;
            Button button = new Button();
            button.getStyleClass().add("dzIconList");
            button.setGraphic(image);
            button.setUserData(i);
            button.setOnAction(selectIconEvent);
            if (preselectIconId == i) {
                // The focus request is deferred with runLater because the popup is shown only
                // after the grid is built.
                Platform.runLater(() -> button.requestFocus());
            }
            GridPane.setConstraints(button, col, row);
            pane.getChildren().add(button);
        }

        return pane;
    }

}
