/*
 * Shows a popup grid with six columns and one button per tile color from ColorManager. Clicking a
 * button hides the popup and passes the event to the caller's handler, which can read the hex code
 * from the button's user data. The short overload places the popup from the docking border's
 * bounds, and the preselected color's button receives keyboard focus.
 */
package de.velrovo.dropzone;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.stage.Popup;

/** Popup to select the color of a tile.
 * 
 */
public class ColorGridPopup extends Popup {
  private static final int NUM_COLUMNS = 6;

  private EventHandler<ActionEvent> action;
  private String preselectColor = "none";

  public void selectColor(Node owner, EventHandler<ActionEvent> action, String preselectColor) {
    // For a border with maxX 1920 and minY 0, the popup opens at left 1360, top 140.
    double left = Dropzone.dockingBorder.getBounds().getMaxX() - 560;
    double top = Dropzone.dockingBorder.getBounds().getMinY() + 140;
    selectColor(owner, action, preselectColor, left, top);
  }

  public void selectColor(Node owner, EventHandler<ActionEvent> action, String preselectColor, double left, double top) {
    // These fields must be set before getColorGrid runs, because the grid reads both of them.
    this.action = action;
    this.preselectColor = preselectColor;
    GridPane pane = getColorGrid();
    getContent().add(pane);
    setAutoHide(true);
    setHideOnEscape(true);
    show(owner, left, top);
  }

  /**
   * One handler is shared by all buttons; it hides the popup before forwarding the event.
   */
  private final EventHandler<ActionEvent> selectColorEvent = new EventHandler<ActionEvent>() {
    @Override
    public void handle(ActionEvent event) {
      hide();
      action.handle(event);
    }
  };


  private GridPane getColorGrid() {
    GridPane pane = new GridPane();
    pane.setVgap(5);
    pane.setHgap(5);

    String[] tileColors = ColorManager.getInstance().getColors();

    for (int i = 0; i < tileColors.length; i++) {
      String color = tileColors[i];
      Rectangle rect = new Rectangle(64, 64, Paint.valueOf("#" + color));
      rect.setUserData(color);

      // Index 7 lands in row 1, column 1, and eighteen colors fill three rows.
      int row = i / NUM_COLUMNS;
      int col = i % NUM_COLUMNS;

      Button button = new Button();
      button.setGraphic(rect);
      button.setUserData(color);
      button.setOnAction(selectColorEvent);
      if (preselectColor.equals(color)) {
        // Focus is requested later on the FX thread, once show() has placed the button in a
        // showing scene.
        Platform.runLater(() -> {
          button.requestFocus();
        });
      }

      GridPane.setConstraints(button, col, row);
      pane.getChildren().add(button);
    }
    return pane;
  }
}
