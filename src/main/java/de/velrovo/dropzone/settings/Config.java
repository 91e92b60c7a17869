/*
 * Builds a modal settings window whose controls are filled from two stores: most values are read
 * one key at a time from the archive configuration through Connect, while the language comes from
 * the Java user preferences and the report box from the current logging state. The constructor
 * lays the grid from buildSettings above the footer from buildOkAbort, and both must run before
 * the window is shown because the Save handler reads the control fields. Save writes the archive
 * keys, then the preferences, and applies always-on-top and logging at once. Abort or closing the
 * window keeps nothing.
 */
package de.velrovo.dropzone.settings;

import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.Help;
import de.velrovo.dropzone.IconManager;
import de.velrovo.dropzone.ix.Connect;

import java.util.Locale;
import java.util.prefs.Preferences;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings dialog: the user's settings in the archive and the local preferences.
 */
public class Config extends Stage {

    private static final Logger log = LogManager.getLogger(Config.class.getName());
    private static final String PREFS_NODE = "elo digital office/dropzone";
    /**
     * Distinct bits, so each animation checkbox maps to one bit of the single number stored under
     * the archive key "animation".
     */
    private static final int DOWN_RESIZE = 2;
    private static final int WIDTH_RESIZE = 4;
    private static final int NO_TRANSITION = 8;

    private final Preferences prefs = Preferences.userRoot().node(PREFS_NODE);
    private Spinner<Integer> columns;
    private ComboBox<String> zoom;
    private Spinner<Integer> screen;
    private CheckBox alwaysOnTop;
    private CheckBox startMinimized;
    private CheckBox downResize;
    private CheckBox widthResize;
    private CheckBox noTransition;
    private CheckBox autoLearn;
    private ComboBox<String> language;
    private CheckBox report;

