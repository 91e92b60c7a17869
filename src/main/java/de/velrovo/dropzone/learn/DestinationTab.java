/*
 * Builds a non-closable tab that edits where and how a tile stores its data: destination path,
 * dialog, delete and auto-checkin flags, date restriction, DB lookup text, script name and
 * attachment pattern. A FilteredVarPane sits beside the form, and its items can be dragged into
 * the destination and lookup fields. startup copies the tile's TileData into the controls and
 * keeps each loaded value in an o-prefixed field. hasChanged compares the controls against those
 * fields, and update writes the controls back into the tile's data. The typeChanged, maskChanged,
 * fileChanged and destinationChanged callbacks come from the parent dialog and enable or disable
 * controls or refill the variable list. typeChanged and maskChanged read the tile, so startup must
 * run before them.
 */
package de.velrovo.dropzone.learn;

import de.velrovo.dropzone.DateRestriction;
import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.DzTile;
import de.velrovo.dropzone.DzUtils;
import de.velrovo.dropzone.TileData;
import de.velrovo.dropzone.TileType;
import de.velrovo.dropzone.helper.DropZoneHelper;
import de.velrovo.dropzone.ix.Connect;

import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

public class DestinationTab extends Tab implements ITabUpdater {
	
	/**
	 * Preferred width shared by the lookup, script and attachment fields.
	 */
	private static final double LARGE_FIELD_SIZE = 300.0;
	
	private final LearnDlg parent;
	private final FilteredVarPane varPane;
	private TextField destinationField;
	/**
	 * Values loaded in startup and kept unchanged; hasChanged compares the controls against them.
	 */
	private String oDestination;
	private CheckBox checkNoDialog;
	private CheckBox checkDeleteAfterStore;
	private boolean oNoDialog;
	private boolean oDeleteAfterStore;
	private boolean oWithAutoCheckin;
	private DzTile tile;
	private TextField scriptField;
	private String oScriptName;
	private Button addPilcrow;
	private String actMaskName;
	/**
	 * Stays -1 until the destination field's caret moves while it has focus, so addPilcrow can
	 * insert at the last spot the user edited.
	 */
	private int lastDestinationCaretPosition = -1;
	private CheckBox autoCheckin;
	private ChoiceBox cbAblDateRestriction;
	private DateRestriction oAblDateRestriction;
	private Label destinationLabel;
	private TextField dbLookupField;
	private String oDbLookup;
	private Button addSelect;
	private TextField attachField;
	private String oAttachName;
	
	public DestinationTab(LearnDlg parent) {
		this.parent = parent;
		setText(Dropzone.getString("lrnDestTab")); //$NON-NLS-1$
		HBox hbox = new HBox();
		GridPane grid = new GridPane();
		grid.setVgap(5.0);
		grid.setHgap(5.0);
		Label label = new Label(Dropzone.getString("lrnDestDescription")); //$NON-NLS-1$
		label.getStyleClass().add("LrnDescription"); //$NON-NLS-1$
		grid.add(label, 0, 0, 3, 1);
		Label label2 = new Label(Dropzone.getString("lrnDestSubDescription")); //$NON-NLS-1$
		label2.getStyleClass().add("LrnSubDescription"); //$NON-NLS-1$
		label2.setWrapText(true);
		label2.setPrefWidth(400.0);
		grid.add(label2, 0, 1, 3, 1);
		// Grid rows 0 and 1 hold the descriptions, 5 to 7 the path section, 9 to 14 the store
		// section and 16 to 18 the action section; rows 2 to 4, 8 and 15 stay empty as spacing.
		addPathElements(grid, 5);
		addStoreElements(grid, 9);
		addActionElements(grid, 16);
		// Field initializers run before the constructor body, so onDragDetected, onDragOver and
		// onDragDropped are already set when they are handed out here and in the add methods.
		varPane = new FilteredVarPane(parent, "lrnItemsSelection", onDragDetected); //$NON-NLS-1$
		hbox.getChildren().addAll(grid, varPane);
		hbox.setSpacing(10.0);
		hbox.getStyleClass().add("LrnCtrl"); //$NON-NLS-1$
		setContent(hbox);
		setClosable(false);
	}
	
