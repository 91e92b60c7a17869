/*
 * Shows a modal editor for named regular expressions whose keys have the form "Type.name", tests
 * the selected one live against sample text and saves the whole set on "Ok". populateList loads
 * exprMap from Connect and mirrors its keys in exprList, which backs the list view. Selecting an
 * entry runs fillDetail, which fills the name, type, regex and sample source fields. Edits set
 * changeTicker, and a 50 ms timer started in showAndWait counts it down and then runs doRegex. The
 * noUpdate flag mutes the list, source and regex listeners while the code itself changes the
 * fields.
 */
package de.velrovo.dropzone.regex;

import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.DzUtils;
import de.velrovo.dropzone.Help;
import de.velrovo.dropzone.IconManager;
import de.velrovo.dropzone.analyzer.Chain;
import de.velrovo.dropzone.finder.WindowTitles;
import de.velrovo.dropzone.ix.Connect;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionModel;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog to configure regular expressions.
 *
 */
public class ConfigDlg extends Stage {

	private static final Logger log = LogManager.getLogger(ConfigDlg.class.getName());

	/**
	 * These are static, so every instance shares them and the size and position carry over to the
	 * next opening; -1 means no position is stored yet, and showAndWait then leaves the default
	 * placement alone.
	 */
	private static double lastWidth = 800.0, lastHeight = 600.0, lastLeft = -1, lastTop = -1;

	Scene scene;
	/**
	 * Maps each key "Type.name" to its pattern text; exprList holds the same keys, and additions
	 * and removals update both.
	 */
	Map<String, String> exprMap;
	ObservableList<String> exprList;
	ComboBox detailType;
	TextField detailName;
	TextArea detailSource;
	TextArea detailResult;
	TextArea detailMessage;
	ListView regexList;
	/**
	 * The sample data the expression is tested against: a dropped or passed file, and the full
	 * text that Chain extracts from it.
	 */
	File sourceFile;
	String sourceFulltext;

	TextField detailRegex;
	/**
	 * Debounce countdown in timer ticks: 10 means doRegex runs after about 500 ms without further
	 * edits, 1 means on the next tick, and -1 or 0 means idle.
	 */
	int changeTicker = -1;
	boolean noUpdate = false;
	private TextField filterVars;
	/**
	 * Set by selectDetailType; makes doRegex match each line of the source on its own instead of
	 * the whole text.
	 */
	private boolean isTitleType;
	private Button windowButton;
	private Button regexButton;
	private TextArea detailUsage;

	/**
	 * React when an entry in the "Available" list is selected.
	 */
	private final ChangeListener<String> selectRegExp = (observable, oldValue, newValue) -> {
        // Programmatic selection changes made while noUpdate is set must not reload the detail
        // fields.
        if (noUpdate)
            return;
        fillDetail(newValue);
        setMessage("");
        checkEnabled();
    };

	/**
	 * Create the dialog for the regular expressions.
	 *
	 * @param owner the owning window
	 */
	public ConfigDlg(final Stage owner, final File sourceFile) {
		super();
		this.sourceFile = sourceFile;
		setTitle(Dropzone.getString("rxTitle"));
		initStyle(StageStyle.UTILITY);
		initModality(Modality.APPLICATION_MODAL);
		initOwner(owner);
		// The controls must exist before populateList, because it calls checkEnabled, and before
		// prepareDropTarget, which attaches handlers to detailSource.
		buildScene();
		populateList(regexList);
		prepareDropTarget();
		setScene(scene);
	}

	/**
	 * Initialize and show this dialog.
	 */
	@Override
	public void showAndWait() {
		try {
			Help.setDialog("regex");
			setWidth(lastWidth);
			setHeight(lastHeight);
			if (lastTop >= 0) {
				setY(lastTop);
			}
			if (lastLeft >= 0) {
				setX(lastLeft);
			}
			// Runs before the window is shown, so the sample text is already in place when the
			// dialog first appears.
			loadSourceFile();
			setResizable(true);
			// The timer runs only while the modal dialog is open; super.showAndWait blocks until
			// the dialog closes, and the timer is then stopped.
			Timeline ticker = startTimer();
			regexList.requestFocus();
			super.showAndWait();
			ticker.stop();
			// Records the final geometry so the next dialog opens at the same size and place.
			lastWidth = getWidth();
			lastHeight = getHeight();
			lastTop = getY();
			lastLeft = getX();
		} finally {
			// Resets the help context even when an exception leaves the dialog.
			Help.setDialog(null);
		}
	}

