/*
 * Builds a dialog tab for editing a tile's activation settings: a folder flag, a trigger variable,
 * print and mail post-processing, a printer name and a hotkey. startup copies the tile's TileData
 * into snapshot fields and into the controls, hasChanged compares the controls against that
 * snapshot, and update writes the controls back into the TileData. typeChanged enables only the
 * control groups that fit the tile type. A side list shows index values from the tile or from a
 * chosen file, can be filtered, and copies a picked entry into the trigger field. All controls are
 * created in the constructor, so every other method relies on it having run first.
 */
package de.velrovo.dropzone.learn;

import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.DzTile;
import de.velrovo.dropzone.DzUtils;
import de.velrovo.dropzone.TileData;
import de.velrovo.dropzone.TileType;

import java.io.File;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ActivateTab extends Tab implements ITabUpdater
{
	private static final Logger log = LogManager.getLogger(ActivateTab.class);

	/**
	 * Owning dialog; supplies actName for the folder checkbox label and handles a newly chosen
	 * index file.
	 */
	private final LearnDlg parent;

	private TextField hotkeyField;
	private ChoiceBox hotkeyActions;
	private TileType tileType;
	/**
	 * Snapshot values taken in startup; hasChanged compares the controls against them, and update
	 * leaves them unchanged.
	 */
	private boolean hasFolder, toPrinter, toMail;
	private String trigger, printerName;
	private final CheckBox checkOfficeDir;
	private final TextField pdfVar;
	private final CheckBox checkPrint;
	private final TextField printerNameField;
	private final CheckBox checkMail;
	private String hotkey;

	private final Pane varPane;
	private TextField filterVars;
	private ListView<String> varList;
	/**
	 * Full unfiltered index value list; refilter derives filtered views from it, so it must keep
	 * every entry.
	 */
	private ObservableList<String> items;
	private final HBox hotkeyBox;
	private Button loadButton;

	public ActivateTab(final LearnDlg learnDlg)
	{
		super();

		parent = learnDlg;
		setText(Dropzone.getString("lrnActivateTab"));

		HBox hbox = new HBox();
		GridPane grid = new GridPane();
		Label label = new Label(Dropzone.getString("lrnActivateDescription"));
		label.getStyleClass().add("LrnDescription");
		grid.add(label, 0, 0, 3, 1);

		label = new Label(Dropzone.getString("lrnActivateSubDescription"));
		label.getStyleClass().add("LrnSubDescription");
		label.setWrapText(true);
		label.setPrefWidth(500);
		grid.add(label, 0, 1, 3, 1);

		grid.add(createSubTitle("lrnActivateCheckDirs"), 0, 2, 3, 1);
		checkOfficeDir = new CheckBox(Dropzone.getString("lrnActivateOfficeDir"));
		grid.add(checkOfficeDir, 1, 3, 2, 1);

		grid.add(createSubTitle("lrnActivatePrinterDir"), 0, 5, 3, 1);
		label = new Label(Dropzone.getString("lrnActivatePdfVar"));
		grid.add(label, 1, 6, 3, 1);
		pdfVar = new TextField();
		pdfVar.setPromptText(Dropzone.getString("lrnActivatePromptSelect"));
		grid.add(pdfVar, 2, 6, 1, 1);

		checkPrint = new CheckBox(Dropzone.getString("lrnActivateToPrinter"));
		// Safe here because checkOfficeDir already exists; the label is refreshed again whenever
		// the tab is selected, since parent.actName can change meanwhile.
		updateOfficeDirView();
		grid.add(checkPrint, 1, 7, 1, 1);
		printerNameField = new TextField();
		printerNameField.setPrefWidth(50);
		printerNameField.setContextMenu(createPrinterList());
		printerNameField.setPromptText(Dropzone.getString("lrnActivatePromptPrinter"));
		grid.add(printerNameField, 2, 7, 1, 1);

		checkMail = new CheckBox(Dropzone.getString("lrnActivateToMail"));
		grid.add(checkMail, 1, 8, 2, 1);

		grid.add(createSubTitle("lrnActivateHotkeys"), 0, 10, 3, 1);
		hotkeyBox = buildHotkey();
		grid.add(hotkeyBox, 1, 11, 2, 1);

		grid.setHgap(10);
		grid.setVgap(10);

		varPane = createVarPane();

		hbox.getStyleClass().add("LrnTab");
		hbox.getChildren().addAll(grid, varPane);
		hbox.setSpacing(10);

		setContent(hbox);
		setClosable(false);

		// Fires on both selection and deselection; either way the folder checkbox label is rebuilt
		// from the current actName.
		setOnSelectionChanged((Event ev) -> { updateOfficeDirView(); });
	}

	private void updateOfficeDirView()
	{
		checkOfficeDir.setText(Dropzone.getString("lrnActivateOfficeDir") + parent.actName);
	}

	private Pane createVarPane()
	{
		VBox vbox = new VBox();
		vbox.setSpacing(10);

		Label label = new Label(Dropzone.getString("lrnActivateHeader"));

		filterVars = new TextField();
		filterVars.setPromptText(Dropzone.getString("lrnActivatePromptVars"));
		// Every edit of the filter text re-derives the visible list from items.
		filterVars.textProperty().addListener((observable, oldValue, newValue) -> { refilter(newValue); } );

		loadButton = new Button(Dropzone.getString("loadbutton"));
		loadButton.setPrefWidth(80);
		loadButton.setOnAction( (ActionEvent ev) -> { reloadFile(); } );

		HBox box = new HBox();
		box.getChildren().addAll(filterVars, loadButton);
		box.setSpacing(5);
		HBox.setHgrow(filterVars, Priority.ALWAYS);

		varList = new ListView<>();
		varList.setPrefHeight(1000);
		varList.setPrefWidth(400);
		// A selection change copies the picked value into pdfVar; a cleared selection arrives as
		// null and is ignored in select.
		varList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> { select(newValue); });

		vbox.getChildren().addAll(label, box, varList);
		return vbox;
	}

	private void reloadFile()
	{
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Dropzone.getString("lrnFileOpen"));
		// showOpenDialog returns null when the user cancels, so the dialog is only told about a
		// file that was actually picked.
		File selection = fileChooser.showOpenDialog(Dropzone.getStage());
		if (selection != null)
		{
			parent.changeFile(selection);
		}
	}

	private Pane createSubTitle(String name)
	{
		StackPane pane = new StackPane();

		// Fixed 450 by 20 grey band drawn behind the left-aligned title label.
		Rectangle rect = new Rectangle(450, 20);
		rect.setFill(Color.gray(0.9));
		Label label = new Label(Dropzone.getString(name));
		label.getStyleClass().add("SubTitle");
		label.setAlignment(Pos.CENTER_LEFT);

		pane.getChildren().addAll(rect, label);
		StackPane.setAlignment(rect, Pos.CENTER_LEFT);
		StackPane.setAlignment(label, Pos.CENTER_LEFT);

		return pane;
	}

	@Override
	public void startup(DzTile tile)
	{
		TileData data = tile.getTileData();

		tileType = data.tileType;
		hasFolder = data.hasFilesystemFolder;
		trigger = data.trigger;
		// postprocess: Bit 1 = Drucken, Bit 2 = Mail
		toPrinter = ((data.postprocess & 1) != 0);
		printerName = data.printername;
		toMail = ((data.postprocess & 2) != 0);
		// Stored unchanged; setHotkeyText calls startsWith on it, so it must not be null.
		hotkey = data.hotKey;

		checkOfficeDir.setSelected(hasFolder);
		pdfVar.setText(trigger);
		checkPrint.setSelected(toPrinter);
		printerNameField.setText(printerName);
		checkMail.setSelected(toMail);
		setHotkeyText(hotkey);

		// Runs last so the list is ready once the controls hold the tile's values.
		fillupVarList(data);
	}

	private void fillupVarList(TileData data)
	{
		// With no index data, items keeps any earlier list, so the last loaded values stay
		// visible.
		if ((data != null) && (data.indexData != null))
		{
			items = DzUtils.getIndexDataValues(data);
		}
		if (items != null)
		{
			varList.setItems(items);
		}
	}

	private void refilter(String filter)
	{
		if (items == null)
		{
			return;
		}
		// Case-insensitive substring match: the filter "name" keeps "Customer Name ( 3 )". An
		// empty filter keeps every entry, because every string contains "".
		String lowerFilter = filter.toLowerCase();
		varList.setItems(items.filtered( (String string) -> string.toLowerCase().contains(lowerFilter) ));
		// Clearing the selection means a stale pick cannot stay highlighted after the visible
		// entries change; select ignores the resulting null.
		varList.getSelectionModel().clearSelection();
	}

	private void select(String value)
	{
		if (value != null)
		{
			int pos = value.indexOf(" ( ");
			// pos > 0 requires text before the marker, so "Invoice ( 42 )" becomes "Invoice",
			// while a value that starts with " ( " is kept whole.
			if (pos > 0)
			{
				value = value.substring(0, pos);
			}
			pdfVar.setText(value);
		}
	}

	@Override
	public boolean hasChanged()
	{
		// Comparison is exact and case-sensitive, so retyping the same text counts as unchanged,
		// while a hotkey whose prefix or key differs counts as changed.
		return !((hasFolder == checkOfficeDir.isSelected()) &&
			      pdfVar.getText().equals(trigger) &&
				  (toPrinter == checkPrint.isSelected()) &&
				  printerNameField.getText().equals(printerName) &&
				  (toMail == checkMail.isSelected()) &&
				  getHotkeyText().equals(hotkey));
	}

	@Override
	public void update(DzTile tile)
	{
		TileData data = tile.getTileData();

		data.hasFilesystemFolder = checkOfficeDir.isSelected();
		data.trigger = pdfVar.getText();
		// Rebuilds the bit mask from the checkboxes alone; with both print and mail checked, post
		// becomes 1 | 2 = 3.
		int post = 0;
		if (checkPrint.isSelected()) post |= 1;
		if (checkMail.isSelected()) post |= 2;
		data.postprocess = post;
		data.printername = printerNameField.getText();
		data.hotKey = getHotkeyText();
	}

	private String getHotkeyText()
	{
		String prefix = "";
		// Index 0 and -1 (nothing selected) both fall to default and add no prefix. For example,
		// index 2 with field text "CTRL+F5" returns "[D]+CTRL+F5".
		int select = hotkeyActions.getSelectionModel().getSelectedIndex();
		switch (select)
		{
			case ( 1) :  prefix = "[C]+"; break;
			case ( 2) :  prefix = "[D]+"; break;
			case ( 3) :  prefix = "[E]+"; break;
			case ( 4) :  prefix = "[F]+"; break;
			default:
				log.debug("Invalid hotkey definition (selection): " + select);
				break;
		}
		return prefix + hotkeyField.getText();
	}

	private void setHotkeyText(String hotkey)
	{
		SelectionModel select = hotkeyActions.getSelectionModel();
		if (hotkey.startsWith("[C]+"))
		{
			select.select(1);
			hotkey = hotkey.substring(4);
		}
		else if (hotkey.startsWith("[D]+"))
		{
			select.select(2);
			hotkey = hotkey.substring(4);
		}
		else if (hotkey.startsWith("[E]+"))
		{
			select.select(3);
			hotkey = hotkey.substring(4);
		}
		else if (hotkey.startsWith("[F]+"))
		{
			select.select(4);
			hotkey = hotkey.substring(4);
		}
		else
		{
			select.select(0);
		}
		hotkeyField.setText(hotkey);
	}

	private HBox buildHotkey()
	{
		hotkeyField = new TextField();
		hotkeyField.setOnKeyReleased(new EventHandler<KeyEvent>()
		{
			@Override public void handle(KeyEvent event)
			{
				// Rebuilt on every key release with modifiers in a fixed order: releasing F5 while
				// Ctrl and Shift are held gives "CTRL+SHIFT+F5".
				String text = "";
				if (event.isAltDown())
				{
					text += "ALT+";
				}
				if (event.isControlDown())
				{
					text += "CTRL+";
				}
				if (event.isShiftDown())
				{
					text += "SHIFT+";
				}

				String key = event.getCode().getName();
				log.info("Key: "+key + ", toString: " + event.getCode().toString());
				// Releasing a modifier key alone leaves the field untouched, so the last full
				// combination stays shown.
				if (!key.equalsIgnoreCase("Alt") &&
					!key.equalsIgnoreCase("Shift") &&
					!key.equalsIgnoreCase("Ctrl"))
				{
					text += key;
					// Delete or Backspace clears the hotkey instead of recording it.
					if (key.equalsIgnoreCase("Delete") ||
						key.equalsIgnoreCase("Backspace"))
					{
						text = "";
					}
					if (text.equalsIgnoreCase("CTRL+C"))		// Ctrl+C darf hier nicht belegt werden.
					{
						text = "";
					}
					hotkeyField.setText(text);
				}
				// Consumed so the release does not propagate further once the field text has been
				// set.
				event.consume();
			}
		});

		hotkeyActions = new ChoiceBox();
		// Item order must match the indexes 1 to 4 that getHotkeyText and setHotkeyText map to
		// prefixes; index 0 means no prefix.
		hotkeyActions.getItems().addAll(
				Dropzone.getString("noaction"),
				Dropzone.getString("copyc"),
				Dropzone.getString("doubleclick"),
				Dropzone.getString("ocrcontent"),
				Dropzone.getString("onlyactivate"));

		HBox hbox = new HBox();
		hbox.getChildren().addAll(hotkeyActions, hotkeyField);
		HBox.setMargin(hotkeyActions, new Insets(0,2,0,0));
		HBox.setMargin(hotkeyField, new Insets(0,8,0,0));

		return hbox;
	}

	private ContextMenu createPrinterList()
	{
		ContextMenu cm = new ContextMenu();

		// Null flavor and attributes ask for every print service the platform reports; with none,
		// the context menu stays empty.
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		for(PrintService service : services)
		{
			String item = service.getName();
			MenuItem cmItem = new MenuItem(item);
			// The printer name is stored as user data so the shared handler can read it from the
			// event source.
			cmItem.setUserData(item);
			cmItem.setOnAction((ActionEvent ev) -> { printerNameField.setText((String) ((MenuItem) ev.getSource()).getUserData()); });
			cm.getItems().add(cmItem);
		}

		return cm;
	}
	@Override
	public void typeChanged(TileType newTileType)
	{
		tileType = newTileType;
		// Store tiles enable the folder, trigger, printer and mail controls and show the variable
		// list; Script, Search and Draft tiles enable only the hotkey controls. Any other type
		// disables both groups.
		boolean isStore = tileType.equals(TileType.Store);
		boolean isScriptOrSearchOrDraft = tileType.equals(TileType.Script) ||
										  tileType.equals(TileType.Search) ||
										  tileType.equals(TileType.Draft);

		hotkeyField.setDisable(!isScriptOrSearchOrDraft);
		hotkeyActions.setDisable(!isScriptOrSearchOrDraft);
		checkOfficeDir.setDisable(!isStore);
		pdfVar.setDisable(!isStore);
		printerNameField.setDisable(!isStore);
		checkPrint.setDisable(!isStore);
		checkMail.setDisable(!isStore);

		varPane.setVisible(isStore);
	}

	@Override
	public void maskChanged(String newMask, String newGuid)
	{
	}

	@Override
	public void fileChanged(Map<String, String> newIndexData)
	{
		// Replaces the base list for a newly chosen file; the new list is shown unfiltered even if
		// filter text remains, until that text changes.
		items = DzUtils.getIndexDataValues(newIndexData);
		if (items != null)
		{
			varList.setItems(items);
		}
	}

	@Override
	public void destinationChanged(int newType)
	{
	}
}