	private void addPathElements(GridPane grid, int startRow) {
		destinationLabel = new Label(Dropzone.getString("lrnDestinationLabel")); //$NON-NLS-1$
		grid.add(destinationLabel, 0, startRow, 3, 1);
		destinationField = new TextField();
		destinationField.setOnDragOver(onDragOver);
		destinationField.setOnDragDropped(onDragDropped);
		destinationField.setPrefWidth(800.0);
		// Records caret moves only while the field is focused, so programmatic changes made while
		// another control has focus are ignored.
		destinationField.caretPositionProperty().addListener((observable, oldValue, newValue) // 
			-> { //
			if (destinationField.isFocused()) {
				lastDestinationCaretPosition = newValue.intValue();
			}
		});
		grid.add(destinationField, 0, startRow + 1, 3, 1);
		addPilcrow = new Button(Dropzone.getString("lrnDestinationDelimiter")); //$NON-NLS-1$
		addPilcrow.setOnAction(event -> addPilcrow());
		grid.add(addPilcrow, 0, startRow + 2);
		addSelect = new Button(Dropzone.getString("lrnDestinationSelect")); //$NON-NLS-1$
		// If selectArcPath throws DropZoneError, the field keeps its current text.
		addSelect.setOnAction(event -> { //
			try {
				String path = Connect.getInstance().selectArcPath();
				destinationField.setText(path);
			} catch (DropZoneError e) {
			}
		});
		grid.add(addSelect, 1, startRow + 2);
	}
	
	private void addStoreElements(GridPane grid, int startRow) {
		SubTitle toArchive = new SubTitle("lrnDestinationStore"); //$NON-NLS-1$
		grid.add(toArchive, 0, startRow, 3, 1);
		checkNoDialog = new CheckBox(Dropzone.getString("lrnDestinationNoDialog")); //$NON-NLS-1$
		checkDeleteAfterStore = new CheckBox(Dropzone.getString("lrnDestinationDelete")); //$NON-NLS-1$
		autoCheckin = new CheckBox(Dropzone.getString("lrnDestinationAutoCheckin")); //$NON-NLS-1$
		grid.add(checkNoDialog, 0, startRow + 1, 3, 1);
		grid.add(checkDeleteAfterStore, 0, startRow + 2, 3, 1);
		grid.add(autoCheckin, 0, startRow + 3, 3, 1);
		Label arLabel = new Label(Dropzone.getString("arDateRestriction")); //$NON-NLS-1$
		grid.add(arLabel, 0, startRow + 4);
		cbAblDateRestriction = createAblDateRestriction();
		grid.add(cbAblDateRestriction, 1, startRow + 4);
		Label dbLabel = new Label(Dropzone.getString("lrnDestinationDbLookup")); //$NON-NLS-1$
		grid.add(dbLabel, 0, startRow + 5);
		dbLookupField = new TextField();
		dbLookupField.setOnDragOver(onDragOver);
		dbLookupField.setOnDragDropped(onDragDropped);
		dbLookupField.setPrefWidth(LARGE_FIELD_SIZE);
		grid.add(dbLookupField, 1, startRow + 5);
	}
	
	private void addActionElements(GridPane grid, int startRow) {
		SubTitle callScript = new SubTitle("lrnDestinationScriptTitle"); //$NON-NLS-1$
		grid.add(callScript, 0, startRow, 3, 1);
		Label scriptLabel = new Label(Dropzone.getString("lrnDestinationScript")); //$NON-NLS-1$
		grid.add(scriptLabel, 0, startRow + 1);
		scriptField = new TextField();
		scriptField.setPrefWidth(LARGE_FIELD_SIZE);
		grid.add(scriptField, 1, startRow + 1);
		Label attachLabel = new Label(Dropzone.getString("lrnDestinationAttachment")); //$NON-NLS-1$
		grid.add(attachLabel, 0, startRow + 2);
		attachField = new TextField();
		attachField.setPrefWidth(LARGE_FIELD_SIZE);
		grid.add(attachField, 1, startRow + 2);
	}
	
