/*
 * Animates the stage between a small width and 2.5 times that width over 500 ms, fading the given
 * pane in or out while the right edge stays docked to the screen's right side. init fixes the
 * start and end X from the docking screen bounds. interpolate moves the stage X and, when the
 * animation options allow, its width. The finish handler then sets the exact final width,
 * visibility and X.
 */
package de.velrovo.dropzone;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.geometry.Rectangle2D;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Expand or unexpand scene, given via parm, with a learn panel at the right of
 * the window.
 *
 */
public class SceneExpander extends Transition {

  private double smallWidth;
  private double wideWidth;
  private Pane learn;
  private boolean growOrShrink;
  private double startX;
  private long lastResizeTime;
  private double endX;

  /**
   * Constructor, set params and create operation.
   *
   * @param learn pane which appears and disappears
   * @param smallWidth width of small scene
   * @param growOrShrink expanded if true
   */

  public SceneExpander(Pane learn, double smallWidth, boolean growOrShrink) {
    init(learn, smallWidth, growOrShrink, null);
  }

  public SceneExpander(Pane learn, double smallWidth, boolean growOrShrink, DzTile tile) {
    init(learn, smallWidth, growOrShrink, tile);
  }

  private void init(Pane learn, double smallWidth, boolean growOrShrink, DzTile tile) {
    this.learn = learn;
    this.smallWidth = smallWidth;
    // E.g. a small width of 200 gives a wide width of 500.
    this.wideWidth = 2.5 * smallWidth;
    this.growOrShrink = growOrShrink;
    // Without width animation the stage is widened at once, so only its position moves during the
    // transition.
    if (growOrShrink) {
      if (!Dropzone.getAnimationOptions().withWidthResize())
            Dropzone.getStage().setWidth(wideWidth);
      learn.setVisible(true);
    }
    setOnFinished((event) -> {
      if (growOrShrink) {
        learn.setOpacity(1.0);
        Dropzone.getStage().setWidth(wideWidth);
      } else {
        learn.setOpacity(0.0);
        learn.setVisible(false);
        Dropzone.getStage().setWidth(smallWidth);
      }
      // and in any case reset position
      Dropzone.getStage().setX(endX);
    });
    Rectangle2D primaryScreenBounds = Dropzone.dockingBorder.getVisualBounds();
    startX = primaryScreenBounds.getMaxX() - (growOrShrink ? smallWidth : wideWidth);
    endX = primaryScreenBounds.getMaxX() - (growOrShrink ? wideWidth : smallWidth);
    Dropzone.ensureMaximized();
    setCycleDuration(Duration.millis(500));
    setInterpolator(Interpolator.LINEAR);
    lastResizeTime = System.nanoTime();
  }

  @Override
  protected void interpolate(double d) {
    long now = System.nanoTime();
    // Updates are throttled to one per 20 ms; frames skipped here are covered by the next update
    // and by the finish handler.
    if (now - lastResizeTime > 20000000) {
      if (!growOrShrink) {
        // For shrinking the progress is reversed, so the width runs from wide to small and the
        // pane fades out.
        d = 1 - d;
      }
      learn.setOpacity(d);
      double width = (wideWidth - smallWidth) * d + smallWidth;
      // Keeps the right edge fixed: growing with startX 1720 and small width 200, at d 0.5 the
      // width is 350 and left is 1570, ending at 1920.
      double left = growOrShrink ? startX - (width - smallWidth) : startX - (width - wideWidth);
      Stage dzStage = Dropzone.getStage();
      dzStage.setX(left);
      if (Dropzone.getAnimationOptions().withWidthResize())
        dzStage.setWidth(width);
      lastResizeTime = now;
    }
  }
}
