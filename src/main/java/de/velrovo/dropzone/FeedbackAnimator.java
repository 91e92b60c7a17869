package de.velrovo.dropzone;

import javafx.animation.Transition;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.util.Duration;

/**
 * Feedback Animator.
 * <div>
 * Fades a counter image in and out over the tile that received the documents.
 * </div>
 */
public class FeedbackAnimator extends Transition implements EventHandler {

    private final CounterImage image;
    /**
     * At most one animation runs at a time; a new feedback replaces the current one.
     */
    private static FeedbackAnimator running = null;
    private static DzTile source = null;

    /**
     * show feedback animation in the drag in tile.
     *
     * @param ok selects the success or the failure image
     * @param count number of documents
     * @param tile dzTile that was used
     * @param manager tile manager providing the animation images
     */
    public static void showFeedback(boolean ok, int count, DzTile tile, DzTileManager manager) {

        // With no documents there is no feedback, and any running animation continues.
        if (count == 0) {
            return;
        }

        source = tile;

        if (running != null) {
            // stop() does not fire onFinished, so the old image must be hidden here.
            running.stop();
            running.image.setVisible(false);
        }

        running = new FeedbackAnimator(count, manager.getAnimationImage(ok), source.getPosition());
        running.play();
    }

    private FeedbackAnimator(int count, CounterImage image, TilePosition position) {

        // Tiles lie on a 100 px grid. Column 2, row 1 places the image at x 205, y 110.
        double x = position.column * 100 + 5;
        double y = position.row * 100 + 10;

        image.setLayoutX(x);
        image.setLayoutY(y);
        image.setOpacity(0.0);
        image.setVisible(true);
        image.toFront();
        image.setCounter(count);

        // enable detection of user input
        image.setOnMouseClicked(this);

        this.image = image;

        setCycleDuration(Duration.millis(2000));

        // Lambda for onFinished call back
        setOnFinished(e -> {
            image.setVisible(false);
            running = null;
        });

    }

    @Override
    protected void interpolate(double d) {

        // Over the 2000 ms cycle, opacity fades in to 0.4, holds from 0.4 to 0.6, then fades out.
        // At d = 0.2 and at d = 0.8 the opacity is 0.5.
        if (d < 0.4) {
            image.setOpacity(d * 2.5);
        } else if (d > 0.6) {
            image.setOpacity((1.0 - d) * 2.5);
        }
    }

    /**
     * Change MouseClick on animation to the MouseClick on the tile.
     *
     * @param t the event
     */
    @Override
    public void handle(Event t) {
        // A click on the overlay counts as a click on the tile that received the documents.
        if (source != null) {
            source.handle(t);
        }
    }
}