	/**
	 * Despite the parameter name, this changes only the disabled state: true enables the path
	 * controls, the no-dialog box and the auto-checkin box, and false disables them.
	 */
	private void setDestinationEditable(boolean visible) {
		destinationLabel.setDisable(!visible);
		destinationField.setDisable(!visible);
		addPilcrow.setDisable(!visible);
		addSelect.setDisable(!visible);
		checkNoDialog.setDisable(!visible);
		autoCheckin.setDisable(!visible);
	}
	
	/**
	 * The entry order fixes the indexes used by updateAblDateRestriction and
	 * getAblDateRestriction, so all three must change together.
	 */
	private ChoiceBox createAblDateRestriction() {
		ChoiceBox cbAblDate = new ChoiceBox();
		cbAblDate.getItems().addAll(Dropzone.getString("arUnlimited"), Dropzone.getString("arOneWeek"), //$NON-NLS-1$ //$NON-NLS-2$
				Dropzone.getString("arOneMonth"), Dropzone.getString("arOneQuarter"), Dropzone.getString("arOneYear"), //$NON-NLS-1$ //$NON-NLS-2$
				Dropzone.getString("arThreeYears")); //$NON-NLS-1$
		return cbAblDate;
	}
	
	/**
	 * Maps the enum to its list position; for example ONE_QUARTER selects index 3, the fourth
	 * entry.
	 */
	private void updateAblDateRestriction(DateRestriction mode) {
		int pos = 0;
		switch (mode) {
			case UNLIMITED -> pos = 0;
			case ONE_WEEK -> pos = 1;
			case ONE_MONTH -> pos = 2;
			case ONE_QUARTER -> pos = 3;
			case ONE_YEAR -> pos = 4;
			case THREE_YEARS -> pos = 5;
		}
		cbAblDateRestriction.getSelectionModel().select(pos);
	}
	
	/**
	 * With nothing selected the index is -1, which falls to the default and yields UNLIMITED.
	 */
	private DateRestriction getAblDateRestriction() {
		return switch (cbAblDateRestriction.getSelectionModel().getSelectedIndex()) {
			case 0 -> DateRestriction.UNLIMITED;
			case 1 -> DateRestriction.ONE_WEEK;
			case 2 -> DateRestriction.ONE_MONTH;
			case 3 -> DateRestriction.ONE_QUARTER;
			case 4 -> DateRestriction.ONE_YEAR;
			case 5 -> DateRestriction.THREE_YEARS;
			default -> DateRestriction.UNLIMITED;
		};
	}
	
	@Override
	public void startup(DzTile tile) {
		this.tile = tile;
		TileData data = tile.getTileData();
		oDestination = data.destination;
		destinationField.setText(oDestination);
		// Mail tiles get their path controls, no-dialog box and auto-checkin box disabled.
		boolean hide = DzUtils.isMail(data);
		setDestinationEditable(!hide);
		oScriptName = data.scriptName;
		scriptField.setText(oScriptName);
		oAttachName = data.attachRegEx;
		attachField.setText(oAttachName);
		oNoDialog = data.hasDialog;
		// The box is the inverse of hasDialog: a tile with a dialog shows it unchecked.
		checkNoDialog.setSelected(!oNoDialog);
		oDeleteAfterStore = data.withDelete;
		checkDeleteAfterStore.setSelected(oDeleteAfterStore);
		oWithAutoCheckin = data.withAutoCheckin;
		autoCheckin.setSelected(oWithAutoCheckin);
		actMaskName = data.mask;
		// The true argument adds the mask's index lines after the index data values.
		varPane.startup(data, true);
		oAblDateRestriction = data.ablDateRange;
		updateAblDateRestriction(data.ablDateRange);
		oDbLookup = data.dbLookup;
		dbLookupField.setText(data.dbLookup);
	}
	
