/*
 * Stacks a white bold number over an image loaded from a class resource, inside a pane that starts
 * hidden. Counts below 2 show no number.
 */
package de.velrovo.dropzone;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class CounterImage extends Pane {
  private final Pane rootPane = new StackPane();
  private final ImageView image;
  private final Label counter;

  public CounterImage(String name) {
    image = new ImageView(new Image(getClass().getResourceAsStream(name)));

    Font counterFont = Font.font("Tahoma", FontWeight.BOLD, 20);

    counter = new Label("");
    // The padding moves the number 28 pixels down and 25 pixels right inside the stack.
    counter.setPadding(new Insets(28, 0, 0, 25));
    counter.setFont(counterFont);
    counter.setTextFill(Color.WHITE);

    rootPane.getChildren().add(image);
    rootPane.getChildren().add(counter);
    
    getChildren().add(rootPane);
    setVisible(false);
  }

  public void setCounter(int count) {
    // 0 or 1 clears the label, while 3 shows "3".
    if (count < 2) {
      counter.setText("");
    } else {
      counter.setText(Integer.toString(count));
    }
  }
}
