package de.velrovo.dropzone.regex;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.stage.PopupWindow;
import javafx.util.Duration;

/**
 * Animator for expanding or retracting a popup.
 */
public class PopupExpander extends Transition {

    private final PopupWindow window;
    private double endWidth;
    private double endHeight = -1;

    /**
     * Create animator for a popup window.
     *
     * @param newWindow is the popup window
     */
    public PopupExpander(final PopupWindow newWindow) {
        super();
        window = newWindow;
        setCycleDuration(Duration.millis(600.0));
        setInterpolator(Interpolator.EASE_OUT);
    }

    /**
     * Stretch or shrink by a factor of the full window size.
     *
     * @param fraction is a factor using 1.0 for the full size
     */
    @Override
    protected void interpolate(double fraction) {
        // The -1 value marks that no target size has been captured yet. The window's size on the
        // first frame becomes the full size, and the window is scaled from zero up to it, or back
        // down when the animation runs in reverse.
        if (endHeight == -1) {
            endWidth = window.getWidth();
            endHeight = window.getHeight();
        }
        window.setHeight(endHeight * fraction);
        window.setWidth(endWidth * fraction);
    }
}
