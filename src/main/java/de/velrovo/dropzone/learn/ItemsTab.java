package de.velrovo.dropzone.learn;

import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.DzTile;
import de.velrovo.dropzone.DzUtils;
import de.velrovo.dropzone.TileData;
import de.velrovo.dropzone.TileType;
import de.velrovo.dropzone.helper.DropZoneHelper;
import de.velrovo.dropzone.ix.Connect;
import de.velrovo.dropzone.ix.IndexLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.TextAreaSkin;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.HitInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ItemsTab extends Tab implements ITabUpdater{

	private static  final Logger log = LogManager.getLogger(ItemsTab.class.getName());

	/**
	 * Side pane listing variables; it gets this tab's drag handler so its list selections can be
	 * dragged into the fields.
	 */
	private final FilteredVarPane varPane;
	private TileData data;
	private String maskName;
	private String maskGuid;
	private final GridPane items;
	private final LearnDlg parent;
	/**
	 * Values as shown when the rows were built, indexed by mask line; for Search tiles the
	 * full-text value is the last element.
	 */
	private ArrayList<String> oIndexLines;


	/**
	 * Starts a drag from a row label or from the variable list and puts the placeholder text,
	 * wrapped in one more pair of braces, on the dragboard. For other sources, such as the text
	 * fields, the text stays empty, so no drag starts, but the event is still consumed.
	 */
	private final EventHandler onDragDetected = new EventHandler<MouseEvent>() {

		@Override
		public void handle(MouseEvent event) {
			String dragText = "";
			Node source = (Node)event.getSource();
			if (source instanceof Label) {
				Label label = (Label)source;
				// Row labels carry their placeholder as user data, for example "{Grp.3}", which is
				// dragged as "{{Grp.3}}".
				dragText = (String)label.getUserData();
			} else if (source instanceof ListView) {
				@SuppressWarnings("unchecked")
				ListView<String> list = (ListView<String>)source;
				ObservableList<String> items = list.getSelectionModel().getSelectedItems();
				StringBuilder buf = new StringBuilder();
				// Several selected variables become one string of braced names placed next to each
				// other.
				for (String item : items) {
					buf.append(buildItem(item));
				}
				dragText = buf.toString();
			}
			if (dragText.length()>0) {
				Dragboard db = source.startDragAndDrop(TransferMode.ANY);
				ClipboardContent content = new ClipboardContent();
				content.putString("{"+dragText+"}");
				db.setContent(content);
			}
			event.consume();
		}
	};
	private final EventHandler<DragEvent> onDragOver = (DragEvent event) -> {
		if (event.getDragboard().hasString()) {
			event.acceptTransferModes(TransferMode.COPY);
		}
		event.consume();
	};
	/**
	 * Text fields get the dropped text appended at the end. Otherwise the source is taken to be a
	 * TextArea, and the text is inserted at the caret, which the body's own drag-over handler
	 * moves to the mouse position.
	 */
	private final EventHandler<DragEvent> onDragDropped = (DragEvent event) -> {
			Dragboard db = event.getDragboard();
			boolean success = false;
			if (db.hasString()) {
				String dropText = DropZoneHelper.unpack(db.getString());
				if (event.getSource() instanceof TextField) {
					TextField dest = (TextField)event.getSource();
					String actText = dest.getText();
					actText += dropText;
					dest.requestFocus();
					dest.setText(actText);
					dest.positionCaret(actText.length());
				} else {
					TextArea dest = (TextArea)event.getSource();
					int pos = dest.getCaretPosition();
					String format = dest.getText();
					// A negative caret position appends instead of splitting the text.
					if (pos<0) {
						format += dropText;
					} else{
						format  = format.substring(0, pos) + dropText + format.substring(pos);
					}
					dest.setText(format);
				}
				success = true;
			}
			event.setDropCompleted(success);
			event.consume();
	};


	public ItemsTab(LearnDlg parent) {
		this.parent = parent;
		setText(Dropzone.getString("lrnItemsTab"));

		HBox hbox = new HBox();

		GridPane grid = new GridPane();
		Label label = new Label(Dropzone.getString("lrnItemsDescription"));
		label.getStyleClass().add("LrnDescription");
		grid.add(label,0,0, 3,1);


		Label label2 = new Label(Dropzone.getString("lrnItemsSubDescription"));
		label2.getStyleClass().add("LrnSubDescription");
		label2.setWrapText(true);
		label2.setPrefWidth(400);
		label2.setMinHeight(50);
		grid.add(label2,0,1,3,1);

		ScrollPane scroll = new ScrollPane();
		scroll.setFitToHeight(true);
		scroll.setFitToWidth(true);
		scroll.setPrefHeight(2000);
		scroll.setPrefWidth(800);

		items = new GridPane();
		items.setVgap(5);
		items.setHgap(5);
		items.getStyleClass().add("LrnIndex");
		scroll.setContent(items);
		grid.add(scroll,0,3);

		varPane = new FilteredVarPane(parent, "lrnItemsSelection", onDragDetected);

		hbox.getChildren().addAll(grid,varPane);
		hbox.setSpacing(10);

		hbox.getStyleClass().add("LrnCtrl");
		setContent(hbox);
		setClosable(false);
	}

	/**
	 * Must run before the other callbacks, since they all read data and maskGuid. The variable
	 * pane is only started when the tile already has index data.
	 */
	@Override
	public void startup(DzTile tile) {
		this.data = tile.getTileData();
		this.maskName = DzUtils.cleanupMaskName(data.mask);
		this.maskGuid = data.maskGuid;
		if (data.indexData != null) {
			varPane.startup(tile.getTileData(),false);
		}
		try {
			fillup();
		}catch (DropZoneError ex) {
		}
	}

	/**
	 * Compares each row's current text with oIndexLines by the mask line stored in the field's
	 * user data. The full-text row compares against the last stored original, and it stops at the
	 * first difference.
	 */
	@Override
	public boolean hasChanged() {
		List<Node> children = new LinkedList<>(items.getChildren());
		for(Node node : children) {
			if (node instanceof TextField){
				Object userData = node.getUserData();
				if (userData != null && userData instanceof Integer) {
					int line = (int) userData;
					String newValue = ((TextField) node).getText();
					// The full-text row uses a marker value as its line number, so its original is
					// taken from the end of the list.
					String oldValue = line == TileData.VIRTUAL_FULLTEXT_LINE ? oIndexLines.get(oIndexLines.size()-1) : oIndexLines.get(line);
					if (!newValue.equals(oldValue))
						return true;
				}
			} else if (node instanceof TextArea){
				Object userData = node.getUserData();
				if (userData != null && userData instanceof Integer) {
					int line = (int) userData;
					String newValue = ((TextArea) node).getText();
					String oldValue = oIndexLines.get(line);
					if (!newValue.equals(oldValue))
						return true;
				}
			}
		}
		return false;
	}

	@Override
	public void update(DzTile tile) {
		this.data = tile.getTileData();
		updateIndexLines();
	}

	/**
	 * Copies every row into the tile data by its stored line number. The full-text row goes to
	 * fulltextSearch, and other rows go to lines, which must be large enough for every mask line
	 * shown.
	 */
	private void updateIndexLines() {
		List<Node> children = new LinkedList<>(items.getChildren());
		for(Node node : children) {
			if (node instanceof TextField){
				Object userData = node.getUserData();
				if (userData != null && userData instanceof Integer) {
					int line = (int) userData;
					if (line == TileData.VIRTUAL_FULLTEXT_LINE) {
						this.data.fulltextSearch = ((TextField) node).getText();
					} else {
						this.data.lines[line] = ((TextField) node).getText();
					}
				}
			} else if (node instanceof TextArea){
				Object userData = node.getUserData();
				if (userData != null && userData instanceof Integer) {
					int line = (int) userData;
					String value = ((TextArea) node).getText();
					// Turns every line break back into the pilcrow that addTextArea replaced, so
					// the body stays stored on a single line.
					value = value.replaceAll("\\R","¶");
					this.data.lines[line] = value;
				}
			}
		}
	}

	/**
	 * Picks the mail layout or the plain index layout from the current tile data, which is why
	 * type and destination changes call this again.
	 */
	private void fillup() throws DropZoneError	{
		boolean isMail = DzUtils.isMail(this.data);
		if (isMail) {
			fillupMail();
		} else {
			fillupIndex();
		}
	}

	/**
	 * Needs at least three index lines from the server. Rows are added in mask order 0, 2, 1, so
	 * the body area comes last.
	 */
	private void fillupMail() throws DropZoneError {
		List<IndexLine> lines = Connect.getInstance().getIndexLines(this.maskGuid);
		oIndexLines = new ArrayList<>();
		items.getChildren().clear();

		int gridLine = 1;

		IndexLine line = lines.get(0);
		addIndexLine(line,gridLine, 0);
		gridLine++;

		line = lines.get(2);
		addIndexLine(line,gridLine, 2);
		gridLine++;

		line = lines.get(1);
		addTextArea(line,gridLine, 1);
		Collections.swap(oIndexLines, 1, 2); // originals by mask line
	}

	/**
	 * Adds one row per index line in server order, so the mask line equals the list position.
	 * oIndexLines index therefore matches each field's user data.
	 */
	private void fillupIndex() throws DropZoneError {

		List<IndexLine> lines = Connect.getInstance().getIndexLines(this.maskGuid);
		oIndexLines = new ArrayList<>();
		items.getChildren().clear();

		int gridLine = 1;
		int maskLine = 0;
		for (IndexLine line : lines) {
			addIndexLine(line,gridLine, maskLine);
			gridLine++;
			maskLine++;
		}
		if (this.data.tileType == TileType.Search) {
			addFulltextLine(gridLine);
		}
	}

	/**
	 * Adds a synthetic index line for the tile's full-text search string, marked with
	 * TileData.VIRTUAL_FULLTEXT_LINE instead of a real mask line.
	 */
	private void addFulltextLine(int gridLine) {
		IndexLine line = new IndexLine(TileData.VIRTUAL_FULLTEXT_LINE);
		line.displayName = Dropzone.getString("lrnItemsFulltext");
		line.groupName = "Fulltext";
		addIndexLine(line, gridLine, TileData.VIRTUAL_FULLTEXT_LINE);
	}

	/**
	 * Puts a label in column 0 and a field in column 1 of the given grid row, and records the
	 * shown value in oIndexLines. The order of calls therefore fixes the list index.
	 */
	private void addIndexLine(IndexLine line, int gridLine, int maskLine) {
		Label lineName = new Label(line.displayName);
		lineName.setUserData("{Grp." + maskLine + "}");
		lineName.setOnDragDetected(onDragDetected);
		lineName.setMinWidth(100.0);
		items.add(lineName, 0, gridLine);
		TextField input = new TextField();
		// Lines with a positive minimum length get the forceInput style class.
		if (line.minLength > 0)
			input.getStyleClass().add("forceInput");
		String value = maskLine == TileData.VIRTUAL_FULLTEXT_LINE ? this.data.fulltextSearch : this.data.lines[maskLine];
		oIndexLines.add(value);
		input.setText(value);
		input.setUserData(maskLine);
		input.setOnDragOver(onDragOver);
		input.setOnDragDropped(onDragDropped);
		input.setOnDragDetected(onDragDetected);
		// Hidden index lines are still shown and recorded but cannot be edited.
		input.setDisable(line.isHidden());
		input.setPrefWidth(750.0);
		items.add(input,1,gridLine);
	}

	/**
	 * Shows the mail body as a multi-line area. The stored pilcrows become CRLF line breaks for
	 * editing and are turned back by updateIndexLines.
	 */
	private void addTextArea(IndexLine line, int gridLine, int maskLine) {
		Label lineName = new Label(Dropzone.getString("lrnItemsMailBody"));
		items.add(lineName, 0, gridLine);
		GridPane.setValignment(lineName, VPos.TOP);
		TextArea input = new TextArea();
		String value = data.lines[maskLine];
		value = value.replaceAll("¶", "\r\n");
		oIndexLines.add(value);
		input.setText(value);
		input.setUserData(maskLine);
		input.setOnDragOver(onDragOver);
		input.setOnDragDropped(onDragDropped);
		input.setOnDragDetected(onDragDetected);
		input.setDisable(line.isHidden());
		input.setPrefWidth(750.0);
		input.setPrefHeight(200.0);
		items.add(input,1,gridLine);

		// Replaces the generic drag-over handler set above with one that also moves the caret to
		// the text index under the mouse, or to the end when the hit index is negative.
		// onDragDropped then inserts there.
		input.setOnDragOver((DragEvent event) -> {
			if (event.getDragboard().hasString()) {
				event.acceptTransferModes(TransferMode.COPY);
				TextAreaSkin skin = (TextAreaSkin)input.getSkin();
				HitInfo info = skin.getIndex(event.getX(), event.getY());
				int insertionPoint = info.getInsertionIndex();
				if (insertionPoint <0)
					insertionPoint = input.getLength();
				input.positionCaret(insertionPoint);
			}
			event.consume();
		});
	}

	/**
	 * Cuts a list entry at its first " (" and wraps the rest in braces, so "Sender (mail)" becomes
	 * "{Sender}". Text beginning with " (" is kept whole because the cut needs a positive index.
	 */
	private String buildItem(String text) {
		int bracket = text.indexOf(" (");
		if (bracket > 0) {
			text = text.substring(0, bracket);
		}
		return "{"+text+"}";
	}

	/**
	 * The tab is enabled only for Store, Search and Draft tiles. Rows are rebuilt only when the
	 * type really differs from the one in the tile data, because the full-text row depends on it.
	 */
	@Override
	public void typeChanged(TileType newTileType) {
		boolean isStoreOrSearchOrDraft = newTileType.equals(TileType.Store) || newTileType.equals(TileType.Search)
			|| newTileType.equals(TileType.Draft);

		setDisable(!isStoreOrSearchOrDraft);
		if (this.data.tileType != newTileType) {
			this.data.tileType = newTileType;
			try {
				fillup();
			} catch (DropZoneError e) {
				log.info("fillup failed", e);
			}
		}
	}

	/**
	 * A null mask name keeps the current mask and GUID, but the rows and the variable pane are
	 * rebuilt in every case.
	 */
	@Override
	public void maskChanged(String newMask, String newGuid) {
		if (newMask != null ) {
			maskName = DzUtils.cleanupMaskName(newMask);
			maskGuid = newGuid;
		}

		try {
			fillup();
			varPane.startup(this.data, false);
		} catch (DropZoneError ignored) {
		}
	}

	/**
	 * Only the variable pane depends on file data; the index rows are left as they are.
	 */
	@Override
	public void fileChanged(Map<String, String> newIndexData) {
			this.data.indexData = newIndexData;
			varPane.startup(this.data,false);
	}

	/**
	 * LearnDlg sets the new destination type on the tile data before calling this, so the rebuild
	 * can switch between the mail and the index layout.
	 */
	@Override
	public void destinationChanged(int newType) {
		try {
			this.fillup();
		} catch (DropZoneError ex) {
			log.info("Cannot switch destination: "+ex.toString());
		}
	}

}
