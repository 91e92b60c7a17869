/*
 * Reads window titles, the foreground window and screen captures through JNA calls into user32,
 * and extracts values from them with regular expressions from Connect's configuration. getAllRegEx
 * routes each configured pattern to a text source chosen by its key prefix, gathers hits with
 * collectMatches and joins them with sortedResult. rememberActiveWindow stores the foreground
 * title in the static lastActiveWindow, which getAllWindowNames then lists first.
 */
package de.velrovo.dropzone.finder;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.ix.Connect;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.input.Clipboard;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WindowTitles {

	private static final Logger log = LogManager.getLogger(WindowTitles.class.getName());

	/**
	 * Null until rememberActiveWindow sets it; once set it heads the list from getAllWindowNames.
	 */
	private static String lastActiveWindow = null;

	interface User32 extends Library { // C calling convention: stdcall exists only on 32-bit Windows
		User32 INSTANCE = (User32) Native.loadLibrary("user32", User32.class);

		interface WNDENUMPROC extends Callback {
			boolean callback(Pointer hWnd, Pointer arg);
		}

		boolean EnumWindows(WNDENUMPROC lpEnumFunc, Pointer arg);

		int GetWindowTextW(Pointer hWnd, byte[] lpString, int nMaxCount);

		Pointer GetWindow(Pointer hWndD, int wCmd);

		boolean IsWindowVisible(Pointer hWnd);

		Pointer GetForegroundWindow();

		/**
		 * Fills lpRect with left, top, right and bottom in screen coordinates, the order
		 * getScreenContent relies on.
		 */
		int GetWindowRect(Pointer hWnd, int[] lpRect);
	}

	/**
	 * Polls every 100 ms and returns the first foreground window that differs from the one in
	 * front at entry; returns null after timeoutSeconds or on interrupt, so 5 seconds means about
	 * 50 polls.
	 */
	public static Pointer waitForOtherWindow(int timeoutSeconds) {
		User32 user32 = User32.INSTANCE;

		Pointer myWindow = user32.GetForegroundWindow();
		long startTime = System.currentTimeMillis();
		while (System.currentTimeMillis() < startTime + 1000L * timeoutSeconds) {
			Pointer actWindow = user32.GetForegroundWindow();

			if (actWindow != null && !actWindow.equals(myWindow)) {
				return actWindow;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				break;
			}
		}
		return null;
	}

	public static int[] getTopWindowPosition() {
		User32 user32 = User32.INSTANCE;
		Pointer topWindow = user32.GetForegroundWindow();

		int[] coords = new int[4];
		user32.GetWindowRect(topWindow, coords);
		return coords;
	}

	public static File getTopWindowContent() {
		int[] coords = getTopWindowPosition();

		return getScreenContent(coords);
	}

	public static File getScreenContent(final int[] coords) {
		try {
			final Robot robot = new Robot();
			// Turns corner coordinates into origin plus size, e.g. {100, 50, 900, 650} becomes an
			// 800 by 600 rectangle.
			final Rectangle captureSize = new Rectangle(coords[0], coords[1], coords[2] - coords[0],
					coords[3] - coords[1]);
			BufferedImage bufferedImage = robot.createScreenCapture(captureSize);

			try {
				// Doubling applies when either side is under its threshold: 800x600 becomes
				// 1600x1200, and 1920x900 is doubled too because its height is below 1000.
				if (bufferedImage.getHeight() < 1000 || bufferedImage.getWidth() < 1600) {
					int w = bufferedImage.getWidth() * 2;
					int h = bufferedImage.getHeight() * 2;
					BufferedImage biggerImage = new BufferedImage(w, h, bufferedImage.getType());
					Image resizedImage = bufferedImage.getScaledInstance(w, h, Image.SCALE_FAST);
					biggerImage.getGraphics().drawImage(resizedImage, 0, 0, null);

					bufferedImage = biggerImage;
				}

				// The caller gets a temporary PNG file, or null on any capture or write error.
				File outFile = File.createTempFile("ELOScreenCapture", ".png");
				ImageIO.write(bufferedImage, "png", outFile);
				return outFile;
			} catch (final IOException ex) {
				log.info("Screen capture write error: " + ex);
				return null;
			}
		} catch (final AWTException e) {
			log.info("Screen capture error: " + e);
			return null;
		}
	}

	public static Map<String, String> getAllRegEx(String filePath, String fulltext, String clipText, String barcode)
			throws DropZoneError {
		Map<String, String> config = Connect.getInstance().getRegExConfig();

		List<String> headers = getAllWindowNames();
		Map<String, String> result = new HashMap<>();

		// The clipboard is read only on the JavaFX thread and only when the caller passes no text;
		// otherwise "Clipboard." keys see nothing.
		if (clipText == null && Platform.isFxApplicationThread()) {
			Clipboard cp = Clipboard.getSystemClipboard();
			clipText = cp.getString();
		}

		for (Map.Entry<String, String> configItem : config.entrySet()) {
			String key = configItem.getKey();
			String regex = configItem.getValue();
			try {

				Pattern pattern = Pattern.compile(regex);
				Set<String> values = new HashSet<>();

				if (key.startsWith("File.")) {
					if (filePath != null) {
						Matcher matcher = pattern.matcher(filePath);
						collectMatches(matcher, values);
					}
				} else if (key.startsWith("Text.")) {
					if (fulltext != null) {
						Matcher matcher = pattern.matcher(fulltext);
						collectMatches(matcher, values);
					}
				} else if (key.startsWith("Clipboard.")) {
					if (clipText != null) {
						Matcher matcher = pattern.matcher(clipText);
						collectMatches(matcher, values);
					}
				} else if (key.startsWith("Barcode.")) {
					if (barcode != null && !barcode.isEmpty()) {
						Matcher matcher = pattern.matcher(barcode);
						collectMatches(matcher, values);
					}

				} else { // all other keys are matched against the window titles
					values.clear();
					for (String text : headers) {
						Matcher matcher = pattern.matcher(text);
						collectMatches(matcher, values);
					}
				}
				String value = sortedResult(values);
				result.put(key, value);
			} catch (Exception ex) {
				// Keys whose pattern fails to compile or lacks a capturing group land here and are
				// missing from the result, while keys with no match map to an empty string.
				log.warn("Error in RegEx: {}", key);
			}
		}
		return result;
	}

	/**
	 * Takes the named group DZRESULT when the pattern defines it, else group 1. Values are
	 * trimmed, blanks are dropped and whitespace runs collapse to one space, so "A\n  B" is stored
	 * as "A B".
	 */
	private static void collectMatches(final Matcher matcher, final Set<String> values) {
		while (matcher.find()) {
			String value;
			try {
				value = matcher.group("DZRESULT").trim();
			} catch (IllegalArgumentException ex) {
				value = matcher.group(1).trim();
			}
			if (!value.isEmpty()) {
				if (value.startsWith("Al")) {
					log.info(value);
				}
				values.add(value.replaceAll("\\s+", " "));
			}
		}
	}

	/**
	 * No values give an empty string and a single value is returned as is; several are sorted
	 * first, so the output does not depend on HashSet order.
	 */
	private static String sortedResult(Set<String> values) {
		switch (values.size()) {
		case 0:
			return "";
		case 1:
			return values.iterator().next();
		default:
			String[] items = values.toArray(new String[0]);
			Arrays.sort(items);
			StringBuilder buf = new StringBuilder();
			buf.append(items[0]);
			String lastItem = items[0];
			for (int i = 1; i < items.length; i++) {
				if (!lastItem.equals(items[1])) {
					buf.append("\u00b6").append(items[i]);
				}
			}
			return buf.toString();
		}
	}

	/**
	 * Returns group 1 of the first header that matches, so header order decides which window wins;
	 * returns an empty string when none matches.
	 */
	public static String getOneRegEx(String name, List<String> headers) throws DropZoneError {
		String regex = Connect.getInstance().getConfig(name);
		Pattern pattern = Pattern.compile(regex);
		for (String text : headers) {
			Matcher matcher = pattern.matcher(text);
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		return "";
	}

	/**
	 * Tries only "Title." patterns, in the config map's iteration order, with MULTILINE so ^ and $
	 * match at line breaks, and returns the first match's group 1. Patterns that fail are skipped
	 * silently, and a missing config yields an empty string.
	 */
	public static String getOneRegEx(String header) {
		try {
			Map<String, String> config = Connect.getInstance().getRegExConfig();
			for (Map.Entry<String, String> configItem : config.entrySet()) {
				String key = configItem.getKey();
				String regex = configItem.getValue();

				if (key.startsWith("Title.")) {
					try {
						Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
						Matcher matcher = pattern.matcher(header);
						if (matcher.find()) {
							return matcher.group(1);
						}
					} catch (Exception ex2) {
					}
				}
			}
			return "";
		} catch (DropZoneError ex) {
			log.debug("No regex config found");
			return "";
		}
	}

	public static List<String> getAllWindowNames() {
		List<String> windowNames = new ArrayList<>();
		final List<Pointer> windowHandles = new ArrayList<Pointer>();
		final User32 user32 = User32.INSTANCE;

		// The callback returns true so EnumWindows goes on through every top-level window; only
		// visible ones are kept.
		user32.EnumWindows((hWnd, data) -> {
			if (user32.IsWindowVisible(hWnd)) {
				windowHandles.add(hWnd);
			}
			return true;
		}, null);

		// add first last active window
		if (lastActiveWindow != null) {
			windowNames.add(lastActiveWindow);
		}

		// then get others

		for (Pointer hWnd : windowHandles) {
			try {
				// 2000 bytes hold the 1000 UTF-16 characters allowed by nMaxCount; unused zero
				// bytes decode to NUL characters, which trim removes.
				byte[] windowText = new byte[2000];

				user32.GetWindowTextW(hWnd, windowText, 1000);

				String wText = new String(windowText, "UTF-16LE").trim();
				// Titles of three characters or fewer and known system helper windows are skipped;
				// the remembered title may appear here a second time.
				if (wText.length() > 3) {
					if (!wText.startsWith("Default IME") && !wText.startsWith("MSCTFIME UI")
							&& !wText.startsWith("MCI command") && !wText.startsWith("DDE Server Window")
							&& !wText.equals("GDI+ Window") && !wText.equals("DWM Notification Window")
							&& !wText.equals("theAwtToolkitWindow") && !wText.equals("keyboard")
							&& !wText.equals("mouse"))
						windowNames.add(wText);
				}
			} catch (final Exception ex) {
				log.debug("Exception reading window title: " + ex.getMessage());
			}
		}
		return windowNames;
	}

	public static String getActiveWindowText() {
		User32 user32 = User32.INSTANCE;
		Pointer hWnd = user32.GetForegroundWindow();

		byte[] windowText = new byte[2000];

		user32.GetWindowTextW(hWnd, windowText, 1000);
		try {
			return new String(windowText, "UTF-16LE").trim();
		} catch (Exception ex) {
			return "";
		}
	}

	public static void rememberActiveWindow() {
		String title = getActiveWindowText();
		// Titles starting with "ELO Dropzone" are ignored, so lastActiveWindow keeps the last
		// other window; a non-empty "Title." match becomes the manual entry text.
		if (title != null && !title.startsWith("ELO Dropzone")) {
			lastActiveWindow = title; // Window was found

			String actValue = getOneRegEx(title);
			if (actValue != null && actValue.length() > 0) {
				Dropzone.setManualEntryText(actValue);
			}
		}
	}

}
