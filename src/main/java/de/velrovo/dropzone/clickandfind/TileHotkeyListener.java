/*
 * Registers a tile's hot key with a global hot key provider and, when the key fires, prepares
 * input and hands it to the tile on the JavaFX thread. The hot key string's optional bracketed
 * prefix chooses what happens first: copy the selection, double-click then copy, or capture the
 * foreground window. All instances share one static provider, and removeListener unregisters only
 * this instance's stroke.
 */
package de.velrovo.dropzone.clickandfind;

import com.tulskiy.keymaster.common.HotKey;
import com.tulskiy.keymaster.common.HotKeyListener;
import com.tulskiy.keymaster.common.Provider;

import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.DzTile;
import de.velrovo.dropzone.finder.WindowTitles;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javafx.application.Platform;

import javax.swing.KeyStroke;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TileHotkeyListener {

	private static final Logger log = LogManager.getLogger(TileHotkeyListener.class.getName());

	private static final Provider provider = Provider.getCurrentProvider(true);

	private final DzTile tile;
	private boolean withCtrlC = false;
	private boolean withDoubleClick = false;
	private boolean withOcr = false;
	private KeyStroke stroke;

	/**
	 * Returns null when the tile has no hot key or when construction throws anything, such as an
	 * unparsable key stroke, so callers must accept a null listener.
	 */
	public static TileHotkeyListener addTileHotkeyListener(DzTile myTile) {
		log.debug("Check for hot key.");
		String hotKey = myTile.getTileData().hotKey;
		if (hotKey != null && hotKey.length() > 0) {
			log.info("Create hot key listener.");
			try {
				return new TileHotkeyListener(myTile);
			} catch (Throwable allErrors) {
				log.warn("Error on creating hot key tile", allErrors);
				return null;
			}
		} else
			return null;
	}

	public void removeListener() {
		if (stroke != null) {
			provider.unregister(stroke);
		}
	}

	private TileHotkeyListener(DzTile myTile) {
		tile = myTile;
		String hotKey = tile.getTileData().hotKey;

		if (tile != null) {
			// "[C]" turns on copy, "[D]" double-click plus copy, and "[E]" screen capture; any
			// other prefix leaves all three flags false, so the key only triggers the tile.
			if (hotKey.startsWith("[C]")) {
				withCtrlC = true;
			} else if (hotKey.startsWith("[D]")) {
				withDoubleClick = true;
				withCtrlC = true;
			} else if (hotKey.startsWith("[E]")) {
				withOcr = true;
			} else if (hotKey.startsWith("[F]")) {
			}
		}

		HotKeyListener hkl = pressedKey -> onHotKeyAction(pressedKey);

		String kc = fmtKeyCode(hotKey);
		stroke = KeyStroke.getKeyStroke(kc);
		// getKeyStroke returns null for a string it cannot parse; throwing here makes the factory
		// log the error and return null.
		if (stroke == null) {
			throw new IllegalArgumentException(hotKey + " / " + kc + " not found");
		}
		provider.register(stroke, hkl);
	}

	/**
	 * Drops the mode prefix and turns the '+'-joined spec into the space-separated form KeyStroke
	 * parses, e.g. "[C]+CTRL+ALT+K" finds "]+" at 2, keeps "+CTRL+ALT+K", and yields " ctrl alt
	 * K"; a "]+" at index 0 is not stripped because prefixPos must be positive.
	 */
	private String fmtKeyCode(String hotKey) {
		int prefixPos = hotKey.indexOf("]+");
		if (prefixPos > 0) {
			hotKey = hotKey.substring(prefixPos + 1);
		}
		return hotKey.replaceAll("\\+", " ").replaceAll("ALT", "alt").replaceAll("CTRL", "ctrl").replaceAll("SHIFT",
				"shift");
	}

	public void onHotKeyAction(HotKey hotKey) {

		if (tile == null) {
			log.info("Hotkey without tile ignored.");
			return;
		}

		if (Dropzone.isLearnMode()) {
			return; // no hot key in learn mode
		}
		File windowContent = null;

		if (withOcr) {
			windowContent = WindowTitles.getTopWindowContent();
		} else {
			try {
				final Robot robot = new Robot();
				robot.setAutoDelay(100);

				// Two left clicks 150 ms apart form a double click at the current mouse position,
				// so the copy that follows takes what it selected.
				if (withDoubleClick) {
					robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
					robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
					robot.delay(150);
					robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
					robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
					robot.delay(150);
				}

				if (withCtrlC) {
					robot.setAutoDelay(100);

					// Ctrl+C is sent twice, with the 100 ms auto-delay after each press and
					// release.
					robot.keyPress(KeyEvent.VK_CONTROL);
					robot.keyPress(KeyEvent.VK_C);
					robot.keyRelease(KeyEvent.VK_C);
					robot.keyRelease(KeyEvent.VK_CONTROL);
					robot.keyPress(KeyEvent.VK_CONTROL);
					robot.keyPress(KeyEvent.VK_C);
					robot.keyRelease(KeyEvent.VK_C);
					robot.keyRelease(KeyEvent.VK_CONTROL);
					robot.delay(10);
				}
			} catch (final AWTException ex) {
				log.info("hot key exception", ex);
			}
		}

		// windowContent stays null unless capture mode is on.
		final File finalWindowContent = windowContent;
		Platform.runLater(() -> {
			tile.processEvent(finalWindowContent);
		});
	}

}