	/**
	 * Because the no-dialog box is inverted, equality means a change; for example, loading
	 * hasDialog true leaves the box unchecked, and ticking it makes true == true, which reports a
	 * change.
	 */
	@Override
	public boolean hasChanged() {
		// the check box shows the inverted dialog flag
		return !destinationField.getText().equals(oDestination) || oNoDialog == checkNoDialog.isSelected() //
				|| !scriptField.getText().equals(oScriptName) || oDeleteAfterStore != checkDeleteAfterStore.isSelected() //
				|| oWithAutoCheckin != autoCheckin.isSelected() //
				|| !oAblDateRestriction.equals(getAblDateRestriction()) //
				|| !oDbLookup.equals(dbLookupField.getText()) //
				|| !oAttachName.equals(attachField.getText());
	}
	
	/**
	 * Writes every control value back, including those of disabled controls; the mask is not
	 * touched here.
	 */
	@Override
	public void update(DzTile tile) {
		TileData data = tile.getTileData();
		data.destination = destinationField.getText();
		data.scriptName = scriptField.getText();
		data.attachRegEx = attachField.getText();
		data.hasDialog = !checkNoDialog.isSelected();
		data.withDelete = checkDeleteAfterStore.isSelected();
		data.withAutoCheckin = autoCheckin.isSelected();
		data.ablDateRange = getAblDateRestriction();
		data.dbLookup = dbLookupField.getText();
	}

	/**
	 * Example: text "ab" with the caret at 1 becomes "a¶b". With no recorded caret, or a caret at
	 * the end, the sign is appended and the position is set to the old length. Either way the
	 * caret then lands just after the sign. runLater delays the focus request until the button's
	 * action event has finished.
	 */
	private void addPilcrow() {
		String actValue = destinationField.getText();
		if (lastDestinationCaretPosition >= 0 && lastDestinationCaretPosition < actValue.length()) {
			destinationField.setText(actValue.substring(0, lastDestinationCaretPosition) + "\u00B6"
					+ actValue.substring(lastDestinationCaretPosition));
		} else {
			destinationField.setText(actValue + "\u00B6");
			lastDestinationCaretPosition = actValue.length();
		}
		Platform.runLater(() -> {
			destinationField.requestFocus();
			destinationField.selectRange(lastDestinationCaretPosition + 1, lastDestinationCaretPosition + 1);
		});
	}

