/*
 * Lazily created singleton that loads PNG icons from media resources next to this class. Numbered
 * icons are cached by name, and each call returns a new ImageView over the shared Image.
 * getContextMenu builds one menu holding every numbered icon and returns that same menu on later
 * calls. The other icon getters load a new Image on every call and cache nothing.
 */
package de.velrovo.dropzone;

import java.util.Map;
import java.util.TreeMap;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Collect the images for icons
 */
public class IconManager {
    public final static int IMAGE_COUNT = 21;
    private static IconManager manager = null;
    /**
     * Keys are icon numbers as text, "0" to "20", with an "s" suffix for the black variant.
     */
    private final Map<String, Image> images = new TreeMap<String, Image>();
    private ContextMenu cm = null;

    public static IconManager getInstance() {
        if (manager == null) {
            manager = new IconManager();
        }
        return manager;
    }

    private IconManager() {
    }

    public ImageView getIcon(int iconNo) {
        return getIcon(iconNo, false);
    }

    public ImageView getIcon(int iconNo, boolean useBlackIcon) {

        // Any number outside 0 to 20 falls back to icon 0, so 25 shows icon 0.
        if ((iconNo < 0) || (iconNo >= IMAGE_COUNT)) {
            iconNo = 0;
        }

        String iconName = Integer.toString(iconNo);
        if (useBlackIcon) {
            // For example, getIcon(3, true) uses key "3s" and loads media/3s.png.
            iconName += "s";
        }

        Image result = images.get(iconName);
        if (result == null) {
            result = new Image(this.getClass().getResourceAsStream("media/" + iconName + ".png"));
            images.put(iconName, result);
        }
        // A new ImageView is returned every time because a JavaFX node can have only one parent,
        // while the Image itself is shared.
        return new ImageView(result);
    }

    public Image getApplicationIcon() {
        return new Image(this.getClass().getResourceAsStream("media/ELOdropzone.png"));
    }

    /**
     * Return a context menu to select icon images
     * @return context menu for icon
     */
    public final ContextMenu getContextMenu() {
        // The menu is built once and kept in cm. Its items carry their icon index as userData, and
        // no action handlers are set here.
        if (cm != null) {
            return cm; // only initialize menu first time
        }

        cm = new ContextMenu();

        for (int i = 0; i < IMAGE_COUNT; i++) {
            MenuItem cmItem = new MenuItem("", getIcon(i));
            cmItem.setUserData(i);
            cm.getItems().add(cmItem);
        }

        return cm;        
    }

    public ImageView getPilcrowIcon() {
        return new ImageView(new Image(this.getClass().getResourceAsStream("media/pilcrow.png")));
    }

    public ImageView getNewIcon() {
        return new ImageView(new Image(this.getClass().getResourceAsStream("media/iconNew.png")));
    }

    public ImageView getHelpIcon() {
        return new ImageView(new Image(this.getClass().getResourceAsStream("media/iconHelp.png")));
    }

    public ImageView getDeleteIcon() {
        return new ImageView(new Image(this.getClass().getResourceAsStream("media/iconDelete.png")));
    }

    /**
     * The name is used directly as the resource base name, so "save" loads media/save.png.
     */
    public ImageView getButtonIcon(String name) {
        return new ImageView(new Image(this.getClass().getResourceAsStream("media/" + name + ".png")));
    }
}
