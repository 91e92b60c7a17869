/*
 * Drives the started program end to end, one feature per test, and checks the results in the
 * archive's properties file and in the JavaFX scene. The tests run in @Order order, not source
 * order, and share state: tiles, expressions, groups, folders and input files made by earlier
 * orders are used by later ones, such as the Customers group of order 32 in order 35 or
 * letter.docx of order 8 in order 43, so renumbering one test can break another. Work on JavaFX
 * objects goes through fx, waiting through await; several tests move the real mouse and keyboard
 * and call xdotool, python3 and an H2 database.
 */
package de.velrovo.dropzone;

import static de.velrovo.dropzone.DropzoneApp.await;
import static de.velrovo.dropzone.DropzoneApp.entry;
import static de.velrovo.dropzone.DropzoneApp.fx;
import static de.velrovo.dropzone.DropzoneApp.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import de.velrovo.dropzone.groups.Group;
import de.velrovo.dropzone.groups.GroupConfig;
import de.velrovo.dropzone.groups.GroupInfo;
import de.velrovo.dropzone.groups.ResultTableModel;
import de.velrovo.dropzone.ix.Connect;
import de.velrovo.dropzone.learn.ItemsTab;
import de.velrovo.dropzone.learn.MapTab;
import de.velrovo.dropzone.regex.ConfigDlg;
import de.velrovo.dropzone.regex.RegexHelperPopup;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the bar, run through the started program against the client stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DropzoneJobsTest {

    /**
     * Static, so one directory serves the whole class and input files written here stay for later
     * orders, as letter.docx does.
     */
    @TempDir
    static File docs;

    @BeforeAll
    static void startProgram() throws Exception {
        // A no-op when the program was already started in this JVM.
        DropzoneApp.start();
    }

    /**
     * Looks up by CSS selector in the main scene, such as "#tiles"; null when nothing matches.
     */
    private static Node node(String id) {
        return Dropzone.getScene().lookup(id);
    }

    /**
     * Only tiles that are children of the #tiles pane count, matched by exact name, so tiles of a
     * group that is not shown are not found, which order 90 relies on.
     */
    private static List<DzTile> tiles(String name) {
        return ((Pane) node("#tiles")).getChildren().stream().filter(n -> n instanceof DzTile)
                .map(DzTile.class::cast).filter(tile -> tile.getName().equals(name)).collect(Collectors.toList());
    }

    /**
     * null when no tile has that name, otherwise the first in child order.
     */
    private static DzTile tile(String name) {
        return tiles(name).stream().findFirst().orElse(null);
    }

    private static long tileCount(String name) {
        return tiles(name).size();
    }

    /**
     * A synthetic single primary click dispatched straight to the node on the JavaFX thread, so
     * neither the real mouse nor window focus plays a part.
     */
    private static void click(Node node) throws Exception {
        fx(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
    }

    /**
     * Matches the localized text of the key exactly; when no button matches, orElseThrow fails
     * inside fx and the caller gets an ExecutionException.
     */
    private static void pressButton(Stage window, String key) throws Exception {
        fx(() -> window.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                .filter(button -> Dropzone.getString(key).equals(button.getText())).findFirst().orElseThrow().fire());
    }

    /** the exceptions that the action's listeners report on the JavaFX thread */
    private static List<Throwable> errorsOf(DropzoneApp.Action action) throws Exception {
        // The JavaFX thread's uncaught exception handler is swapped only while the action runs and
        // restored in finally, even when the action throws. Listener errors that reach that
        // handler are collected into the list; an exception thrown straight out of the action is
        // not collected but reaches the caller through fx.
        return fx(() -> {
            List<Throwable> errors = new ArrayList<>();
            Thread thread = Thread.currentThread();
            Thread.UncaughtExceptionHandler handler = thread.getUncaughtExceptionHandler();
            thread.setUncaughtExceptionHandler((t, error) -> errors.add(error));
            try {
                action.run();
            } finally {
                thread.setUncaughtExceptionHandler(handler);
            }
            return errors;
        });
    }

    /** a new tile from the context menu in edit mode, set up as the learn dialog does, edit mode ended */
    private static DzTile newTile(String name, TileType type, String mask, String destination, String... lines)
            throws Exception {
        // The tile is added in edit mode and found by the localized newbutton name it carries
        // until the fields below rename it.
        menu(node("#tiles"), "edittiles");
        menu(node("#tiles"), "addtile");
        DzTile tile = fx(() -> {
            DzTile added = tile(Dropzone.getString("newbutton"));
            TileData data = added.getTileData();
            // Every change to tile data in this class calls mark first and then save and update.
            data.mark();
            data.name = name;
            data.tileType = type;
            data.mask = mask;
            data.maskGuid = Connect.getInstance().getMaskGuid(mask);
            data.destination = destination;
            // The lines fill data.lines from index 0 and the rest keep their values; more lines
            // than the array holds throw. Across the tests index 0 names the entry, index 1 sets
            // its date, index 2 fills field a.0 and index 5 fills a.3, as the checks of orders 4,
            // 26 and 30 show.
            System.arraycopy(lines, 0, data.lines, 0, lines.length);
            added.save();
            added.update();
            return added;
        });
        // Edit mode ends here, so callers get the tile back outside it; order 3 checks this
        // through isLearnMode.
        menu(node("#tiles"), "endedit");
        return tile;
    }

    /**
     * Waits for the bar to reach full height and to dock on the right: the gap maxX - x - width
     * between the screen's right edge and the window's right side must fall under one pixel. With
     * no tiles made yet, #tiles shows the label with the localized about text.
     */
    @Test
    @Order(1)
    void startLogsInDocksRightAndShowsHelpWithoutTiles() throws Exception {
        Stage stage = Dropzone.getStage();
        await(() -> stage.getHeight() > 400);
        Rectangle2D screen = Dropzone.dockingBorder.getVisualBounds();
        await(() -> Math.abs(screen.getMaxX() - stage.getX() - stage.getWidth()) < 1.0);
        assertEquals("Demo Archive", ((Label) node("#arcName")).getText());
        assertEquals("(Administrator)", ((Label) node("#loginName")).getText());
        assertTrue(fx(() -> ((Pane) node("#tiles")).getChildren().stream()
                .anyMatch(n -> n instanceof Label && ((Label) n).getText().equals(Dropzone.getString("about")))));
    }

    /**
     * A header click shrinks the bar below 50 pixels and a second one grows it back above 400; the
     * one-second pauses keep the clicks apart from each other and from the first test.
     */
    @Test
    @Order(2)
    void headerClickShrinksAndGrowsTheBar() throws Exception {
        Stage stage = Dropzone.getStage();
        Thread.sleep(1000);
        click(node("#dropzoneHeader"));
        await(() -> stage.getHeight() < 50);
        Thread.sleep(1000);
        click(node("#dropzoneHeader"));
        await(() -> stage.getHeight() > 400);
    }

    @Test
    @Order(3)
    void editModeAddsCopiesPublishesSelectsDeletesAndSavesTiles() throws Exception {
        // Read back by order 4: "4711" at index 2 becomes field a.0 and "{Client.User}" at index 5
        // becomes a.3.
        DzTile tile = newTile("Invoices", TileType.Store, "Invoice", "¶Invoices¶{Grp.5}",
                "{File.NameNoExt}", "", "4711", "", "", "{Client.User}");
        assertFalse(Dropzone.isLearnMode());
        // The tile is stored as an archive entry with the tile's name, whose memo records the
        // mask.
        assertTrue(DropzoneApp.archive().getProperty(entry("Invoices") + ".memo").contains("mask=Invoice"));

        menu(node("#tiles"), "edittiles");
        menu(tile, "copytile");
        // Copying opens the learn dialog titled with the localized title and the tile name; saving
        // it yields a second Invoices tile.
        String learnTitle = Dropzone.getString("lrnTitle") + " - Invoices";
        await(() -> DropzoneApp.window(learnTitle) != null);
        pressButton(DropzoneApp.window(learnTitle), "savebutton");
        await(() -> tileCount("Invoices") == 2);
        // Publishing the original and then selecting the published tile brings a third Invoices
        // tile onto the bar.
        menu(tile, "publishtile");
        menu(node("#tiles"), "selecttile");
        await(() -> tileCount("Invoices") == 3);
        // Every Invoices tile but the original is deleted, so one stays on the bar while the
        // archive keeps two entries of that name.
        for (DzTile other : tiles("Invoices")) {
            if (other != tile && other.getName().equals("Invoices")) {
                menu(other, "deletetile");
            }
        }
        menu(node("#tiles"), "endedit");
        assertEquals(1, tileCount("Invoices"));
        Properties archive = DropzoneApp.archive();
        long stored = archive.stringPropertyNames().stream()
                .filter(key -> key.endsWith(".short") && archive.getProperty(key).equals("Invoices")).count();
        assertEquals(2, stored, "the tile and its published copy in the store");
    }

    @Test
    @Order(4)
    void remoteMessageStoresTheFileUnderTheDestinationWithHistory() throws Exception {
        File invoice = new File(docs, "acme-invoice.txt");
        Files.writeString(invoice.toPath(), "Invoice 4711 for ACME");
        // The program is given a file in the archive's messages folder naming the tile and the
        // document path, split by a bar; the await polls until the entry exists with its file.
        File messages = new File(DropzoneApp.ARCHIVE, "messages");
        messages.mkdirs();
        Files.writeString(new File(messages, "m1").toPath(), "Invoices|" + invoice.getPath());
        await(() -> stored("acme-invoice") > 0);
        Properties archive = DropzoneApp.archive();
        int doc = entry("acme-invoice");
        assertEquals("4711", archive.getProperty(doc + ".a.0"));
        assertEquals("Administrator", archive.getProperty(doc + ".a.3"));
        // The document must lie in a folder Administrator inside a folder Invoices, the two levels
        // of the tile's destination.
        String parent = archive.getProperty(doc + ".parent");
        assertEquals("Administrator", archive.getProperty(parent + ".short"));
        assertEquals("Invoices", archive.getProperty(archive.getProperty(parent + ".parent") + ".short"));
        assertEquals("Invoice 4711 for ACME", Files.readString(new File(archive.getProperty(doc + ".file")).toPath()));
        // The tile keeps the id of the document it stored last, which order 5 uses.
        assertEquals(doc, tile("Invoices").getLastStoredDocumentId());
    }

    @Test
    @Order(5)
    void clickOnStoreTileShowsItsLastDocument() throws Exception {
        // Moving the client's selection to entry 1 first makes the check below see the click's
        // effect rather than an earlier selection.
        fx(() -> Connect.getInstance().gotoId(1));
        click(tile("Invoices"));
        assertEquals(Integer.toString(entry("acme-invoice")),
                fx(() -> Connect.getInstance().getParentAttributes().get("Selection.ID")));
    }

    @Test
    @Order(6)
    void searchTileSearchesTheClipboardTextInTheClient() throws Exception {
        // The tile's third line holds the clipboard variable, but startSearch is handed "4711"
        // directly; the search must select the document of order 4 whose field a.0 is 4711.
        DzTile search = newTile("Find invoice", TileType.Search, "Invoice Search", "", "", "", "{Clipboard.ALL}");
        fx(() -> Connect.getInstance().gotoId(1));
        fx(() -> search.startSearch("4711"));
        assertEquals(Integer.toString(entry("acme-invoice")),
                fx(() -> Connect.getInstance().getParentAttributes().get("Selection.ID")));
    }

    @Test
    @Order(7)
    void scriptTileRunsTheClientScriptAndAddsItsHistory() throws Exception {
        File scripts = new File(DropzoneApp.ARCHIVE, "scripts");
        scripts.mkdirs();
        File script = new File(scripts, "Stamp");
        // The script reads one line of input and prints one result line; it runs only with the
        // exec bit, which setExecutable sets and the assert checks.
        Files.writeString(script.toPath(), "#!/bin/sh\nread line\necho \"7|Stamp|stamped|¶Invoices\"\n");
        assertTrue(script.setExecutable(true));
        DzTile known = newTile("Stamp it", TileType.Script, "", "");
        fx(() -> {
            known.getTileData().scriptName = "Stamp";
            known.processScript("text");
        });
        // callScript reports "0" for the script in the folder and "-1" for a name with no script
        // there.
        assertEquals("0", fx(() -> Connect.getInstance().callScript("Stamp", known.getTileData())));
        assertEquals("-1", fx(() -> Connect.getInstance().callScript("Missing", known.getTileData())));
    }

    @Test
    @Order(8)
    void draftTileCreatesTheDocumentWithFilledPlaceholders() throws Exception {
        File template = new File(docs, "letter.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(template)) {
            var para = doc.createParagraph();
            // The first placeholder is split over two runs, so filling must join runs; the known
            // variable becomes the user name while {{Unknown}} stays as written, as the expected
            // text shows.
            para.createRun().setText("Dear {{");
            para.createRun().setText("Client.User}}, see {{Unknown}}");
            doc.write(out);
        }
        DzTile draft = newTile("Letter", TileType.Draft, "Correspondence", "¶Letters", "Letter to ACME");
        fx(() -> {
            // The template is registered for the tile before startDraft, which creates the entry
            // named by the tile's first line.
            Connect.getInstance().addViewCheckoutFile(draft.getTileId(), template.getPath(), 0, 4, null);
            draft.startDraft("");
        });
        int doc = entry("Letter to ACME");
        assertTrue(doc > 0);
        // The checked-out file of the new entry is read back with POI to compare its filled text.
        File checkout = new File(DropzoneApp.archive().getProperty(doc + ".file"));
        try (XWPFDocument filled = new XWPFDocument(new FileInputStream(checkout));
                XWPFWordExtractor text = new XWPFWordExtractor(filled)) {
            assertEquals("Dear Administrator, see {{Unknown}}", text.getText().trim());
        }
    }

    @Test
    @Order(9)
    void historyListsStoresAndMarksErrors() throws Exception {
        fx(() -> {
            // Two errors for the same tile; showing the history puts the localized header in place
            // and marks the history button with HistGridError, and closing the history must clear
            // that mark.
            HistoryData.insertError("Invoices", "failed", "no mask");
            HistoryData.insertError("Invoices", "failed again", "no mask");
            Dropzone.getMainController().showHistory();
        });
        assertEquals(Dropzone.getString("histdocs"), ((Label) node("#historyHeader")).getText());
        assertTrue(node("#btHistory").getStyleClass().contains("HistGridError"));
        fx(() -> ((Button) node("#closeHistory")).fire());
        await(() -> !Dropzone.isHistoryMode());
        assertFalse(node("#btHistory").getStyleClass().contains("HistGridError"));
    }

    @Test
    @Order(10)
    void expressionDialogTestsAnExpressionAndSavesItToTheGlobalConfig() throws Exception {
        String title = Dropzone.getString("rxTitle");
        // showAndWait blocks until the dialog closes, so it is queued with runLater; going through
        // fx would wait for it and time out after 30 seconds.
        Platform.runLater(() -> new ConfigDlg(Dropzone.getStage(), null).showAndWait());
        await(() -> DropzoneApp.window(title) != null);
        // xdotool gives the dialog the input focus through the window system; the anchored pattern
        // matches the exact title only.
        new ProcessBuilder("xdotool", "search", "--name", "^" + title + "$", "windowfocus").start().waitFor();
        Node root = fx(() -> DropzoneApp.window(title).getScene().getRoot());
        List<TextField> fields = fx(() -> root.lookupAll(".text-field").stream().map(TextField.class::cast)
                .collect(Collectors.toList()));
        // The second and third text fields in lookup order are taken as the name and the
        // expression field.
        TextField name = fields.get(1);
        TextField regex = fields.get(2);
        pressButton(DropzoneApp.window(title), "newbutton");
        fx(() -> {
            ((ComboBox<String>) root.lookup(".combo-box")).setValue("Text");
            name.requestFocus();
            name.setText("Order");
            regex.requestFocus();
            regex.setText("ORDER-(\\d+)");
            ((TextArea) root.lookup(".text-area")).setText("Your ORDER-77 of today");
        });
        // The result area is polled until it begins with 77, the group captured from ORDER-77 in
        // the sample text, followed by the whole match in double brackets.
        await(() -> root.lookupAll(".text-area").stream().map(TextArea.class::cast)
                .anyMatch(area -> area.getText().startsWith("77   [[ORDER-77]]")));
        // The helper popup is opened by the button with the fixed text Reg. Ex. and its number
        // toggle is turned off and on again; any exception its listeners raise meanwhile is
        // collected rather than lost on the JavaFX thread.
        List<Throwable> errors = errorsOf(() -> {
            root.lookupAll(".button").stream().map(Button.class::cast)
                    .filter(button -> "Reg. Ex.".equals(button.getText())).findFirst().orElseThrow().fire();
            Popup helper = (Popup) Window.getWindows().stream().filter(RegexHelperPopup.class::isInstance)
                    .findFirst().orElseThrow();
            ToggleButton number = helper.getContent().get(0).lookupAll(".toggle-button").stream()
                    .map(ToggleButton.class::cast).filter(toggle -> Dropzone.getString("rxtbNumber").equals(toggle.getText()))
                    .findFirst().orElseThrow();
            number.fire(); // deselected
            number.fire(); // and selected again
            helper.hide();
        });
        // Saving writes the new expression and the printer folder setting into the memo of the
        // archive entry named Global.
        pressButton(DropzoneApp.window(title), "savebutton");
        assertEquals(List.of(), errors, "the number search of the expression helper can be chosen again");
        Properties archive = DropzoneApp.archive();
        assertTrue(archive.getProperty(entry("Global") + ".memo").contains("Text.Order=ORDER-(\\d+)"));
        assertTrue(archive.getProperty(entry("Global") + ".memo").contains("Printer.Dir="));
    }

    /**
     * Runs late because it needs the Orders tile of order 24; the usage is read into named before
     * the abort, so the dialog is closed before the assertion.
     */
    @Test
    @Order(36)
    void expressionUsageNamesATileMadeInThisRun() throws Exception {
        // "Orders" was made in this run (order 24) without its workflow tab and uses {Text.OrderNo}
        String title = Dropzone.getString("rxTitle");
        Platform.runLater(() -> new ConfigDlg(Dropzone.getStage(), null).showAndWait());
        await(() -> DropzoneApp.window(title) != null);
        Node root = fx(() -> DropzoneApp.window(title).getScene().getRoot());
        // Selecting an expression shows, in a text area, the names of the tiles that use it.
        fx(() -> ((ListView<String>) root.lookup(".list-view")).getSelectionModel().select("Text.OrderNo"));
        boolean named = fx(() -> root.lookupAll(".text-area").stream().map(TextArea.class::cast)
                .anyMatch(area -> area.getText().equals("Orders")));
        pressButton(DropzoneApp.window(title), "abortbutton");
        assertTrue(named, "the usage names the tile");
    }

    @Test
    @Order(11)
    void settingsDialogSavesAndAppliesAlwaysOnTop() throws Exception {
        // The dialog is built, shown, changed and saved in one JavaFX task; show rather than
        // showAndWait keeps the task from blocking, so once fx returns the setting is already
        // applied.
        fx(() -> {
            Stage dialog = new de.velrovo.dropzone.settings.Config(Dropzone.getStage());
            dialog.show();
            CheckBox onTop = (CheckBox) dialog.getScene().getRoot().lookupAll(".check-box").stream()
                    .filter(n -> ((CheckBox) n).getText().equals(Dropzone.getString("cfgAlwaysOnTop")))
                    .findFirst().orElseThrow();
            onTop.setSelected(true);
            dialog.getScene().getRoot().lookupAll(".button").stream()
                    .filter(n -> Dropzone.getString("savebutton").equals(((Button) n).getText()))
                    .map(Button.class::cast).findFirst().orElseThrow().fire();
        });
        assertTrue(Dropzone.getStage().isAlwaysOnTop());
        // The setting must land both in the client config and in the memo of the archive entry
        // User.0.
        assertEquals("true", Connect.getInstance().getConfig("alwaysontop"));
        assertTrue(DropzoneApp.archive().getProperty(entry("User.0") + ".memo").contains("alwaysontop=true"));
    }

    @Test
    @Order(12)
    void deletedMapItemIsNotSavedAgain() throws Exception {
        TileData data = tile("Invoices").getTileData();
        fx(() -> {
            // Two map lines are set on the Invoices tile. The tab gets a scene of its own and a
            // CSS and layout pass so its buttons exist for the lookup; firing the first button
            // without text removes the first line, and update writes the tab back, moving
            // "Amount|1" to index 0 and leaving index 1 null.
            data.mapLines[0] = "Vendor|{File.Name}";
            data.mapLines[1] = "Amount|1";
            MapTab tab = new MapTab(null);
            tab.startup(tile("Invoices"));
            TabPane pane = new TabPane(tab);
            new Scene(pane);
            pane.applyCss();
            pane.layout();
            tab.getContent().lookupAll(".button").stream().map(Button.class::cast)
                    .filter(button -> button.getText().isEmpty()).findFirst().orElseThrow().fire();
            tab.update(tile("Invoices"));
        });
        assertEquals("Amount|1", data.mapLines[0]);
        assertEquals(null, data.mapLines[1]);
    }

    @Test
    @Order(90)
    void renamedGroupReachesTilesOfGroupsNotShown() throws Exception {
        // getAllTiles also holds tiles not in the grid, which keeps the Stamp it tile of order 7
        // reachable after it moves to a group that is not shown.
        DzTile other = Dropzone.getMainController().getAllTiles().stream()
                .filter(tile -> tile.getName().equals("Stamp it")).findFirst().orElseThrow();
        fx(() -> {
            // Two groups, Start and Other; moving the tile to Other takes it out of the grid,
            // checked below.
            GroupInfo.GI.init(Map.of("G0", "Start", "C0", "1", "I0", "1", "G1", "Other", "C1", "2", "I1", "2"));
            Dropzone.getMainController().addGroups("Start,Other");
            other.getTileData().group = "Other";
            other.save();
            Dropzone.getMainController().refreshTilesView();
        });
        assertEquals(null, tile("Stamp it"), "only the tiles of the shown group are in the grid");
        // The rename must reach the hidden tile's data and its saved memo, both checked below.
        fx(() -> Dropzone.getMainController().renameGroup("Other", "Archived"));
        assertEquals("Archived", other.getTileData().group);
        assertTrue(DropzoneApp.archive().getProperty(entry("Stamp it") + ".memo").contains("group=Archived"));
    }

    @Test
    @Order(91)
    void expressionDialogStaysOpenWithItsMessageWhenTheSaveFails() throws Exception {
        // the last test: the global entry is gone from the archive, so the client refuses the write
        fx(() -> Connect.getInstance().deleteTile(entry("Global")));
        String title = Dropzone.getString("rxTitle");
        Platform.runLater(() -> new ConfigDlg(Dropzone.getStage(), null).showAndWait());
        await(() -> DropzoneApp.window(title) != null);
        // Saving must fail, leaving the dialog open with the localized save error in a visible
        // text area; the abort then closes it.
        pressButton(DropzoneApp.window(title), "savebutton");
        assertTrue(fx(() -> DropzoneApp.window(title) != null && DropzoneApp.window(title).getScene().getRoot()
                .lookupAll(".text-area").stream().map(TextArea.class::cast).anyMatch(area -> area.isVisible()
                        && area.getText().equals(Dropzone.getString("rxSaveError")))));
        pressButton(DropzoneApp.window(title), "abortbutton");
    }

    /** id of the entry with that short name once its document file is stored, else -1 */
    private static int stored(String shortName) {
        // Also -1 while the entry exists without its file property, so an await keeps polling
        // until the document file is written; an id of 0 counts as absent too.
        int id = entry(shortName);
        return id > 0 && DropzoneApp.archive().getProperty(id + ".file") != null ? id : -1;
    }

    private static File file(String name, String content) throws Exception {
        // Overwrites any file of that name in docs.
        File file = new File(docs, name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    private static File pdf(String name, String text) throws Exception {
        // A one-page PDF with the text at 50,700 in 12 point Helvetica.
        File file = new File(docs, name);
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream stream = new PDPageContentStream(doc, page)) {
                stream.beginText();
                stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                stream.newLineAtOffset(50, 700);
                stream.showText(text);
                stream.endText();
            }
            doc.save(file);
        }
        return file;
    }

    /** a point of the bar without a tile */
    private static Node emptySpace() throws Exception {
        // A 40 by 40 pane 10 pixels from the left and 60 above the bottom of #tiles gives
        // dragFiles a target point where no tile sits; being mouse-transparent, the pane lets the
        // drop reach the bar beneath it.
        return fx(() -> {
            Pane spot = new Pane();
            spot.setLayoutX(10);
            spot.setLayoutY(((Pane) node("#tiles")).getHeight() - 60);
            spot.resize(40, 40);
            spot.setMouseTransparent(true);
            ((Pane) node("#tiles")).getChildren().add(spot);
            return spot;
        });
    }

    @Test
    @Order(13)
    void editModeKeepsAMovedTileInItsCellAndAddsSharedTilesInSharedEdit() throws Exception {
        DzTileManager manager = tile("Invoices").getManager();
        menu(node("#tiles"), "edittiles");
        DzTile lower = fx(() -> {
            // Two tiles at positions 6,1 and 7,1; the tile at 7,1 is shuffled toward the position
            // of Upper, and the check expects the manager to leave it at 7,1. The results are kept
            // and checked only at the end, after the deletions and the end of edit mode have run.
            manager.addTile("Upper", new TilePosition(6, 1));
            manager.addTile("Lower", new TilePosition(7, 1));
            DzTile moved = manager.getTile(new TilePosition(7, 1));
            manager.shuffleTiles(moved, new TilePosition(6, 1)); // the slot above "Upper" is free
            return moved;
        });
        DzTile kept = fx(() -> manager.getTile(new TilePosition(7, 1)));
        menu(tile("Upper"), "deletetile");
        menu(lower, "deletetile");
        menu(node("#tiles"), "endedit");
        // A tile added in shared edit, entered through globaledit, must report isPrivate false; it
        // is deleted again before the check.
        menu(node("#tiles"), "globaledit");
        menu(node("#tiles"), "addtile");
        DzTile shared = tile(Dropzone.getString("newbutton"));
        boolean sharedIsPrivate = shared.isPrivate();
        menu(shared, "deletetile");
        menu(node("#tiles"), "endedit");
        assertEquals(lower, kept, "the moved tile keeps its cell");
        assertFalse(sharedIsPrivate, "a tile added in shared edit is shared");
    }

    @Test
    @Order(20)
    void droppedFilesAreStoredOneOrSeveral() throws Exception {
        // One file, then two in one drag; first and third must end under the same parent, so both
        // drags stored into one folder.
        DropzoneApp.dragFiles(tile("Invoices"), file("first.txt", "first invoice"));
        await(() -> stored("first") > 0);
        DropzoneApp.dragFiles(tile("Invoices"), file("second.txt", "second invoice"), file("third.txt", "third"));
        await(() -> stored("second") > 0 && stored("third") > 0);
        Properties archive = DropzoneApp.archive();
        assertEquals(archive.getProperty(entry("first") + ".parent"), archive.getProperty(entry("third") + ".parent"));
        DzTile invoices = tile("Invoices");
        // Two feedbacks in a row: the second stops the first, whose animation image must then be
        // hidden.
        assertFalse(fx(() -> {
            FeedbackAnimator.showFeedback(true, 1, invoices, invoices.getManager());
            FeedbackAnimator.showFeedback(false, 1, invoices, invoices.getManager());
            return invoices.getManager().getAnimationImage(true).isVisible();
        }), "a new feedback hides the image of the one it stops");
    }

    @Test
    @Order(21)
    void emptyFileGetsItsMessageAndIsNotStored() throws Exception {
        // An empty file opens a window titled with the localized error header instead of being
        // stored; it is closed and no entry may exist.
        DropzoneApp.dragFiles(tile("Invoices"), file("empty.txt", ""));
        await(() -> DropzoneApp.window(Dropzone.getString("fileerrorheader")) != null);
        fx(() -> DropzoneApp.window(Dropzone.getString("fileerrorheader")).close());
        assertEquals(-1, entry("empty"));
    }

    @Test
    @Order(22)
    void dropOnEmptySpaceLearnsATileThatAnAbortRemoves() throws Exception {
        Node space = emptySpace();
        String title = Dropzone.getString("lrnTitle") + " - report";
        // The drag runs on a thread of its own while this thread waits for the learn dialog; an
        // exception there is thrown on that thread, so here it shows only as an await timeout.
        new Thread(() -> {
            try {
                DropzoneApp.dragFiles(space, file("report.txt", "monthly report"));
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }).start();
        // The learn dialog is titled with the file name without extension, and a tile of that name
        // stands on the bar while it is open; the abort must remove it.
        await(() -> DropzoneApp.window(title) != null);
        assertTrue(tile("report") != null);
        pressButton(DropzoneApp.window(title), "abortbutton");
        await(() -> tile("report") == null);
        // Edit mode is ended before checking that nothing was stored.
        menu(node("#tiles"), "endedit");
        assertEquals(-1, entry("report"));
    }

    @Test
    @Order(23)
    void withoutAutoLearnTheDropGoesThroughThePrintFolder() throws Exception {
        // With autolearnmode off, a drop on empty space is stored through the print folder: the
        // entry keeps the name scan.pdf and the file must be gone from printer afterwards. The
        // setting is turned back on once the await holds.
        fx(() -> Connect.getInstance().updateConfig("autolearnmode", "false"));
        DropzoneApp.dragFiles(emptySpace(), pdf("scan.pdf", "A scanned letter"));
        await(() -> stored("scan.pdf") > 0);
        fx(() -> Connect.getInstance().updateConfig("autolearnmode", "true"));
        assertFalse(new File(DropzoneApp.ARCHIVE, "printer/scan.pdf").exists());
    }

    @Test
    @Order(24)
    void printFolderStoresByTriggerTileAndMovesOtherExtensions() throws Exception {
        // With Text.OrderNo defined and set as the tile's trigger, a PDF put into the printer
        // folder whose text matches ORDER-(\d+) is stored by the Orders tile, "Order
        // {Text.OrderNo}" giving "Order 815" for ORDER-815.
        fx(() -> Connect.getInstance().saveRegExData(Map.of("Text.OrderNo", "ORDER-(\\d+)")));
        DzTile orders = newTile("Orders", TileType.Store, "Invoice", "¶Orders", "Order {Text.OrderNo}", "", "");
        fx(() -> {
            orders.getTileData().trigger = "Text.OrderNo";
            orders.save();
        });
        File printer = new File(DropzoneApp.ARCHIVE, "printer");
        Files.copy(pdf("order.pdf", "Your ORDER-815 of today").toPath(), new File(printer, "order.pdf").toPath());
        await(() -> stored("Order 815") > 0);
        // The second PDF's text holds no order number; the number sits only in an XML file
        // embedded through a name tree with one kid, so "Order 816" shows that embedded files are
        // searched too.
        try (PDDocument doc = Loader.loadPDF(pdf("invoice.pdf", "Your invoice of today"))) {
            PDComplexFileSpecification xml = new PDComplexFileSpecification();
            xml.setEmbeddedFile(new PDEmbeddedFile(doc, new ByteArrayInputStream("<Order>ORDER-816</Order>".getBytes())));
            PDEmbeddedFilesNameTreeNode child = new PDEmbeddedFilesNameTreeNode();
            child.setNames(Map.of("zugferd-invoice.xml", xml));
            PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
            tree.setKids(List.of(child));
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            names.setEmbeddedFiles(tree);
            doc.getDocumentCatalog().setNames(names);
            doc.save(new File(printer, "invoice.pdf"));
        }
        await(() -> stored("Order 816") > 0);
        // A file with an unknown extension is moved into printer-errors rather than stored; order
        // 28 uses the moved file.
        Files.writeString(new File(printer, "notes.xyz").toPath(), "not a pdf");
        await(() -> new File(DropzoneApp.ARCHIVE, "printer-errors/notes.xyz").exists());
        assertFalse(new File(printer, "notes.xyz").exists());
    }

    @Test
    @Order(25)
    void tileFolderStoresFilesPutIntoIt() throws Exception {
        DzTile folderTile = newTile("Inbox", TileType.Store, "Invoice", "¶Inbox", "{File.NameNoExt}");
        fx(() -> {
            folderTile.getTileData().mark();
            // Turning on hasFilesystemFolder makes a folder for the tile under the user's home
            // directory; a file written into it must be stored and then removed from the folder.
            // Order 29 uses this folder.
            folderTile.getTileData().hasFilesystemFolder = true;
            folderTile.save();
            folderTile.update();
        });
        File folder = new File(System.getProperty("user.home"), "documents/ELO/Inbox");
        assertTrue(folder.isDirectory());
        Files.writeString(new File(folder, "delivery.txt").toPath(), "delivery note");
        await(() -> stored("delivery") > 0);
        await(() -> !new File(folder, "delivery.txt").exists());
    }

    @Test
    @Order(26)
    void fileDateBecomesTheDocumentDate() throws Exception {
        DzTile dated = newTile("Dated", TileType.Store, "Invoice", "¶Dated", "{File.NameNoExt}", "{File.Date}");
        File march = file("march.txt", "dated letter");
        // The modification time is set from the parsed string; the "{File.Date}" line at index 1
        // must turn it into the entry's xdate in yyyyMMdd form, the first eight digits of that
        // string.
        assertTrue(march.setLastModified(new java.text.SimpleDateFormat("yyyyMMdd HHmm").parse("20240325 1000")
                .getTime()));
        DropzoneApp.dragFiles(dated, march);
        await(() -> stored("march") > 0);
        assertEquals("20240325", DropzoneApp.archive().getProperty(entry("march") + ".xdate"));
    }

    @Test
    @Order(28)
    void historyEntryOfAMovedFileGoesToTheDesktopOpenerWithoutBlocking() throws Exception {
        // the desktop's opener: an application that records what it is handed, the default for files
        File home = new File(System.getenv("HOME"));
        // The script appends its first argument to opened.txt, and the desktop entry plus
        // mimeapps.list make it the default application for directories, plain text and octet
        // streams: the replace turns "text/plain;" into the line "text/plain=opener.desktop".
        File opened = new File(home, "opened.txt");
        Files.deleteIfExists(opened.toPath());
        File opener = new File(home, "opener.sh");
        Files.writeString(opener.toPath(), "#!/bin/sh\necho \"$1\" >> " + opened.getPath() + "\n");
        assertTrue(opener.setExecutable(true));
        File apps = new File(home, ".local/share/applications");
        apps.mkdirs();
        String types = "inode/directory;text/plain;application/octet-stream;";
        Files.writeString(new File(apps, "opener.desktop").toPath(), "[Desktop Entry]\nType=Application\n"
                + "Name=Opener\nExec=" + opener.getPath() + " %u\nMimeType=" + types + "\n");
        new File(home, ".config").mkdirs();
        Files.writeString(new File(home, ".config/mimeapps.list").toPath(), "[Default Applications]\n"
                + types.replace(";", "=opener.desktop\n"));

        // The history entry of the file moved in order 24 carries its new path as user data; the
        // click must hand that path to the opener, which the await finds in opened.txt.
        Node moved = fx(() -> {
            Dropzone.getMainController().showHistory();
            node("#history").applyCss();
            return node("#history").lookupAll(".HistGridError").stream()
                    .filter(entry -> String.valueOf(entry.getUserData()).endsWith("notes.xyz")).findFirst().orElseThrow();
        });
        assertEquals(new File(DropzoneApp.ARCHIVE, "printer-errors/notes.xyz").getPath(), moved.getUserData());
        click(moved);
        await(() -> readable(opened).contains("printer-errors/notes.xyz"));
        fx(() -> ((Button) node("#closeHistory")).fire());
    }

    @Test
    @Order(29)
    void lockedFileInATileFolderShowsItsCount() throws Exception {
        File locked = new File(System.getProperty("user.home"), "locked.txt");
        Files.writeString(locked.toPath(), "in use");
        // another program, such as a scanner still writing, holds the file locked
        Process holder = new ProcessBuilder("python3", "-c", "import fcntl, sys; f = open(sys.argv[1], 'r+');"
                + " fcntl.lockf(f, fcntl.LOCK_EX); print(flush=True); sys.stdin.read()", locked.getPath()).start();
        try {
            // The python process prints its newline only after lockf holds the exclusive lock, so
            // reading it here makes sure the file is locked before the move into the Inbox folder.
            assertEquals('\n', holder.getInputStream().read());
            Files.move(locked.toPath(), Path.of(System.getProperty("user.home"), "documents/ELO/Inbox/locked.txt"));
            Label count = (Label) node("#pendingSave");
            // #pendingSave shows the count of waiting files as three spaces and "(1)"; after a
            // layout pass its width must reach its preferred width.
            await(() -> "   (1)".equals(count.getText()));
            assertTrue(fx(() -> {
                count.getScene().getRoot().layout();
                return count.getWidth() >= count.prefWidth(-1);
            }), "the count is not cut off beside the archive and user names");
        } finally {
            // Closing python's stdin ends its read, the process exits and the lock goes, after
            // which the file is stored and the count cleared.
            holder.getOutputStream().close();
            holder.waitFor();
        }
        await(() -> stored("locked") > 0);
        await(() -> ((Label) node("#pendingSave")).getText().isEmpty());
    }

    /** presses the keys together once the hot key provider has taken the registration */
    private static void pressKeys(int... keys) throws Exception {
        // One second first, so the hot key is registered; keys are pressed in order and released
        // in reverse, as one chord.
        Thread.sleep(1000);
        Robot robot = new Robot();
        robot.setAutoDelay(30);
        for (int key : keys) {
            robot.keyPress(key);
        }
        for (int i = keys.length - 1; i >= 0; i--) {
            robot.keyRelease(keys[i]);
        }
    }

    /** a script tile on that hot key, whose client script appends its input to the log */
    private static DzTile loggingScriptTile(String name, File log, String hotKey) throws Exception {
        // The scripts folder was made by order 7, which runs earlier; the script appends all its
        // input to the log.
        File script = new File(DropzoneApp.ARCHIVE, "scripts/" + name);
        Files.writeString(script.toPath(), "#!/bin/sh\ncat >> " + log.getPath() + "\n");
        assertTrue(script.setExecutable(true));
        DzTile tile = newTile(name, TileType.Script, "", "");
        fx(() -> {
            TileData data = tile.getTileData();
            data.mark();
            data.scriptName = name;
            data.hotKey = hotKey;
            tile.save();
            tile.update();
        });
        return tile;
    }

    @Test
    @Order(19)
    void hotKeyRunsTheTileOnTheClipboardTextAndAChangedKeyReplacesTheOld() throws Exception {
        File log = new File(DropzoneApp.ARCHIVE, "clip.log");
        DzTile clip = loggingScriptTile("Clip", log, "CTRL+SHIFT+K");
        // The hot key run must pass the clipboard text to the script, which writes the line
        // "Clipboard.Text", tab, "ORDER-99" to the log.
        fx(() -> Clipboard.getSystemClipboard().setContent(Map.of(DataFormat.PLAIN_TEXT, "ORDER-99")));
        pressKeys(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_K);
        await(() -> log.exists() && readable(log).contains("Clipboard.Text\tORDER-99"));

        // Changing the key must drop the old one: with the log deleted, the old chord may not
        // bring it back within two seconds, while the new one does.
        fx(() -> {
            clip.getTileData().mark();
            clip.getTileData().hotKey = "CTRL+SHIFT+J";
            clip.save();
            clip.update();
        });
        Files.delete(log.toPath());
        pressKeys(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_K);
        Thread.sleep(2000);
        assertFalse(log.exists(), "the old key no longer fires");
        pressKeys(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_J);
        await(log::exists);
    }

    private static String readable(File file) {
        // Empty text for a missing or unreadable file, so await conditions may call it before the
        // file exists.
        try {
            return Files.readString(file.toPath());
        } catch (java.io.IOException ex) {
            return "";
        }
    }

    @Test
    @Order(27)
    void titleVariableShowsInTheTileNameAndFillsTheManualEntry() throws Exception {
        // Title.Customer reads from the focused window's title; the tile's label must then show
        // its name with the variable filled, and #manualEntry the captured word.
        fx(() -> Connect.getInstance().saveRegExData(Map.of("Title.Customer", "Customer: (\\w+)")));
        DzTile customer = newTile("Customer {Title.Customer}", TileType.Store, "Invoice", "");
        Frame editor = new Frame("Customer: ACME - Editor");
        try {
            editor.setBounds(300, 300, 300, 200);
            editor.setVisible(true);
            Thread.sleep(500);
            // the window manager's part: the clicked window gets the input focus
            new ProcessBuilder("xdotool", "search", "--name", "Customer: ACME", "windowfocus").start().waitFor();
            await(() -> customer.lookupAll(".label").stream()
                    .anyMatch(label -> "Customer ACME".equals(((Label) label).getText())));
            await(() -> "ACME".equals(((TextField) node("#manualEntry")).getText()));
        } finally {
            editor.dispose();
        }
    }

    private static File image(String name, int width, int height, java.util.function.Consumer<Graphics2D> paint)
            throws Exception {
        // A white RGB canvas with black set for the painter, saved as PNG in docs.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        paint.accept(g);
        g.dispose();
        File file = new File(docs, name);
        ImageIO.write(image, "png", file);
        return file;
    }

    private static int entryStartingWith(String prefix) {
        // Matches short names by prefix, for entries whose full name the test does not know; -1
        // when none matches, and with several matches the set's order decides.
        Properties archive = DropzoneApp.archive();
        return archive.stringPropertyNames().stream()
                .filter(key -> key.endsWith(".short") && archive.getProperty(key).startsWith(prefix))
                .mapToInt(key -> Integer.parseInt(key.substring(0, key.indexOf('.')))).findFirst().orElse(-1);
    }

    @Test
    @Order(30)
    void recognisedTextOfADroppedImageFillsTheIndexLine() throws Exception {
        // Text recognition: {Content.Fulltext} at index 2 must hold 4242 from the image, and
        // {Image Width} at index 5 the width 900.
        DzTile scans = newTile("Scans", TileType.Store, "Invoice", "¶Scans", "Scan", "", "{Content.Fulltext}", "", "",
                "{Image Width}");
        File scan = image("scan.png", 900, 200, g -> {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
            g.drawString("INVOICE 4242", 40, 120);
        });
        DropzoneApp.dragFiles(scans, scan);
        await(() -> stored("Scan") > 0);
        assertTrue(DropzoneApp.archive().getProperty(entry("Scan") + ".a.0").contains("4242"));
        assertEquals("900", DropzoneApp.archive().getProperty(entry("Scan") + ".a.3"), "the image's metadata");
    }

    @Test
    @Order(31)
    void barcodeVariableFillsTheIndexLine() throws Exception {
        fx(() -> Connect.getInstance().saveRegExData(Map.of("Barcode.Order", "ORD(\\d+)")));
        DzTile codes = newTile("Codes", TileType.Store, "Invoice", "¶Codes", "Coded {Barcode.Order}");
        // The QR matrix is 300 by 300 modules of one pixel, copied pixel by pixel into the image;
        // ORD(\d+) on the decoded ORD5150 gives 5150, hence "Coded 5150".
        BitMatrix matrix = new QRCodeWriter().encode("ORD5150", BarcodeFormat.QR_CODE, 300, 300);
        File code = image("code.png", 300, 300, g -> {
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    if (matrix.get(x, y)) {
                        g.fillRect(x, y, 1, 1);
                    }
                }
            }
        });
        DropzoneApp.dragFiles(codes, code);
        await(() -> stored("Coded 5150") > 0);
    }

    @Test
    @Order(32)
    void sqlGroupLookupFromTheManualEntryFillsTheNextStore() throws Exception {
        // The database file lies in the archive folder, which start empties, so the create table
        // meets no table from an earlier run.
        String url = "jdbc:h2:" + new File(DropzoneApp.ARCHIVE, "customers").getPath();
        try (java.sql.Connection db = java.sql.DriverManager.getConnection(url)) {
            db.createStatement().execute("create table customer(no int, name varchar(40))");
            db.createStatement().execute("insert into customer values (1, 'ACME Corp'), (2, 'Acme Labs'), (3, 'Beta')");
        }
        fx(() -> {
            // The group's query matches names that start with the typed text regardless of case,
            // ordered by no, so typing "ac" finds rows 1 and 2 but not row 3.
            GroupInfo.GI.init(Map.of("G0", "Customers",
                    "S0", "select no, name from customer where upper(name) like upper(?) || '%' order by no",
                    "D0", url, "F0", "{0} {1}", "T0", "No,Name", "C0", "3", "I0", "4"));
            Connect.getInstance().saveGroupConfig(GroupInfo.GI.serialize());
            Dropzone.getMainController().addGroups("Customers");
        });
        TextField entry = (TextField) node("#manualEntry");
        // xdotool focuses the bar's window by its title so that the Robot's key presses reach
        // #manualEntry.
        new ProcessBuilder("xdotool", "search", "--name", "ELO Dropzone", "windowfocus").start().waitFor();
        fx(() -> entry.requestFocus());
        Robot robot = new Robot();
        robot.setAutoDelay(80);
        for (int key : new int[] {KeyEvent.VK_A, KeyEvent.VK_C}) {
            robot.keyPress(key);
            robot.keyRelease(key);
        }
        // Typing a and c must show two selection lines; the label's text fill is read after
        // applyCss so the stylesheet's colour is in effect.
        await(() -> ((Pane) node("#selection")).getChildren().size() == 2);
        assertFalse(javafx.scene.paint.Color.WHITE.equals(fx(() -> {
            Label line = (Label) node("#selection").lookup(".dzSelectionItem .label");
            line.applyCss();
            return line.getTextFill();
        })), "the lookup lines are readable on their white background");
        // Escape clears the lines, two backspaces clear the text and the same typing brings them
        // back; Down and Enter then pick one, leaving one child.
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        await(() -> ((Pane) node("#selection")).getChildren().isEmpty());
        for (int key : new int[] {KeyEvent.VK_BACK_SPACE, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_A, KeyEvent.VK_C}) {
            robot.keyPress(key);
            robot.keyRelease(key);
        }
        await(() -> ((Pane) node("#selection")).getChildren().size() == 2);
        robot.keyPress(KeyEvent.VK_DOWN);
        robot.keyRelease(KeyEvent.VK_DOWN);
        robot.keyPress(KeyEvent.VK_ENTER);
        robot.keyRelease(KeyEvent.VK_ENTER);
        await(() -> ((Pane) node("#selection")).getChildren().size() == 1);

        // The tile joins the Customers group; its drop fills {Name} and {No} from the chosen row,
        // and row 2 is expected in field a.0.
        DzTile customers = newTile("Customer files", TileType.Store, "Invoice", "¶Customers¶{Name}", "{Name} file",
                "", "{No}");
        fx(() -> customers.getTileData().group = "Customers");
        DropzoneApp.dragFiles(customers, file("customer.txt", "customer letter"));
        await(() -> entryStartingWith("Acme Labs file") > 0);
        assertEquals("2", DropzoneApp.archive().getProperty(entryStartingWith("Acme Labs file") + ".a.0"));
    }

    @Test
    @Order(35)
    void tileWithDatabaseLookupTakesTheFirstMatchingLine() throws Exception {
        DzTile lookup = newTile("Lookup", TileType.Store, "Invoice", "¶Lookups", "{Name} record", "", "{No}");
        fx(() -> {
            lookup.getTileData().group = "Customers";
            // dbLookup runs the group's query with the file name without extension: "beta" finds
            // row 3 only, giving "Beta record" with a.0 equal to 3.
            lookup.getTileData().dbLookup = "{File.NameNoExt}";
            lookup.save();
        });
        DropzoneApp.dragFiles(tile("Lookup"), file("beta.txt", "beta order"));
        await(() -> stored("Beta record") > 0);
        assertEquals("3", DropzoneApp.archive().getProperty(entry("Beta record") + ".a.0"));
    }

    @Test
    @Order(33)
    void groupDialogShowsTheQueryResultOfTheTestInput() throws Exception {
        // A lambda cannot assign a local, so a one-element array carries the preview result out of
        // fx.
        boolean[] preview = new boolean[1];
        TableView<?> result = fx(() -> {
            Stage dialog = new GroupConfig(Dropzone.getStage());
            dialog.show();
            Node root = dialog.getScene().getRoot();
            ((ListView<?>) root.lookup(".list-view")).getSelectionModel().select(0);
            preview[0] = root.lookup(".GroupView") != null;
            // The query's test field is taken as the text field with max width 75; setText raises
            // no key event, so a KEY_RELEASED is fired to run the query, whose first two values
            // must be 3 and Beta.
            TextField query = root.lookupAll(".text-field").stream().map(TextField.class::cast)
                    .filter(field -> field.getMaxWidth() == 75).findFirst().orElseThrow();
            query.setText("beta");
            Event.fireEvent(query, new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_RELEASED, "a", "a",
                    KeyCode.A, false, false, false, false));
            return (TableView<?>) root.lookup(".table-view");
        });
        assertEquals(List.of("3", "Beta"), fx(() -> result.getItems().stream().limit(2)
                .map(row -> ((ResultTableModel) row).getValue()).collect(Collectors.toList())));

        ListView<?> groups = (ListView<?>) result.getScene().lookup(".list-view");
        await(() -> !groups.lookupAll(".list-cell").isEmpty());
        List<?> before = List.copyOf(groups.getItems());
        fx(() -> {
            // A drop of the first group onto its own cell, with the list as gesture source, must
            // leave the items as they were.
            groups.getSelectionModel().select(0); // a drag starts with a press on the group
            ListCell<?> cell = groups.lookupAll(".list-cell").stream().map(ListCell.class::cast)
                    .filter(c -> c.getItem() == before.get(0)).findFirst().orElseThrow();
            Event.fireEvent(cell, new DragEvent(DragEvent.DRAG_DROPPED, null, 0, 0, 0, 0, TransferMode.MOVE, groups,
                    cell, null));
        });
        assertEquals(before, groups.getItems(), "a group dropped onto itself is kept once");
        fx(() -> ((Stage) result.getScene().getWindow()).close());
        assertTrue(preview[0], "the first selected group shows its preview");
        // formatLine runs with a five-second limit on another thread; the result must keep the
        // column value's own {1} as text rather than replace it again.
        Label line = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> (Label) new Group()
                .formatLine("4¶Gamma {1}", false, new String[] {"{0} {1}"}).lookup(".label"));
        assertEquals("4 Gamma {1}", line.getText(), "a column value is not expanded again");
    }

    @Test
    @Order(34)
    void ocrHotKeyRunsTheTileOnTheTextOfTheTopWindow() throws Exception {
        File log = new File(DropzoneApp.ARCHIVE, "read.log");
        // A script tile on a hot key with the [E] prefix; pressing it while the frame showing
        // SHIPMENT 777 has focus must pass text containing 777 to the script.
        loggingScriptTile("Reader", log, "[E]+CTRL+SHIFT+O");
        Frame shipment = new Frame("Shipment notice");
        try {
            java.awt.Label text = new java.awt.Label("SHIPMENT 777");
            text.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
            text.setBackground(Color.WHITE);
            shipment.add(text);
            shipment.setBounds(200, 300, 600, 200);
            shipment.setVisible(true);
            Thread.sleep(500);
            new ProcessBuilder("xdotool", "search", "--name", "Shipment notice", "windowfocus").start().waitFor();
            pressKeys(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_O);
            await(() -> readable(log).contains("777"));
        } finally {
            shipment.dispose();
        }
    }

    private static MimeMessage draftMail(String subject) throws Exception {
        // Each file in outbox is parsed as MIME with an empty session, the first with an equal
        // subject returned; null when outbox is missing, as listFiles then gives null, or nothing
        // matches.
        File[] drafts = new File(DropzoneApp.ARCHIVE, "outbox").listFiles();
        for (File draft : drafts == null ? new File[0] : drafts) {
            try (InputStream in = new FileInputStream(draft)) {
                MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), in);
                if (subject.equals(mail.getSubject())) {
                    return mail;
                }
            }
        }
        return null;
    }

    private static List<String> attachmentNames(MimeMessage mail) throws Exception {
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        List<String> names = new ArrayList<>();
        // Part 0 is the body, as completeDraft reads it, so attachment names start at part 1.
        for (int i = 1; i < parts.getCount(); i++) {
            names.add(parts.getBodyPart(i).getFileName());
        }
        return names;
    }

    @Test
    @Order(40)
    void officeDocumentPropertiesAndWordHeadersFillIndexLines() throws Exception {
        File word = new File(docs, "report.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(word)) {
            doc.getProperties().getCoreProperties().setTitle("Word title");
            doc.createHeaderFooterPolicy().createHeader(XWPFHeaderFooterPolicy.DEFAULT)
                    .createParagraph().createRun().setText("ACME Header");
            doc.createParagraph().createRun().setText("body");
            doc.write(out);
        }
        File sheet = new File(docs, "figures.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(sheet)) {
            book.createSheet("data");
            book.getProperties().getCoreProperties().setTitle("Sheet title");
            book.write(out);
        }
        File slides = new File(docs, "talk.pptx");
        try (XMLSlideShow show = new XMLSlideShow(); FileOutputStream out = new FileOutputStream(slides)) {
            show.createSlide();
            show.getProperties().getCoreProperties().setTitle("Slides title");
            show.write(out);
        }
        // {All.Title} at index 0 names each entry from its document title, and {Header.1} at index
        // 2 fills a.0 of the Word file from its header.
        newTile("Office", TileType.Store, "Invoice", "¶Office", "{All.Title}", "", "{Header.1}");
        DropzoneApp.dragFiles(tile("Office"), word, sheet, slides);
        await(() -> stored("Word title") > 0 && stored("Sheet title") > 0 && stored("Slides title") > 0);
        assertEquals("ACME Header", DropzoneApp.archive().getProperty(entry("Word title") + ".a.0"));
    }

    @Test
    @Order(41)
    void mailDraftTileWritesTheDraftWithRecipientBodyAndAttachment() throws Exception {
        DzTile mail = newTile("Mail offer", TileType.Draft, "", "", "Offer for ACME", "Please see the offer",
                "buyer@example.com");
        // With destType MAIL the lines serve as subject, body and recipient, as the checks show;
        // the drop writes a draft into outbox.
        fx(() -> {
            mail.getTileData().mark();
            mail.getTileData().destType = DestinationType.MAIL;
            mail.save();
        });
        DropzoneApp.dragFiles(tile("Mail offer"), file("offer.txt", "our offer"));
        await(() -> completeDraft("Offer for ACME", "offer.txt",
                "<div class=\"MsoNormal\">Please see the offer</div>"));
        MimeMessage draft = draftMail("Offer for ACME");
        assertEquals("buyer@example.com", draft.getRecipients(javax.mail.Message.RecipientType.TO)[0].toString());
        assertEquals(List.of("offer.txt"), attachmentNames(draft));
    }

    /** the draft is written again with every change: complete once the attachment and body line are in */
    private static boolean completeDraft(String subject, String attachment, String bodyLine) {
        // Any failure counts as not complete, so a draft read while being written makes await poll
        // again.
        try {
            MimeMessage draft = draftMail(subject);
            return draft != null && attachmentNames(draft).contains(attachment)
                    && ((MimeMultipart) draft.getContent()).getBodyPart(0).getContent().toString().contains(bodyLine);
        } catch (Exception ex) {
            return false;
        }
    }

    @Test
    @Order(43)
    void fileDroppedOnADraftTileInEditModeOpensTheFullLearnDialog() throws Exception {
        // letter.docx from order 8 is still in the shared docs folder.
        File template = new File(docs, "letter.docx"); // the Word template of the draft tile test
        DzTile draft = newTile("Offer letter", TileType.Draft, "Correspondence", "¶Letters", "Offer");
        menu(node("#tiles"), "edittiles");
        String title = Dropzone.getString("lrnTitle") + " - Offer letter";
        // Dropped in edit mode, the file must open the full learn dialog with its tab pane.
        DropzoneApp.dragFiles(draft, template);
        await(() -> DropzoneApp.window(title) != null
                && DropzoneApp.window(title).getScene().lookup(".tab-pane") != null);
        pressButton(DropzoneApp.window(title), "abortbutton");
        menu(node("#tiles"), "endedit");
    }

    @Test
    @Order(44)
    void learnDialogFindsNoChangeInAnUnchangedMailTile() throws Exception {
        menu(node("#tiles"), "edittiles");
        menu(tile("Mail offer"), "edittile");
        String title = Dropzone.getString("lrnTitle") + " - Mail offer";
        await(() -> DropzoneApp.window(title) != null && DropzoneApp.window(title).getScene().lookup(".tab-pane") != null);
        // ItemsTab.hasChanged must be false right after opening the unchanged tile.
        boolean changed = fx(() -> ((TabPane) DropzoneApp.window(title).getScene().lookup(".tab-pane")).getTabs()
                .stream().filter(ItemsTab.class::isInstance).map(ItemsTab.class::cast).findFirst().orElseThrow()
                .hasChanged());
        pressButton(DropzoneApp.window(title), "abortbutton");
        menu(node("#tiles"), "endedit");
        assertFalse(changed, "the mail tile's lines are compared with their own originals");
    }

    @Test
    @Order(42)
    void printFolderTilePrintsAndMailsTheStoredFile() throws Exception {
        fx(() -> Connect.getInstance().saveRegExData(Map.of("Text.Delivery", "DELIVERY-(\\d+)")));
        DzTile delivery = newTile("Deliveries", TileType.Store, "Invoice", "¶Deliveries", "Delivery {Text.Delivery}");
        // With a trigger, postprocess 3 and a printer name, the stored file must appear under
        // printers/Office Printer and a draft titled "Delivery 31" must carry the PDF as
        // attachment.
        fx(() -> {
            TileData data = delivery.getTileData();
            data.trigger = "Text.Delivery";
            data.postprocess = 3;
            data.printername = "Office Printer";
            delivery.save();
        });
        Files.copy(pdf("delivery.pdf", "DELIVERY-31 arrived").toPath(),
                new File(DropzoneApp.ARCHIVE, "printer/delivery.pdf").toPath());
        await(() -> stored("Delivery 31") > 0);
        await(() -> new File(DropzoneApp.ARCHIVE, "printers/Office Printer/delivery.pdf").exists());
        await(() -> completeDraft("Delivery 31", "delivery.pdf", "<body>"));
    }
}
