package de.velrovo.dropzone;

import javafx.geometry.Rectangle2D;

/**
 * Trivial helper class to collect screen properties. Calculated the first time the Singleton is 
 * called. 
 *
 */
public class ScreenInfo {

	//singleton stuff
	private static ScreenInfo instance = null;

	/**
	 * Screen bounds are read on the first call only and reused afterwards.
	 */
	public static ScreenInfo get() {
		if (instance == null) {
			instance = new ScreenInfo();
		}
		return instance;
	}

	//properties
	private boolean bottomUp;
	private double topY;
	private double bottomY;
	private double height;

	public boolean isBottomUp() {
		return bottomUp;
	}

	public double getStartY() {
		return bottomUp ? bottomY : topY;
	}

	public double getEndY() {
		return bottomUp ? topY : bottomY;
	}

	public double getHeight() {
		return height;
	}

	//init stuff
	private ScreenInfo() {
		init();
	}

	private void init() {
		final Rectangle2D screen = Dropzone.dockingBorder.getVisualBounds();

		// Bottom-up means the visual bounds begin at y 0; the start and end Y values swap for it.
		bottomUp = screen.getMinY() == 0;

		topY = screen.getMinY();
		bottomY = screen.getMaxY();
		height = bottomY - topY;
	}
}