    /**
     * APPLICATION_MODAL blocks input to every other window of the application while this one
     * shows, not only to owner.
     */
    public Config(Stage owner) {
        super();
        setTitle(Dropzone.getString("cfgTitle"));
        initStyle(StageStyle.UTILITY);
        initModality(Modality.APPLICATION_MODAL);
        initOwner(owner);
        BorderPane pane = new BorderPane();
        pane.setCenter(buildSettings());
        pane.setBottom(buildOkAbort());
        Scene scene = new Scene(pane);
        // The stylesheet is looked up beside the Dropzone class; if it cannot be found,
        // getResource gives null and this line throws a NullPointerException.
        scene.getStylesheets().add(Dropzone.class.getResource("main.css").toExternalForm());
        // An event filter rather than a handler, so F1 opens help even when the focused control
        // would consume the key press.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.F1) {
                Help.show("settings");
            }
        });
        setScene(scene);
    }

    @Override
    public void showAndWait() {
        try {
            Help.setDialog("settings");
            super.showAndWait();
        } finally {
            Help.setDialog(null);
        }
    }

    private Node buildSettings() {
        GridPane grid = new GridPane();
        grid.setHgap(5.0);
        grid.setVgap(5.0);
        grid.setPadding(new Insets(10.0));

        // A missing, unreadable or non-numeric stored value starts the spinner at 2 within its 1
        // to 10 range.
        columns = new Spinner<>(1, 10, parse(config("columns"), 2));
        zoom = new ComboBox<>(FXCollections.observableArrayList("0.5", "0.75", "1.0", "1.25", "1.5", "2.0"));
        zoom.setEditable(true);
        // A null value shows "1.0"; because the box is editable, any typed text is later stored as
        // it is.
        zoom.setValue(config("zoom") == null ? "1.0" : config("zoom"));
        int screens = Screen.getScreens().size();
        // With 2 screens and a stored "3", max(3, 1) is 3 and min(3, 2) is 2, so screen 2 is
        // preselected; a stored "0" or a missing key gives 1.
        screen = new Spinner<>(1, Math.max(screens, 1), Math.min(Math.max(parse(config("screen"), 1), 1), screens));
        alwaysOnTop = new CheckBox(Dropzone.getString("cfgAlwaysOnTop"));
        // Only the exact text "true" checks the box; anything else, including null from a failed
        // lookup, leaves it unchecked.
        alwaysOnTop.setSelected("true".equals(config("alwaysontop")));
        startMinimized = new CheckBox(Dropzone.getString("cfgStartMinimized"));
        startMinimized.setSelected("minimized".equals(config("start")));
        int animation = parse(config("animation"), 0);
        downResize = new CheckBox(Dropzone.getString("cfgDownResize"));
        downResize.setSelected((animation & DOWN_RESIZE) != 0);
        widthResize = new CheckBox(Dropzone.getString("cfgWidthResize"));
        widthResize.setSelected((animation & WIDTH_RESIZE) != 0);
        noTransition = new CheckBox(Dropzone.getString("cfgNoTransition"));
        noTransition.setSelected((animation & NO_TRANSITION) != 0);
        autoLearn = new CheckBox(Dropzone.getString("cfgAutoLearn"));
        // The opposite default: auto-learn stays checked unless the stored value is exactly
        // "false", so a missing key means on.
        autoLearn.setSelected(!"false".equals(config("autolearnmode")));
        language = new ComboBox<>(FXCollections.observableArrayList("de", "en"));
        language.setEditable(true);
        // Falls back to the JVM's default locale language; the box is editable, so codes other
        // than de and en can be entered.
        language.setValue(prefs.get("language", Locale.getDefault().getLanguage()));
        report = new CheckBox(Dropzone.getString("cfgReport"));
        report.setSelected(Dropzone.getLoggingActiveState());

        // row advances after each control in column 1, so a label in column 0 shares the row of
        // the control added after it; the local settings heading takes a row of its own.
        int row = 0;
        grid.add(new Label(Dropzone.getString("cfgColumns")), 0, row);
        grid.add(columns, 1, row++);
        grid.add(new Label(Dropzone.getString("cfgZoom")), 0, row);
        grid.add(zoom, 1, row++);
        grid.add(new Label(Dropzone.getString("cfgScreen")), 0, row);
        grid.add(screen, 1, row++);
        grid.add(alwaysOnTop, 1, row++);
        grid.add(startMinimized, 1, row++);
        grid.add(new Label(Dropzone.getString("cfgAnimation")), 0, row);
        grid.add(downResize, 1, row++);
        grid.add(widthResize, 1, row++);
        grid.add(noTransition, 1, row++);
        grid.add(autoLearn, 1, row++);
        grid.add(new Label(Dropzone.getString("cfgLocal")), 0, row++);
        grid.add(new Label(Dropzone.getString("cfgLanguage")), 0, row);
        grid.add(language, 1, row++);
        grid.add(report, 1, row);
        return grid;
    }

    private Node buildOkAbort() {
        AnchorPane root = new AnchorPane();
        HBox box = new HBox();
        box.setSpacing(5);
        Button help = new Button("", IconManager.getInstance().getHelpIcon());
        help.setMaxWidth(help.getHeight());
        help.getStyleClass().add("HelpButton");
        help.setOnAction(event -> Help.show("settings"));
        Button ok = new Button(Dropzone.getString("savebutton"));
        ok.setMinWidth(80);
        // save runs before hide, so a failed archive write still closes the dialog after only a
        // logged warning.
        ok.setOnAction(event -> {
            save();
            hide();
        });
        Button abort = new Button(Dropzone.getString("abortbutton"));
        abort.setMinWidth(80);
        abort.setOnAction(event -> hide());
        box.getChildren().addAll(ok, abort);
        box.getStyleClass().add("RegExFooter");
        root.getChildren().addAll(help, box);
        root.getStyleClass().add("RegExFooter");
        AnchorPane.setRightAnchor(box, 0.0);
        AnchorPane.setLeftAnchor(help, 5.0);
        AnchorPane.setBottomAnchor(box, 0.0);
        AnchorPane.setBottomAnchor(help, 5.0);
        return root;
    }

    /**
     * Save the settings: the user's settings into the archive, the local
     * ones into the preferences. Always on top and logging apply at once.
     */
    private void save() {
        // For example, down resize and no transition checked give 2 | 8 = 10, and reading 10 back
        // checks exactly those two boxes.
        int animation = (downResize.isSelected() ? DOWN_RESIZE : 0)
                | (widthResize.isSelected() ? WIDTH_RESIZE : 0)
                | (noTransition.isSelected() ? NO_TRANSITION : 0);
        // Each key is a separate call: if one throws, the later keys are skipped while the earlier
        // ones stay written, and the local steps below still run.
        try {
            Connect con = Connect.getInstance();
            con.updateConfig("columns", Integer.toString(columns.getValue()));
            con.updateConfig("zoom", zoom.getValue());
            con.updateConfig("screen", Integer.toString(screen.getValue()));
            con.updateConfig("alwaysontop", Boolean.toString(alwaysOnTop.isSelected()));
            con.updateConfig("start", startMinimized.isSelected() ? "minimized" : "normal");
            con.updateConfig("animation", Integer.toString(animation));
            con.updateConfig("autolearnmode", Boolean.toString(autoLearn.isSelected()));
        } catch (DropZoneError ex) {
            log.warn("Cannot save the settings", ex);
        }
        // Applied from the checkbox even when the archive write above failed.
        Dropzone.updateAlwaysOnTop(alwaysOnTop.isSelected());
        prefs.put("language", language.getValue());
        prefs.put("report", Boolean.toString(report.isSelected()));
        // The logger is switched only when the box differs from the current logging state, not
        // from the stored preference.
        if (report.isSelected() != Dropzone.getLoggingActiveState()) {
            Dropzone.updateLogger(report.isSelected());
        }
    }

    /**
     * Any DropZoneError becomes null, which every caller treats like a missing key, so an
     * unreachable archive shows the defaults.
     */
    private static String config(String key) {
        try {
            return Connect.getInstance().getConfig(key);
        } catch (DropZoneError ex) {
            return null;
        }
    }

    /**
     * Surrounding blanks are trimmed, so " 3 " gives 3; null or text such as "3.5" gives
     * defaultValue.
     */
    private static int parse(String value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }
}
