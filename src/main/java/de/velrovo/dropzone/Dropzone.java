/*
 * Starts the desktop drop-zone window as a JavaFX application and acts as a static hub that other
 * classes use for the stage, scene, controllers, mode flags and localized strings. start runs
 * uncheckedStart, which sets up logging from user preferences and passes the raw launch parameters
 * to Connect. It then loads the resource bundles for the chosen language, reads the column, zoom
 * and screen settings, loads Main.fxml and shows an undecorated stage flush with the right edge of
 * the chosen screen. Most static fields are filled only during that sequence, so getters called
 * earlier return null, and getString returns the raw key. The key handler installed by
 * setManualEntry calls mainController, so setMainController must have run before Page Up or Page
 * Down is released in the entry field.
 */
package de.velrovo.dropzone;

import de.velrovo.dropzone.analyzer.Chain;
import de.velrovo.dropzone.groups.GroupInfo;
import de.velrovo.dropzone.ix.Connect;
import de.velrovo.dropzone.ix.ConnectInfo;
import de.wim.outldd.OutlookDD;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.animation.Transition;
import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public class Dropzone extends Application {

    private static final Logger log = LogManager.getLogger(Dropzone.class);

    /**
     * Read from the jar manifest's implementation version, which is null when the classes are not
     * loaded from a jar that declares one.
     */
    public static final String versionInfo = Dropzone.class.getPackage().getImplementationVersion();

    public static final int tileSize = 90;
    public static final int tileMargin = 10;
    /**
     * The default 204 matches the initSize formula for zoom 1.0 and two columns (1.0 * 2 * 100 +
     * 4); initSize overwrites it before the stage width is set.
     */
    public static int smallStage = 204;
    static double zoomFactor = 1.0;
    public static final double headerHeight = 42.0;
    static int tileColumns = 2;
    /**
     * The screen chosen in initSize; its visual bounds give the right edge used to position the
     * window and the height used by ensureMaximized.
     */
    static Screen dockingBorder;

    private static Stage dzStage;
    private static Scene scene;
    private static boolean learnMode = false;
    private static boolean globalMode = false;
    private static boolean isAdministrator = false;
    private static String homeDir;
    private static File documentsRoot;
    private static String errorSubDirName;
    private static int lockCount;

    private static HistoryController historyController;
    private static MainController mainController;
    private static AnimationOptions animations;
    private static TextField manualEntry;
    private static ResourceBundle i18n;
    private static ResourceBundle i18d;
    private static boolean historyMode;

    private static boolean loggingActiveState = false;

    public static void updateAlwaysOnTop(boolean onTop) {

        // dzStage is assigned in uncheckedStart just before the first call here, so calling this
        // earlier throws NullPointerException.
        dzStage.setAlwaysOnTop(onTop);
    }

    @Override
    public void start(Stage stage) {

        try {
            uncheckedStart(stage);
            // Chain is created only after the window setup succeeds; an exception from either step
            // shows a dialog, then ends the JVM with status 0.
            Chain.getInstance();
        } catch (Exception ex) {
            System.out.println("Error starting Dropzone: " + ex);
            showErrorMsg(stage, ex);
            System.exit(0);
        }
    }

    public static int getLockCount() {
        return lockCount;
    }

    public static void incLockCount() {
        lockCount++;
    }

    public static void resetLockCount() {
        lockCount = 0;
    }

    public static Scene getScene() {
        return scene;
    }

    public static void setManualEntry(TextField entry, VBox selection) {
        GroupInfo.GI.setSelectionPane(selection);
        manualEntry = entry;
        // The handler runs on key release, so the field text already includes the effect of the
        // key that was just typed or deleted.
        manualEntry.setOnKeyReleased((KeyEvent event) -> {
            
            // Behaviour depends on whether GroupInfo has an open selection; without one, only the
            // group-switching keys act.
            if (GroupInfo.GI.hasSelectedSql()) {
                switch (event.getCode()) { 
                    case ESCAPE:
                        GroupInfo.GI.closeSelection(null);
                        break;
                    case ENTER:
                        GroupInfo.GI.acceptFirstSelection();
                        break;
                    case UP:
                        GroupInfo.GI.changeSelection(true);
                        break;
                    case DOWN:
                        GroupInfo.GI.changeSelection(false);
                        break;
                    case PAGE_UP:
                        mainController.changeGroup(false);
                        break;
                    case PAGE_DOWN:
                        mainController.changeGroup(true);
                        break;
                    // Closes the selection only when the field is empty after the release; for
                    // example, deleting the last character "a" leaves "" and closes it.
                    case BACK_SPACE:
                        String actInput = manualEntry.getText();
                        if (actInput.isEmpty()) {
                            GroupInfo.GI.closeSelection(null);
                        }
                        break;
                    // Any other key starts selection mode and queries Connect with the selected
                    // group name and the current text; a DropZoneError is only logged, so the list
                    // keeps its previous contents.
                    default:
                        GroupInfo.GI.startSelectionMode();
                        String groupName = GroupInfo.GI.getSelectedName();
                        String userInput = manualEntry.getText();
                        try {
                            String result = Connect.getInstance().getGroupInfo(groupName, userInput, "", "");
                            GroupInfo.GI.updateSelection(result);
                        } catch (DropZoneError ex) {
                            log.warn("Cannot read group info", ex);
                        }
                }
            } else {
                switch (event.getCode()) { 
                    case PAGE_UP:
                        mainController.changeGroup(false);
                        break;
                    case PAGE_DOWN:
                        mainController.changeGroup(true);
                        break;
                        default:
                            break;
                }
            }
        });
    }

    public static String getManualEntryText() {
        return manualEntry.getText();
    }

    public static void setManualEntryText(String text) {
        manualEntry.setText(text);
    }

    public static MainController getMainController() {
        return mainController;
    }

    public static void setMainController(MainController controller) {
        mainController = controller;
    }

    public static HistoryController getHistoryController() {
        return historyController;
    }

    public static void setHistoryController(HistoryController controller) {
        historyController = controller;
    }

    public static File getDocumentsRoot() {
        return documentsRoot;
    }

    public static String getErrorSubDirName() {
        return errorSubDirName;
    }

    public static void tickShrinkTimer() {
        mainController.tickShrinkTimer();
    }

    /**
     * Lookup order is the active-language bundle, then the German bundle, then the key itself;
     * before uncheckedStart loads the bundles, i18n is null and the key is returned unchanged.
     */
    public static String getString(String resourceName) {
        if (i18n != null) {
            try {
                return i18n.getString(resourceName);
            } catch (MissingResourceException ex) {
                try {
                    return i18d.getString(resourceName);
                } catch (MissingResourceException ex2) {
                    return resourceName;
                }
            }
        }
        return resourceName;
    }

    public static String getString(String resourceName, String param1) {
        String msg = getString(resourceName);
        // Plain text replacement of every "{0}", not MessageFormat; "File {0} saved" with "a.pdf"
        // gives "File a.pdf saved". A null param1 throws NullPointerException from String.replace.
        return msg.replace("{0}", param1);
    }

    public static boolean isAdministrator() {
        return isAdministrator;
    }

    public static void setAdministrator(boolean mode) {
        isAdministrator = mode;
    }

    public static boolean isLearnMode() {
        return learnMode;
    }
    
    public static boolean isHistoryMode() {
        return historyMode;
    }
    
    public static void setHistoryMode(boolean mode) {
        historyMode = mode;
    }

    public static void setLearnMode(boolean mode) {
        learnMode = mode;
    }

    public static boolean isGlobalMode() {
        return globalMode;
    }

    public static void setGlobalMode(boolean mode) {
        globalMode = mode;
    }

    public static Stage getStage() {
        return dzStage;
    }

    public static AnimationOptions getAnimationOptions() {
        return animations;
    }

    private void showErrorMsg(Stage stage, Exception ex) {
        // Reads i18n directly, so the German fallback of getString is not used; if the key is
        // missing, the fixed English text stays and the exception's toString is appended.
        String msg = "Cannot start ELO Dropzone.";
        if (i18n != null) {
            try {
                msg = i18n.getString("erroronstart");
            } catch (MissingResourceException ex2) {
                log.info(ex2.toString());
            }
        }
        FXMsg.showMessageDialog(stage,
                msg + "\n\n" + ex,
                "ELO Dropzone"
        );
    }

    private void initSize() {
        // Columns, zoom and screen each fall back on a null value, a parse failure or a
        // DropZoneError, to 2, 1.0 and 1 respectively, so a bad setting never aborts startup.
        try {
            String columns = Connect.getInstance().getConfig("columns");
            if (columns == null) {
                columns = "2";
            }
            try {
                tileColumns = Integer.parseInt(columns);
            } catch (NumberFormatException ex) {
                tileColumns = 2;
            }
        } catch (DropZoneError ex) {
            tileColumns = 2;
        }
        try {
            // A preset zoom from Connect takes priority over the configured "zoom" value.
            String zoom = Connect.getInstance().getPresetZoom();
            if (zoom == null) {
                zoom = Connect.getInstance().getConfig("zoom");
            }

            if (zoom == null) {
                zoom = "1.0";
            }
            try {
                zoomFactor = Double.parseDouble(zoom);
            } catch (NumberFormatException ex) {
                zoomFactor = 1.0;
            }
        } catch (DropZoneError ex) {
            zoomFactor = 1.0;
        }
        // Width in pixels; for zoom 1.5 and 3 columns it is 1.5 * 3 * 100 + 4 = 454, and the cast
        // truncates any fraction.
        smallStage = (int) (zoomFactor * tileColumns * 100 + 4);
        int screen;
        try {
            String param = Connect.getInstance().getConfig("screen");
            if (param == null) {
                param = "1";
            }
            try {
                screen = Integer.parseInt(param);
            } catch (NumberFormatException ex) {
                screen = 1;
            }
        } catch (DropZoneError ex) {
            screen = 1;
        }
        // configured screen number is 1-based
        screen--;
        ObservableList<Screen> screens = Screen.getScreens();
        // An out-of-range screen falls back to the first screen in the list; for example, "3" with
        // two screens becomes index 2 and is reset to 0.
        if (screen < 0 || screen >= screens.size()) {
            screen = 0;
        }
        dockingBorder = screens.get(screen);
    }

    public void uncheckedStart(Stage stage) throws Exception {
        // homeDir and the logger come first so that every later step can log; presetParams runs
        // before the first Connect.getInstance call in this method.
        homeDir = System.getProperty("user.home");
        prepareLogger();

        List<String> params = this.getParameters().getRaw();
        Connect.presetParams(params);

        // The German bundle is always loaded because getString uses it as its second lookup.
        i18d = ResourceBundle.getBundle("de.velrovo.dropzone.text.Dropzone", Locale.GERMAN);
        ConnectInfo info = Connect.getInstance().getInfo();
        Preferences prefs = Preferences.userRoot().node("elo digital office/dropzone");
        // A language saved in user preferences wins over the one reported by Connect.
        String language = prefs.get("language", info.language);
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        try {
            i18n = ResourceBundle.getBundle("de.velrovo.dropzone.text.Dropzone", locale);
        } catch (MissingResourceException ex) {
            i18n = ResourceBundle.getBundle("de.velrovo.dropzone.text.Dropzone", Locale.ENGLISH);
        }
        // Read without a fallback; a missing key throws MissingResourceException, which start
        // catches and handles as a failed startup.
        errorSubDirName = i18n.getString("errorsubdirname");

        initSize();
        initOutlDD();

        log.info("Create documents root");
        // Built as home/documents/ELO; if the directory cannot be created, the problem is only
        // logged and startup continues with the unusable path.
        documentsRoot = new File(homeDir + File.separator + "documents" + File.separator + "ELO");
        if (!documentsRoot.exists() && !documentsRoot.mkdirs()) {
            log.warn("Cannot create documents root: " + documentsRoot.getPath());
        } else {
            log.info("Root: " + documentsRoot.getPath());
        }
        animations = new AnimationOptions();
        dzStage = stage;
        stage.setTitle("ELO Dropzone");
        stage.getIcons().add(IconManager.getInstance().getApplicationIcon());

        String top = Connect.getInstance().getConfig("alwaysontop");
        // Only the exact string "true" turns always-on-top on; null or any other value turns it
        // off.
        Dropzone.updateAlwaysOnTop("true".equals(top));

        log.info("now read FXML");
        Parent root = FXMLLoader.load(this.getClass().getResource("Main.fxml"));

        scene = new Scene(root);

        log.info("setScene");
        stage.setScene(scene);

        // initStyle must precede show, otherwise JavaFX throws IllegalStateException.
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setWidth(Dropzone.smallStage);
        // JavaFX on Linux drops a resize of the height or width alone (JDK-8344372): resize both
        stage.heightProperty().addListener((obs, oldHeight, newHeight) -> stage.setWidth(stage.getWidth()));
        stage.widthProperty().addListener((obs, oldWidth, newWidth) -> stage.setHeight(stage.getHeight()));
        scene.addEventFilter(KeyEvent.KEY_PRESSED,
                event -> {
                    if (event.getCode() == KeyCode.F1) {
                        Help.show(null);
                    }
                }
        );
        // Closing the window ends the whole JVM instead of only hiding the stage.
        stage.setOnCloseRequest((WindowEvent we) -> {
            System.exit(0);
        });

        log.info("show stage");
        stage.show();

        // Runs after show so getWidth reflects the width set above; with maxX 1920 and width 204,
        // x becomes 1716.
        Rectangle2D primaryScreenBounds = dockingBorder.getVisualBounds();
        dzStage.setX(primaryScreenBounds.getMaxX() - dzStage.getWidth());

        log.info("SceneStarter play");
        final String startSize = Connect.getInstance().getConfig("start");
        // "minimized" leaves only the header strip at the bottom; with maxY 1040 the strip starts
        // at 1039 - 42 = 997. Any other value, including null, plays the SceneStarter transition.
        if (startSize != null && startSize.equals("minimized")) {
            final double screenHeight = primaryScreenBounds.getMaxY() - 1;
            stage.setHeight(headerHeight);
            stage.setY(screenHeight - headerHeight);
        } else {
            Transition starter = new SceneStarter(true);
            starter.play();
        }
        Help.setLanguage(info.language);

    }

    private void initOutlDD() {
        log.debug("Start Init Outlook Drag&Drop");
        // Runs during startup before the FXML is loaded, with the library writing dragged items as
        // temporary files.
        OutlookDD.init("OUTLOOK_DD_LICENSE_KEY_PLACEHOLDER", OutlookDD.MODE_TEMP_FILES);
        log.debug("End Init Outlook Drag&Drop");
    }

    private void prepareLogger() {
        Preferences prefs = Preferences.userRoot().node("elo digital office/dropzone");
        // Only the exact value "true" of the "report" preference turns on debug logging for this
        // application's packages.
        String reportInfo = prefs.get("report", "false");
        updateLogger(reportInfo.equals("true"));
    }

    /**
     * Rebuilds the whole Log4j configuration in code and can be called again later to switch debug
     * logging; each call also replaces the default uncaught-exception handler with one that logs a
     * warning.
     */
    public static void updateLogger(boolean loggingActive) {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            log.warn("uncaught", e);
        });
        loggingActiveState = loggingActive;
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setStatusLevel(Level.ERROR);
        builder.setConfigurationName("Dropzone Logger");

        LayoutComponentBuilder layout = builder.newLayout("PatternLayout")
                .addAttribute("pattern", "%d{ABSOLUTE} [%t] %-5p (%F:%L)%M - %m%n");

        ComponentBuilder<?> triggeringPolicy = builder.newComponent("Policies")
                .addComponent(builder.newComponent("TimeBasedTriggeringPolicy"));

        // Both appenders share one pattern layout: time, thread, level, source file and line,
        // method, then the message.
        builder.add(builder.newAppender("con", "Console").add(layout)
                .addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT));

        // Rolling file in the temp directory, rolled by a time-based policy; the date pattern in
        // filePattern names each rolled file by day.
        AppenderComponentBuilder fileAppender = builder.newAppender("FI", "RollingFile");

        fileAppender.add(layout);
        fileAppender.addComponent(triggeringPolicy);
        fileAppender.addComponent(builder.newComponent("DefaultRolloverStrategy").addAttribute("max", "5"));
        fileAppender.addAttribute("fileName", System.getProperty("java.io.tmpdir") + "/ELOdropzoneLog.txt");
        fileAppender.addAttribute("filePattern", System.getProperty("java.io.tmpdir") + "/ELOdropzoneLog-%d{yyyy-MM-dd}.txt");
        fileAppender.addAttribute("append", true);
        builder.add(fileAppender);

        // Loggers under de.velrovo write at DEBUG or INFO to both appenders, and additivity false
        // keeps the root logger from writing each event a second time.
        builder.add(builder.newLogger("de.velrovo", loggingActive ? Level.DEBUG : Level.INFO)
                .add(builder.newAppenderRef("con"))
                .add(builder.newAppenderRef("FI"))
                .addAttribute("additivity", false));
        // All other packages log only at ERROR, but to the same console and file appenders.
        builder.add(builder.newRootLogger(Level.ERROR)
                .add(builder.newAppenderRef("con").addAttribute("level", Level.DEBUG))
                .add(builder.newAppenderRef("FI").addAttribute("level", Level.DEBUG))
        );

        // A configuration failure is only printed to standard output, and the logger setup in
        // effect before this call stays active.
        try {
            LoggerContext ctx = Configurator.initialize(builder.build());
            ctx.start(builder.build());
            ctx.updateLoggers();
            log.info("logger started.");
            log.info("Start ELO Dropzone, Version: " + versionInfo);
            log.info("Java Version: " + System.getProperty("java.version"));
        } catch (Exception ex) {
            System.out.println("Cannot configure Logger: " + ex.getMessage());
        }
    }

    public static boolean getLoggingActiveState() {
        return loggingActiveState;
    }

    public static void ensureMaximized() {
        // Acts only when the window is below the top edge, for example in the minimized strip; it
        // then fills the visual height minus one pixel and lets the controller, if present, adjust
        // its up/down state.
        if (dzStage.getY() > 0) {
            dzStage.setY(0.0);
            Rectangle2D primaryScreenBounds = dockingBorder.getVisualBounds();
            dzStage.setHeight(primaryScreenBounds.getHeight() - 1);
            if (mainController != null) {
                mainController.adjustUpDown(true);
            }
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // launch creates an instance of this class and calls start on the JavaFX application
        // thread.
        Dropzone.launch(args);
    }

}
