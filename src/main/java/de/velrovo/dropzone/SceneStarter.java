package de.velrovo.dropzone;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Transition for animating the resize/zoom of the window. The actual point of action here is the
 * window directly, independent of the other scene objects.
 *
 */
public class SceneStarter extends Transition {

	private final boolean isBottomUp;
	private final double screenHeight;
	private final double startY;
	private final double endY;
	private final boolean grow;
	private long lastResizeTime;

	public SceneStarter(final boolean grow) {
		final ScreenInfo info = ScreenInfo.get();
		this.startY = info.getStartY();
		this.endY = info.getEndY();
		this.screenHeight = info.getHeight();
		this.isBottomUp = info.isBottomUp();
		this.grow = grow;

		final Stage dzStage = Dropzone.getStage();

		// Bottom-up growth sets full height up front, since interpolate skips setHeight unless
		// down-resize is on.
		if (grow && isBottomUp) {
			dzStage.setHeight(screenHeight);
		}

		//that's the finishing touch: 
		//1. set the correct pos
		//2. set large windows to mini mode afterwards, either stopping the window resize or 
		//   just holding the height
		setOnFinished(e -> {
			if (grow) {
				dzStage.setY(isBottomUp ? endY : startY);
			}
			else {
				dzStage.setY(isBottomUp ? startY - Dropzone.headerHeight : startY);
				if (!Dropzone.getAnimationOptions().withDownResize()) {
					dzStage.setHeight(Dropzone.headerHeight);
				}
			}
		});

		if (Dropzone.getMainController() != null) {
			Dropzone.getMainController().adjustUpDown(grow);
		}

		setCycleDuration(Duration.millis(800));
		setInterpolator(Interpolator.EASE_BOTH);
		lastResizeTime = System.nanoTime();
	}

	@Override
	public void play() {
		try {
			// Blocks the calling thread 30 ms; an interrupt cancels play entirely.
			Thread.sleep(30); //short delay before starting
		}
		catch (InterruptedException ex) {
			return;
		}

		if (Dropzone.getAnimationOptions().withoutTransition()) {
			Stage dzStage = Dropzone.getStage();
			if (grow) {
				dzStage.setHeight(screenHeight);
				dzStage.setY(isBottomUp ? endY : startY);
			}
			else {
				dzStage.setHeight(Dropzone.headerHeight);
				dzStage.setY(isBottomUp ? startY - Dropzone.headerHeight : startY);
			}
		}
		else {
			super.play();
		}
	}

	@Override
	protected void interpolate(double interpolated) {
		final long now = System.nanoTime();
		// Touches the stage only when more than 20 ms have passed since the last resize, so frames
		// inside that gap are dropped; the finish handler sets the final position.
		if (now - lastResizeTime > 20_000_000L) {
			if (!grow) {
				// Shrinking runs the same curve backwards, so fraction 0 gives full height.
				interpolated = 1.0 - interpolated;
			}
			final double fHeight = Dropzone.headerHeight * Dropzone.zoomFactor;
			// Runs from the zoomed header height to screen height, e.g. screen 1000, header 40,
			// fraction 0.5 gives 520.
			final double height = (screenHeight - fHeight) * interpolated + fHeight;

			//resize the window only if down resizing is enabled or the window is not bottom up
			Stage dzStage = Dropzone.getStage();
			if (Dropzone.getAnimationOptions().withDownResize() || !isBottomUp) {
				dzStage.setHeight(height);
			}
			if (isBottomUp) {
				// Keeps the bottom edge fixed while the height changes.
				dzStage.setY(screenHeight - height);
			}
			else {
				dzStage.setY(startY);
			}
			lastResizeTime = now;
		}
	}
}
