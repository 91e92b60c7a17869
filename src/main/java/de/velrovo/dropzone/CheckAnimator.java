package de.velrovo.dropzone;

import javafx.animation.Transition;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

/**
 * Shows check mark when sending tiles. 
 */
public class CheckAnimator extends Transition {
  /**
   * Only one check mark plays at a time; the image field is static and shared by every instance.
   */
  private static CheckAnimator running = null;
  private static ImageView image;

  public static void showCheckmark(Node parent, ImageView image, double xOffset, double yOffset) {
    if (running != null) {
      /* More then one animation requested. This can really happen on multi 
       * tile drop.
       * Stop running animation and complete. Last one will be shown.
       */
      running.stop();
    }
    running = new CheckAnimator(parent, image, xOffset, yOffset);
    running.play();
  }

  private CheckAnimator(Node parent, ImageView view, double xOffset, double yOffset) {
    image = view;
    double x = parent.getLayoutX() + xOffset;
    double y = parent.getLayoutY() + yOffset;
    image.setLayoutX(x);
    image.setLayoutY(y);
    image.setOpacity(0.0);
    image.setVisible(true);
    image.toFront();
    // Over one second opacity follows d up to 0.4, stays there until d passes 0.6, then falls as
    // 1-d to 0.
    setCycleDuration(Duration.millis(1000));
    // Clearing running lets the next call start without stopping anything.
    setOnFinished(event -> {
      image.setVisible(false);
      running = null;
    });
  }

  @Override
  protected void interpolate(double d) {
    if (image == null) {
      return;
    }
    if (d < 0.4) {
      image.setOpacity(d);
    } else if (d > 0.6) {
      image.setOpacity(1 - d);
    }
  }
}
