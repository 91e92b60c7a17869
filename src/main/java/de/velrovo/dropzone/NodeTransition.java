package de.velrovo.dropzone;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Move a given node from current position or LayoutX to new LayoutX/Y so it is
 * simply wrapper around LayoutX/Y.
 *  
 */
public class NodeTransition extends Transition {
    private final Node   node;
    private final double fromX;
    private final double fromY;
    private final double toX;
    private final double toY;
  
    /**
     * The start position is captured here, not when play is called. Moving the node in between
     * makes the animation start from the old position.
     */
    public NodeTransition(Node node, double toX, double toY) {
        this.node  = node;
        fromX = node.getLayoutX();
        fromY = node.getLayoutY();
        this.toX = toX;
        this.toY = toY;
        setCycleDuration(Duration.millis(150));
        setInterpolator(Interpolator.EASE_BOTH);
    }

    protected void interpolate(double d) {
        // Linear blend between start and target. Example: from 10 to 30 at d = 0.5 gives 20.
        double x = ((toX - fromX) * d) + fromX;
        double y = ((toY - fromY) * d) + fromY;
        node.setLayoutX(x);
        node.setLayoutY(y);
    }
}
