/*
 * Holds the fixed table of eighteen tile colors as hex codes without "#", and converts between a
 * color's index, which tiles store, and its code. A single lazily created instance also caches a
 * context menu with one swatch item per color.
 */
package de.velrovo.dropzone;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;

/** List of supported colors.
 * Index into list of colors is stored with tile.
 */
public class ColorManager {
  private static final String[] tileColors = {
    "f7de33", 
    "cfd133", 
    "e7a550", 
    "eab017", 
    "f57936", 
    "d57566", 
    "de4d3a", 
    "ab2814", 
    "996361", 
    "00b050", 
    "708d3e", 
    "226e26", 
    "85aad7", 
    "01cbd5", 
    "0477ff", 
    "0272a6", 
    "9151c4", 
    "8e3974"
  };

  private static ColorManager cm = null;

  /** Singleton pattern.
   * 
   * @return 
   */
  public static ColorManager getInstance() {
    // Lazily created on first request and shared from then on.
    if (cm == null) {
      cm = new ColorManager();
    }
    return cm;
  }

  private ContextMenu colors = null;

  private ColorManager() {/* Nothing to do on creation.*/}

  public final ContextMenu getColorsMenu() {
    // The menu is built only once; each item carries its hex code as user data.
    if (colors == null) {
      colors = new ContextMenu();
      for (String color : tileColors) {
        Rectangle rect = new Rectangle(64, 20, Paint.valueOf("#" + color));
        rect.setUserData(color);
        MenuItem cmItem = new MenuItem("", rect);
        cmItem.setUserData(color);
        colors.getItems().add(cmItem);
      }
    }
    return colors;
  }

  public final String[] getColors() {
    // Callers receive the table itself, not a copy.
    return tileColors;
  }

  public final String getColor(int id) {
    // The id must be in 0..17; any other value throws ArrayIndexOutOfBoundsException.
    return tileColors[id];
  }

  public final int getColorNo(String color) {
    for (int i=0; i<tileColors.length; i++) {
      if (tileColors[i].equals(color)) {
        return i;
      }
    }

    // An unknown or null code falls back to index 0; getColorNo("0477ff") returns 14.
    return 0;
  }
}