	/**
	 * Strips the " (" suffix of an index line and wraps the rest in braces, so "Grp.0 ( Name )"
	 * becomes "{Grp.0}". bracket > 0 keeps text that begins with " (" whole.
	 */
	private String buildItem(String text) {
		int bracket = text.indexOf(" ("); //$NON-NLS-1$
		if (bracket > 0) {
			text = text.substring(0, bracket);
		}
		return "{" + text + "}"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * A Label contributes its user data, and a ListView contributes each selected item wrapped by
	 * buildItem; the result is wrapped once more, so items "A" and "B" give "{{A}{B}}". Empty text
	 * starts no drag, but the event is still consumed.
	 */
	private final EventHandler<MouseEvent> onDragDetected = event -> {
		String dragText = ""; // $NON-NLS-1
		Node source = (Node) event.getSource();
		if (source != null) {
			if (source instanceof Label label) {
				dragText = (String) label.getUserData();
			} else if (source instanceof ListView list) {
				@SuppressWarnings("unchecked")
				ObservableList<String> items = (ObservableList<String>) list.getSelectionModel().getSelectedItems();
				StringBuilder buf = new StringBuilder();
				for (String item : items) {
					buf.append(buildItem(item));
				}
				dragText = buf.toString();
			}
			if (dragText.length() > 0) {
				Dragboard db = source.startDragAndDrop(TransferMode.ANY);
				ClipboardContent content = new ClipboardContent();
				content.putString("{" + dragText + "}"); //$NON-NLS-1$ //$NON-NLS-2$
				db.setContent(content);
			}
			event.consume();
		}
	};
	
	/**
	 * Offers only a copy, and only for drags that carry a string.
	 */
	private final EventHandler<DragEvent> onDragOver = event -> {
		if (event.getDragboard().hasString()) {
			event.acceptTransferModes(TransferMode.COPY);
		}
		event.consume();
	};
	
	/**
	 * The dropped string is passed through DropZoneHelper.unpack and appended to the end of the
	 * target field, not inserted at the caret. The caret is then moved to the end. The source is
	 * cast to TextField, so this handler only suits text fields.
	 */
	private final EventHandler<DragEvent> onDragDropped = event -> {
		Dragboard db = event.getDragboard();
		boolean success = false;
		if (db.hasString()) {
			String dropText = DropZoneHelper.unpack(db.getString());
			TextField dest = (TextField) event.getSource();
			String actText = dest.getText();
			actText += dropText;
			dest.requestFocus();
			dest.setText(actText);
			dest.positionCaret(actText.length());
			success = true;
		}
		event.setDropCompleted(success);
		event.consume();
	};
	
	/**
	 * Only Store enables delete-after-store and the attachment field, only Draft enables
	 * auto-checkin, and only Search enables the date restriction and disables the script field.
	 * The destination controls need Store or Draft, and a mail tile disables them, the no-dialog
	 * box and auto-checkin. The variable pane is shown for Store, Search or Draft.
	 */
	@Override
	public void typeChanged(TileType newTileType) {
		boolean isStore = newTileType.equals(TileType.Store);
		boolean isSearch = newTileType.equals(TileType.Search);
		boolean isDraft = newTileType.equals(TileType.Draft);
		boolean isMail = DzUtils.isMail(tile.getTileData());
		boolean isStoreOrDraft = isStore || isDraft;
		boolean isStoreOrSearchOrDraft = isStore || isSearch || isDraft;
		checkNoDialog.setDisable(!isStoreOrSearchOrDraft || isMail);
		checkDeleteAfterStore.setDisable(!isStore);
		autoCheckin.setDisable(!isDraft || isMail);
		destinationField.setDisable(!isStoreOrDraft || isMail);
		addPilcrow.setDisable(!isStoreOrDraft || isMail);
		addSelect.setDisable(!isStoreOrDraft || isMail);
		varPane.setVisible(isStoreOrSearchOrDraft);
		scriptField.setDisable(isSearch);
		attachField.setDisable(!isStore);
		cbAblDateRestriction.setDisable(!isSearch);
	}

	/**
	 * A null newMask keeps the current mask name, but newGuid is still used. The tile's mask
	 * fields are swapped only while the variable pane reloads, then restored, so the tile data
	 * keeps its old mask.
	 */
	@Override
	public void maskChanged(String newMask, String newGuid) {
		TileData data = tile.getTileData();
		String oldMask = actMaskName;
		if (newMask == null) {
			newMask = actMaskName;
		} else {
			actMaskName = newMask;
		}
		String oldName = data.mask;
		String oldGuid = data.maskGuid;
		data.mask = newMask;
		data.maskGuid = newGuid;
		varPane.startup(data, true);
		data.mask = oldName;
		data.maskGuid = oldGuid;
		updateIndexPath(oldMask);
	}
	
	/**
	 * Replaces the destination with the new mask's index path only when the field is empty or
	 * still holds the old mask's index path, so a path the user typed is kept. A DropZoneError
	 * leaves the field unchanged.
	 */
	private void updateIndexPath(String oldMask) {
		if (actMaskName.equals(oldMask)) {
			return;
		}
		try {
			String oldDestination = Connect.getInstance().getIndexPath(oldMask);
			String destination = destinationField.getText();
			if (oldDestination.equals(destination) || destination == null || destination.length() == 0) {
				destination = Connect.getInstance().getIndexPath(actMaskName);
				destinationField.setText(destination);
			}
		} catch (DropZoneError e) {
		}
	}

	/**
	 * Unlike maskChanged, this stores the new index data in the tile's data permanently before
	 * reloading the list.
	 */
	@Override
	public void fileChanged(Map<String, String> newIndexData) {
		TileData data = tile.getTileData();
		data.indexData = newIndexData;
		varPane.startup(data, true);
	}
	
	/**
	 * Type 0 enables the destination controls, and any other value disables them.
	 */
	@Override
	public void destinationChanged(int newType) {
		setDestinationEditable(newType == 0);
	}

}
