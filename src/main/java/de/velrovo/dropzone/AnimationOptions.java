package de.velrovo.dropzone;

import de.velrovo.dropzone.ix.Connect;

import javafx.collections.ObservableList;
import javafx.stage.Screen;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Read animation options from the connect configuration.
 */
public class AnimationOptions {
    private static final Logger log = LogManager.getLogger(AnimationOptions.class.getName());
  /**
   * Bit flags OR-ed together in the "animation" value, e.g. 6 enables down and width resize and 8
   * disables the transition.
   */
  private static final int USE_DOWN_RESIZE = 2;
  private static final int USE_WIDTH_RESIZE = 4;
  private static final int USE_NO_TRANSITION = 8;

  private boolean useDownResize = false;
  private boolean useWidthResize = false;
  private boolean useNoTransition = false;

  public AnimationOptions() {
    int config = getAnimationConfig();
    // Only 0 (unset, empty or unparsable) triggers screen detection; any non-zero value is used as
    // is, even one with none of the known bits.
    if (config == 0) {
      /* No configuration: do it automatically!
       *   Enlarge if there is another screen beneath or on right.
       */
      if (hasScreenUnder()) {
        config |= USE_DOWN_RESIZE;
      }
      if (hasScreenRight()) {
        config |= USE_WIDTH_RESIZE;
      }
    }
    if ((config & USE_DOWN_RESIZE) != 0) {
      useDownResize = true;
    }
    if ((config & USE_WIDTH_RESIZE) != 0) {
      useWidthResize = true;
    }
    if ((config & USE_NO_TRANSITION) != 0) {
      useNoTransition = true;
    }
  }

  public boolean withDownResize() {
    return useDownResize;
  }

  public boolean withWidthResize() {
    return useWidthResize;
  }

  public boolean withoutTransition() {
    return useNoTransition;
  }

  /** Reads animation configuration of ix-servers.
   * Returns 0 if not configured.
   */
  private int getAnimationConfig() {
    String animationConfig;
    // A DropZoneError from the configuration lookup counts as unconfigured.
    try {
      animationConfig = Connect.getInstance().getConfig("animation");
      log.debug("Animation configuration found: " + animationConfig);
    } catch (DropZoneError ex) {
      log.debug("No animation configuration found, use default.");
      animationConfig = "0";
    }
    // A null or empty value counts as unconfigured.
    if (animationConfig == null || animationConfig.length() == 0) {
      animationConfig = "0";
    }
    try {
      return Integer.parseInt(animationConfig);
    } catch (NumberFormatException ex) {
      log.info("Invalid animation configuration ignored: " + animationConfig);
      return 0;
    }
  }

  /** Determines if there is another screen beneath the main screen.
   */
  private boolean hasScreenUnder() {
    double height = Dropzone.dockingBorder.getBounds().getMaxY();
    // Probes a 1x1 spot at x=0, 100 pixels below the docking border's bottom edge; any screen
    // covering it counts as beneath.
    ObservableList<Screen> under = Screen.getScreensForRectangle(0.0, height + 100.0, 1.0, 1.0);
    return under.size() > 0;
  }

  /** Determines if there is another screen to the right of the main screen.
   */
  private boolean hasScreenRight() {
    double width = Dropzone.dockingBorder.getBounds().getMaxX();
    // Probes a 1x1 spot at y=0, 100 pixels right of the docking border's right edge.
    ObservableList<Screen> under = Screen.getScreensForRectangle(width + 100.0, 0.0, 1.0, 1.0);
    return under.size() > 0;
  }
}