	/**
	 * Create the scene.
	 */
	private void buildScene() {
		final BorderPane table = new BorderPane();
		final Node footer = buildOkAbort();
		table.setBottom(footer);
		table.setLeft(buildList());
		table.setCenter(buildDetails());
		scene = new Scene(table);
		String styleSheet = Dropzone.class.getResource("main.css").toExternalForm();
		scene.getStylesheets().add(styleSheet);
		// An event filter sees F1 before the focused control can consume it, so help opens from
		// any field.
		scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.F1) {
                Help.show("regex");
            }
        });
	}

	/**
	 * Start the timer loop.
	 *
	 * @return the running timer, stopped when the dialog closes
	 */
	private Timeline startTimer() {
		final Timeline ticker = new Timeline(
				new KeyFrame(Duration.millis(50), event -> {
                    // Example: an edit sets changeTicker to 10; ten 50 ms ticks later it reaches 0
                    // and doRegex runs once. Each further keystroke resets it to 10, so fast
                    // typing runs the match only once the typing pauses.
                    if (changeTicker > 0) {
                        changeTicker--;
                        if (changeTicker == 0) {
                            doRegex();
                        }
                    }
                }));
		ticker.setCycleCount(Timeline.INDEFINITE);
		ticker.play();
		return ticker;
	}

	/**
	 * Create "Ok" and "Abort" buttons.
	 *
	 * @return the button panel
	 */
	private Node buildOkAbort() {
		final AnchorPane root = new AnchorPane();
		final HBox box = new HBox();
		box.setSpacing(5);

		final Button help = new Button("", IconManager.getInstance().getHelpIcon());
		help.setMaxWidth(help.getHeight());
		help.getStyleClass().add("HelpButton");
		help.setOnAction(event -> Help.show("regex"));

		final Button ok = new Button(Dropzone.getString("savebutton"));
		ok.setMinWidth(80);
		ok.setOnAction(event -> closeRegExDialog(true));

		final Button abort = new Button(Dropzone.getString("abortbutton"));
		abort.setMinWidth(80);
		abort.setOnAction(event -> closeRegExDialog(false));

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
	 * Close the regular expression dialog.
	 *
	 * @param withSave whether the data should be saved
	 */
	private void closeRegExDialog(boolean withSave) {
		// A failed save keeps the dialog open and shows an error message; "Abort" closes it
		// without saving.
		if (withSave && !saveRegExData()) {
			setMessageId("rxSaveError", null);
			return;
		}
		hide();
	}

	/**
	 * Save the regular expression definitions.
	 */
	private boolean saveRegExData() {
		try {
			// A DropZoneError is logged and reported as false, which makes closeRegExDialog show
			// rxSaveError.
			return Connect.getInstance().saveRegExData(exprMap);
		} catch (DropZoneError ex) {
			log.warn("Cannot save the expressions", ex);
			return false;
		}
	}

	/**
	 * Create the details panel for the selected regular expression definition.
	 *
	 * @return the detail panel
	 */
	private Node buildDetails() {
		final GridPane grid = new GridPane();
		grid.getStyleClass().add("RegExBody");
		grid.setHgap(5.0);
		grid.setVgap(5.0);
		grid.setPadding(new Insets(5.0));
		final Label nameLabel = new Label(Dropzone.getString("rxName"));
		nameLabel.setMinWidth(80);
		detailType = buildSelection();

		detailName = new TextField();
		detailName.textProperty().addListener((observable, oldValue, newValue) -> checkEnabled());
		// Losing focus on the name field is the point where a new entry is created when no list
		// item is selected.
		detailName.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                checkForChangedItem();
            }
        });

		windowButton = new Button("[OCR]");
		windowButton.setOnAction(event -> {
			// The dialog is disabled while waiting for another window and running OCR on its
			// content, and enabled again even when no window is returned or OCR fails.
			getScene().getRoot().setDisable(true);

			if (WindowTitles.waitForOtherWindow(15) != null) {
				File file = WindowTitles.getTopWindowContent();
				try {
					String content = Connect.getInstance().getOcrFulltext(file, 0);
					// The captured window content is only needed for OCR, so the file is deleted
					// once the text has been read.
					if (file != null) {
						file.delete();
					}
					setSourceText(content);
				} catch (DropZoneError e) {
					log.warn("OCR Error", e);
				}
			}
			getScene().getRoot().setDisable(false);
		});

		final Label sourceLabel = new Label(Dropzone.getString("rxSource"));
		detailSource = new TextArea();
		detailSource.setPrefRowCount(14);
		detailSource.setWrapText(true);
		detailSource.setPrefWidth(1600.0);
		detailSource.setPrefHeight(1600.0);
		// Editing the sample text only restarts the debounce; the test itself runs later on the
		// timer.
		detailSource.textProperty().addListener((observable, oldValue, newValue) -> {
            if (noUpdate) {
                return;
            }
            changeTicker = 10;
        });

		regexButton = new Button("Reg. Ex.");
		regexButton.setOnAction(event -> {
			RegexHelperPopup reh = new RegexHelperPopup();
			reh.createRegex(regexButton, detailRegex);
		});

		detailRegex = new TextField();
		detailRegex.setMinHeight(Region.USE_PREF_SIZE);
		// Regex edits restart the debounce and are also written into exprMap right away through
		// persistRegex.
		detailRegex.textProperty().addListener((observable, oldValue, newValue) -> {
            if (noUpdate) {
                return;
            }
            changeTicker = 10;
            persistRegex();
        });
		final Label resultLabel = new Label(Dropzone.getString("rxResult"));
		detailResult = new TextArea();
		detailResult.setPrefRowCount(3);
		detailResult.setMinHeight(Region.USE_PREF_SIZE);
		detailResult.setEditable(false);

		detailMessage = new TextArea();
		detailMessage.setPrefRowCount(2);
		detailMessage.setMinHeight(Region.USE_PREF_SIZE);
		detailMessage.setEditable(false);

		final Label usageLabel = new Label(Dropzone.getString("rxUsage"));
		detailUsage = new TextArea();
		detailUsage.setPrefRowCount(2);
		detailUsage.setMinHeight(Region.USE_PREF_SIZE);
		detailUsage.setEditable(false);
		detailUsage.setWrapText(true);

		grid.add(nameLabel, 2, 2);
		grid.add(detailType, 3, 2);
		grid.add(detailName, 4, 2);
		grid.add(windowButton, 5, 2);
		GridPane.setHalignment(windowButton, HPos.RIGHT);
		grid.add(sourceLabel, 2, 4);

		// The source area spans three columns and three rows; the regex, result, message and usage
		// fields below use the same three columns.
		grid.add(detailSource, 3, 4, 3, 3);
		grid.add(regexButton, 2, 7);
		grid.add(detailRegex, 3, 7, 3, 1);
		grid.add(resultLabel, 2, 8);

		grid.add(detailResult, 3, 8, 3, 2);
		grid.add(detailMessage, 3, 10, 3, 2);
		grid.add(usageLabel, 2, 11);
		grid.add(detailUsage, 3, 11, 3, 1);
		return grid;
	}

	/**
	 * Get the detail name.
	 *
	 * @return regular expression name without any dots
	 */
	private String getDetailName() {
		final String name = detailName.getText();
		// Dots are not allowed because the dot separates type from name in the key; for example
		// "inv.no" becomes "inv_no", and the field is updated to show it.
		final String cleanName = name.replace('.', '_');
		if (!name.equals(cleanName)) {
			detailName.setText(cleanName);
		}
		return cleanName;
	}

	/**
	 * Create the selection for the regular expression source type.
	 *
	 * @return the selection box
	 */
	private ComboBox buildSelection() {
		final ObservableList<String> options = FXCollections.observableArrayList("Text", "Title", "File", "Clipboard",
				"Barcode");
		ComboBox itemType = new ComboBox(options);
		itemType.minWidth(Region.USE_PREF_SIZE);
		itemType.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Fires for user choices and for selectDetailType alike, so loading an entry also
				// refreshes the source and re-runs the test.
				regexTypeChanged(newValue);
			}
		});
		return itemType;
	}

	/**
	 * Create the list of current regular expressions.
	 *
	 * @return the list
	 */
	private Node buildList() {
		final VBox box = new VBox();
		box.getStyleClass().add("RegExBody");
		box.setSpacing(5.0);
		final Label label = new Label(Dropzone.getString("rxAvailable"));
		filterVars = new TextField();
		filterVars.setPromptText(Dropzone.getString("rxPromptFilter"));
		filterVars.textProperty().addListener((observable, oldValue, newValue) -> refilter(newValue));
		regexList = new ListView();
		regexList.setPrefHeight(1200);

		final HBox actions = new HBox();
		actions.setSpacing(5);
		final Button add = new Button(Dropzone.getString("newbutton"));
		add.setGraphic(IconManager.getInstance().getNewIcon());
		add.setOnAction(event -> {
            setMessage("");
            addRegEx();
        });
		final Button delete = new Button(Dropzone.getString("deletebutton"));
		delete.setGraphic(IconManager.getInstance().getDeleteIcon());
		delete.setOnAction(event -> {
            setMessage("");
            removeRegEx();
        });

		actions.getChildren().addAll(add, delete);
		box.getChildren().addAll(label, filterVars, regexList, actions);
		return box;
	}

	private void refilter(final String filter) {
		// A case-insensitive substring match, so an empty filter shows every entry. The list then
		// shows a filtered view of exprList rather than exprList itself, and the selection is
		// cleared.
		final String lowerFilter = filter.toLowerCase();
		regexList.setItems(exprList.filtered(string -> string.toLowerCase().contains(lowerFilter)));
		regexList.getSelectionModel().clearSelection();
	}

	/**
	 * Set the message with a parameter.
	 *
	 * @param id    the message ID
	 * @param param the parameter
	 */
	private void setMessageId(String id, String param) {
		String msg = Dropzone.getString(id);
		// The parameter, such as an item name, is appended after the localized text, separated by
		// a space.
		if (param != null) {
			msg = msg + " " + param;
		}
		setMessage(msg);
	}

	/**
	 * Display a message in the "info" panel.
	 *
	 * @param message the message
	 */
	private void setMessage(String message) {
		// An empty message hides the message area instead of showing a blank box.
		if (message.length() == 0) {
			detailMessage.setVisible(false);
		} else {
			detailMessage.setText(message);
			detailMessage.setVisible(true);
		}
	}

	/**
	 * Create a new regular expression definition from the current detail data
	 * when no list element is selected. If the name exists, a counter is
	 * appended.
	 */
	private void checkForChangedItem() {
		// Do not populate the list when items are selected.
		final String item = (String) regexList.getSelectionModel().getSelectedItem();
		// Only acts when nothing is selected, meaning the fields describe a new entry rather than
		// an existing one.
		if (item == null) {
			// There is no selected item. Append a new entry.
			final String type = (String) detailType.getSelectionModel().getSelectedItem();
			final String shortName = getDetailName();
			if (shortName.length() == 0) {
				setMessageId("rxInsertName", null);
			} else {
				// Duplicate names get a counter: if "File.inv" exists, the key becomes
				// "File.inv(1)" and the name field "inv(1)"; if that exists too, cnt is now 2 and
				// the next pass gives "File.inv(2)".
				String name = type + "." + shortName;
				int cnt = 1;
				while (exprList.contains(name)) {
					name = type + "." + shortName + "(" + cnt + ")";
					detailName.setText(shortName + "(" + cnt++ + ")");
				}
				final String value = detailRegex.getText();
				// The new key is appended to the end of the list, not sorted in. Selecting it
				// fires selectRegExp, which reloads the detail fields from the new map entry.
				exprList.add(name);
				exprMap.put(name, value);
				selectRegex(name);
				setMessageId("rxNewItem", name);
			}
			checkEnabled();
		}
	}

	private void checkEnabled() {
		// Type and name are locked while an existing entry is selected, so its key cannot change
		// under it; source, regex and both buttons need a non-empty name.
		boolean hasName = detailName.getText().length() > 0;
		boolean hasSelection = regexList.getSelectionModel().getSelectedItem() != null;
		detailType.setDisable(hasSelection);
		detailName.setDisable(hasSelection);
		detailSource.setDisable(!hasName);
		detailRegex.setDisable(!hasName);
		regexButton.setDisable(!hasName);
		windowButton.setDisable(!hasName);
	}

	/**
	 * Select a particular element in the content type list.
	 */
	private void selectDetailType(String selection) {
		selectString(detailType, selection);
		isTitleType = selection.equals("Title");
	}

	/**
	 * Select a particular element in the "available" selection box.
	 *
	 * @param selection the element to be selected
	 */
	private void selectRegex(String selection) {
		selectString(regexList, selection);
	}

	/**
	 * Select a particular element in a given selection box.
	 *
	 * @param destination the selection box
	 * @param selection   the element to be selected
	 */
	@SuppressWarnings("unchecked")
	private void selectString(final Control destination, final String selection) {
		final ObservableList<String> options;
		final Object selectionModel;
		// Only ComboBox and ListView are handled; the first item equal to the selection is chosen,
		// and no match leaves the current selection unchanged.
		if (destination instanceof ComboBox) {
			options = ((ComboBox) destination).getItems();
			selectionModel = ((ComboBox) destination).getSelectionModel();
		} else if (destination instanceof ListView) {
			options = ((ListView) destination).getItems();
			selectionModel = ((ListView) destination).getSelectionModel();
		} else {
			return;
		}
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).equals(selection)) {
				((SelectionModel) selectionModel).clearAndSelect(i);
				break;
			}
		}
	}

	/**
	 * Create a new regular expression.
	 */
	private void addRegEx() {
		// With noUpdate set, clearing the selection and the fields does not reload details or
		// restart the test. selectDetailType still triggers regexTypeChanged, which refills the
		// source.
		noUpdate = true;
		filterVars.setText("");
		regexList.getSelectionModel().clearSelection();
		selectDetailType("File");
		detailName.setText("");
		detailRegex.setText("");
		detailName.requestFocus();
		// A second focus request is queued to run after the current event handling has finished.
		Platform.runLater(detailName::requestFocus);
		noUpdate = false;
		checkEnabled();
	}

	/**
	 * Delete the currently selected regular expressions.
	 */
	private void removeRegEx() {
		// If nothing is selected, itemToDelete is null, neither collection changes, and the
		// message shows without a name.
		noUpdate = true;
		// Delete the selected item.
		final String itemToDelete = (String) regexList.getSelectionModel().getSelectedItem();
		detailType.getSelectionModel().clearSelection();
		detailName.setText("");
		detailRegex.setText("");
		regexList.getSelectionModel().clearSelection();
		exprMap.remove(itemToDelete);
		exprList.remove(itemToDelete);
		noUpdate = false;
		// noUpdate is already false here, so selecting the first remaining entry fills the detail
		// fields through the listener.
		regexList.getSelectionModel().selectFirst();
		setMessageId("rxDeletedItem", itemToDelete);
		checkEnabled();
	}

	/**
	 * React to a change of the type of regular expression variable.
	 *
	 * @param toValue the new value
	 */
	private void regexTypeChanged(String toValue) {
		if (toValue != null) {
			// The OCR button is enabled only for the Clipboard type; a cleared type empties the
			// source. Both paths schedule a new test run.
			windowButton.setDisable(!toValue.equals("Clipboard"));
			fillSource();
		} else {
			windowButton.setDisable(true);
			clearSource();
		}
		changeTicker = 10;
	}

	/**
	 * Fill the list with the regular expressions.
	 *
	 * @param list the list to be populated with the regular expressions.
	 */
	private void populateList(final ListView list) {
		try {
			exprMap = Connect.getInstance().getRegExConfig();
			// The list is a sorted copy of the map keys, so it stays in sync only through the
			// explicit add and remove calls elsewhere in this class.
			exprList = FXCollections.observableArrayList(exprMap.keySet());
			exprList.sort(String.CASE_INSENSITIVE_ORDER);
			list.setItems(exprList);
			// The listener is attached before selectFirst, so the first entry's details load right
			// away.
			list.getSelectionModel().selectedItemProperty().addListener(selectRegExp);
			if (!exprList.isEmpty()) {
				list.getSelectionModel().selectFirst();
			}
			checkEnabled();
		} catch (DropZoneError e) {
			// On a load error the dialog still opens, with empty collections and the error text
			// shown.
			exprMap = new HashMap<>();
			exprList = FXCollections.observableArrayList();
			list.setItems(exprList);
			setMessage(e.getMessage());
		}
	}

	/**
	 * Persist the regular expression after editing.
	 *
	 * @see #fillDetail(java.lang.String)
	 */
	private void persistRegex() {
		final String newValue = detailRegex.getText();
		final String regName = getDetailName();
		final String regType = (String) detailType.getSelectionModel().getSelectedItem();
		final String fullName = regType + "." + regName;
		// replace only updates a key that is already present. For example, type "File" and name
		// "inv" update "File.inv", while an unsaved new entry is stored only by
		// checkForChangedItem.
		exprMap.replace(fullName, newValue);
	}

	/**
	 * Load the details for the selected item from the list.
	 *
	 * @param regexName the regular expression element from the list
	 */
	private void fillDetail(String regexName) {
		if (regexName == null) {
			detailName.setText("");
			detailRegex.setText("");
		} else {
			final String regex = exprMap.get(regexName);
			// Only keys that split into exactly two parts are loaded; other keys leave the fields
			// unchanged.
			final String[] parts = regexName.split("\\.");
			if (parts.length == 2) {
				detailName.setText(parts[1]);
				selectDetailType(parts[0]);
				detailRegex.setText(regex);
				fillSource();
				fillUsage(regexName);
			}
		}
	}

	private void setSourceText(String text) {
		// Null or empty text shows the localized drop hint instead of an empty area.
		if (text == null || text.length() == 0) {
			detailSource.setText(Dropzone.getString("rxdnd"));
		} else {
			// Line endings are unified to CRLF; for example "a\nb\rc" becomes "a\r\nb\r\nc". As a
			// result, Title lines split in doRegex keep a trailing "\r".
			text = text.replaceAll("(\\r\\n|\\r|\\n)", "\r\n");
			detailSource.setText(text);
		}
	}

	private void clearSource() {
		setSourceText("");
	}

	private void fillUsage(String name) {
		detailUsage.setText(DzUtils.listTiles(name));
	}
	
	/**
	 * Load the source for the selected regular expression.
	 */
	private void fillSource() {
		String text = "";
		// The sample text depends on the type: window titles one per line, the file path, the
		// analyzed full text, the clipboard string, or detected barcodes.
		final String typeName = (String) detailType.getSelectionModel().getSelectedItem();
		if (typeName == null) {
			setSourceText("");
			return;
		}
		switch (typeName) {
		case "Title":
			final List<String> titles = WindowTitles.getAllWindowNames();
			final StringBuilder buf = new StringBuilder();
			for (String title : titles) {
				buf.append(title);
				buf.append("\n");
			}
			text = buf.toString();
			break;
		case "File":
			if (sourceFile != null) {
				text = sourceFile.getPath();
			}
			break;
		case "Text":
			// sourceFulltext stays null until a file is analyzed or text is dropped, and
			// setSourceText then shows the drop hint.
			text = sourceFulltext;
			break;
		case "Clipboard":
			final Clipboard cp = Clipboard.getSystemClipboard();
			text = cp.getString();
			break;
		case "Barcode":
			if (sourceFile != null) {
				try {
					text = Connect.getInstance().getBarcodes(sourceFile);
				} catch (DropZoneError ex) {
					// A barcode lookup error leaves the sample empty instead of showing a message.
					text = "";
				}
			}
			break;
		default:
			// Unknown types fall through with empty text, which shows the drop hint.
			log.debug("Invalid regex var type: " + typeName);
			break;
		}
		setSourceText(text);
	}

	/**
	 * Apply the current regular expression to the source data and display the
	 * results.
	 */
	private void doRegex() {
		final StringBuilder buf = new StringBuilder();
		String regexStyle;
		try {
			final String regex = detailRegex.getText();
			// An empty regex is not compiled and gets its own style, with no results.
			if (regex.length() == 0) {
				regexStyle = "RegExEmpty";
			} else {
				final Pattern pattern = Pattern.compile(regex);
				final String source = detailSource.getText();
				final String[] lines;
				if (isTitleType) {
					lines = source.split("(\\n)");
				} else {
					lines = new String[1];
					lines[0] = source;
				}
				int count = 0;
				for (String line : lines) {
					Matcher matcher = pattern.matcher(line);
					// Finds are collected until the first failed find; a pattern without any
					// capturing group yields nothing. The named group DZRESULT is used when the
					// pattern has it, otherwise group 1.
					while (matcher.find() && matcher.groupCount() > 0) {
						String value;
						try {
							value = matcher.group("DZRESULT").trim();
						} catch (IllegalArgumentException ex) {
							value = matcher.group(1).trim();
						}
						// Empty values are skipped, so an all-blank capture does not count as a
						// hit.
						if (!value.isEmpty()) {
							count++;
							buf.append(value);
							buf.append("   [[");
							buf.append(matcher.group());
							buf.append("]]\n");
						}
					}
				}
				// Only exactly one hit counts as found. For example, "Nr\.(\d+)" on "Nr.12 Nr.34"
				// gives two hits and the error style, just like zero hits.
				regexStyle = count == 1 ? "RegExFound" : "RegExError";
			}
		} catch (Exception ex) {
			regexStyle = "RegExError";
		}
		detailResult.setText(buf.toString());
		// All three style classes are removed first, so exactly one result style is applied at a
		// time.
		detailResult.getStyleClass().remove("RegExFound");
		detailResult.getStyleClass().remove("RegExError");
		detailResult.getStyleClass().remove("RegExEmpty");
		detailResult.getStyleClass().add(regexStyle);
	}

	/**
	 * Analyze the source file.
	 */
	private void loadSourceFile() {
		if (sourceFile != null) {
			Map<String, String> items = Chain.getInstance().analyze(sourceFile, null, null);
			// Only the "Content.Fulltext" entry of the analysis is used; if it is missing, the
			// empty string is stored, so fillSource shows the drop hint.
			sourceFulltext = items.get("Content.Fulltext");
			if (sourceFulltext == null) {
				sourceFulltext = "";
			}
			fillSource();
		}
	}

	/**
	 * Prepare the content panel to act as a drop target.
	 */
	private void prepareDropTarget() {
		detailSource.setOnDragDropped(event -> {
            final Dragboard db = event.getDragboard();
            if (DzUtils.hasFiles(db)) {
                // Only the first dropped file is used. It is analyzed at once, and a ticker value
                // of 1 runs the test on the next tick.
                sourceFile = db.getFiles().get(0);
                event.setDropCompleted(true);
                event.consume();
                loadSourceFile();
                changeTicker = 1;
            } else if (db.hasString()) {
                // Dropped plain text replaces the file as the sample, so the Text type now shows
                // this string.
                sourceFile = null;
                sourceFulltext = db.getString();
                setSourceText(sourceFulltext);
                changeTicker = 1;
            } else {
                event.consume();
            }
        });
		detailSource.setOnDragOver(event -> {
            final Dragboard db = event.getDragboard();
            // Copy is offered only for files or text, so other drags are refused before a drop can
            // happen.
            if (DzUtils.hasFiles(db) || db.hasString()) {
                event.acceptTransferModes(TransferMode.COPY);
            } else {
                event.consume();
            }
        });
	}
}
