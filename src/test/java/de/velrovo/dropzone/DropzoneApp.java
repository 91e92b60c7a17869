/*
 * Starts the whole JavaFX program once per JVM against an emptied archive directory, and gives the
 * tests helpers they call from their own thread. fx hands work to the JavaFX application thread
 * and waits for its result; await polls a condition until it holds; both give up after 30 seconds.
 * archive and entry read the archive's properties file from disk on every call, menu and window
 * search the open JavaFX windows, and dragFiles moves the real mouse with java.awt.Robot from a
 * small source window of its own. start must have run before any helper that reaches into
 * Dropzone.
 */
package de.velrovo.dropzone;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helper: starts the whole program once per test run, the way a user
 * starts it, against a new archive of the client stand-in.
 */
final class DropzoneApp {

    /**
     * Absolute, so the path handed to the program through the system property names this directory
     * whatever the program's working directory is.
     */
    static final File ARCHIVE = new File("target/eloclient-test").getAbsoluteFile();
    private static boolean started;

    private DropzoneApp() {
    }

    /**
     * Application.launch may be called only once per JVM, so the synchronized check of started
     * turns every call after the first into a no-op.
     */
    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        if (ARCHIVE.exists()) {
            // Files.walk lists a directory before its contents; sorting the paths in reverse puts
            // the children first, so each directory is already empty when File.delete reaches it
            // and the root goes last.
            try (var paths = Files.walk(ARCHIVE.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        System.setProperty("eloclient.dir", ARCHIVE.getPath());
        // Application.launch blocks until the program exits, so it runs on a thread of its own; as
        // a daemon that thread does not keep the JVM alive once the tests end.
        Thread launcher = new Thread(() -> Application.launch(Dropzone.class), "launcher");
        launcher.setDaemon(true);
        launcher.start();
        await(() -> Dropzone.getStage() != null && Dropzone.getStage().isShowing()
                && Dropzone.getMainController() != null);
        started = true;
    }

    /**
     * An exception of the action comes back from get wrapped in an ExecutionException, and a
     * TimeoutException ends the wait after 30 seconds. Called on the JavaFX thread itself, this
     * would block that thread until the timeout, since the queued task could not run meanwhile.
     */
    static <T> T fx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    interface Action {
        void run() throws Exception;
    }

    static void fx(Action action) throws Exception {
        fx(() -> {
            action.run();
            return null;
        });
    }

    /**
     * The condition is checked before each 100 ms sleep, so one that already holds returns at
     * once; it runs on the calling thread, not the JavaFX thread.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(100);
        }
    }

    /** the entries of the stand-in's archive as stored on disk */
    static Properties archive() {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(ARCHIVE, "archive.properties"))) {
            props.load(in);
        } catch (IOException ex) {
            // Unchecked, so that callers inside BooleanSupplier lambdas need no try block; a
            // missing properties file ends here too.
            throw new IllegalStateException(ex);
        }
        return props;
    }

    /** id of the archive entry with that short name, -1 if there is none */
    static int entry(String shortName) {
        Properties props = archive();
        // Keys have the form id.field, so "12.short=Invoices" gives 12, the text before the first
        // dot. When several entries share a short name, the one returned follows the iteration
        // order of the set, which Properties does not define.
        for (String key : props.stringPropertyNames()) {
            if (key.endsWith(".short") && props.getProperty(key).equals(shortName)) {
                return Integer.parseInt(key.substring(0, key.indexOf('.')));
            }
        }
        return -1;
    }

    /** opens the context menu on the node as a right click does and fires the item with that text key */
    static void menu(Node target, String key) throws Exception {
        fx(() -> {
            var scene = target.localToScene(target.getBoundsInLocal());
            var screen = target.localToScreen(target.getBoundsInLocal());
            // The request goes to the node's centre in scene and screen coordinates, and the menu
            // must already be showing when dispatch returns, since the search below runs in the
            // same JavaFX task.
            ContextMenuEvent.fireEvent(target, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED,
                    scene.getCenterX(), scene.getCenterY(), screen.getCenterX(), screen.getCenterY(), false, null));
            for (Window window : Window.getWindows()) {
                if (window instanceof ContextMenu && window.isShowing()) {
                    ContextMenu menu = (ContextMenu) window;
                    // Every showing context menu is hidden, whether or not it holds the item, so
                    // none stays open for the next call; a key that matches no item ends in an
                    // AssertionError that reaches the caller through fx.
                    menu.hide();
                    for (MenuItem item : menu.getItems()) {
                        if (Dropzone.getString(key).equals(item.getText())) {
                            item.fire();
                            return;
                        }
                    }
                }
            }
            throw new AssertionError("no menu item " + key);
        });
    }

    /**
     * Read by the drag handler, which copies it when the drag starts, and refilled by each
     * dragFiles call; the source stage is made on the first call and reused after.
     */
    private static final List<File> dragged = new ArrayList<>();
    private static Stage dragSource;

    /** drags the files from a window of their own onto the node with the mouse, as a user does */
    static void dragFiles(Node target, File... files) throws Exception {
        dragged.clear();
        dragged.addAll(List.of(files));
        if (dragSource == null) {
            fx(() -> {
                Label source = new Label("files");
                source.setOnDragDetected(event -> {
                    ClipboardContent content = new ClipboardContent();
                    content.putFiles(new ArrayList<>(dragged));
                    source.startDragAndDrop(TransferMode.COPY).setContent(content);
                    event.consume();
                });
                // Placed at 20,20 with a 100 by 60 scene, so the press point 60,50 used below
                // falls inside the label's window.
                dragSource = new Stage();
                dragSource.setScene(new Scene(source, 100, 60));
                dragSource.setX(20);
                dragSource.setY(20);
                dragSource.show();
            });
            Thread.sleep(500);
        }
        Bounds bounds = fx(() -> target.localToScreen(target.getBoundsInLocal()));
        for (Bounds before = null; !bounds.equals(before); ) { // a new tile moves to its place
            Thread.sleep(300);
            before = bounds;
            bounds = fx(() -> target.localToScreen(target.getBoundsInLocal()));
        }
        Robot robot = new Robot();
        robot.setAutoDelay(40);
        robot.mouseMove(60, 50);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Thirty moves lead from the press point to the target's centre: step i lies at 60 +
        // (centerX - 60) * i / 30, so a centre x of 360 puts step 1 at 70 and step 30 at 360. The
        // final move goes one pixel further, so one more move lands on the target before the
        // release drops the files.
        int steps = 30;
        for (int i = 1; i <= steps; i++) {
            robot.mouseMove((int) (60 + (bounds.getCenterX() - 60) * i / steps),
                    (int) (50 + (bounds.getCenterY() - 50) * i / steps));
        }
        robot.mouseMove((int) bounds.getCenterX() + 1, (int) bounds.getCenterY() + 1);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(300);
    }

    /** the showing window of that title, other than the bar */
    static Stage window(String title) {
        // The first match in Window.getWindows order, or null when no showing stage has that exact
        // title.
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage && window.isShowing() && title.equals(((Stage) window).getTitle())) {
                return (Stage) window;
            }
        }
        return null;
    }
}
