/*
 * Lets the user edit a tile's map lines as rows made of a name field, a content field and a delete
 * button, each row saved into the tile data's mapLines array as "name|content". startup turns the
 * non-empty stored lines into rows through addLine. hasChanged compares each row with the array
 * slot of the same index, and update rewrites the array from the rows that are kept. Content
 * fields accept dropped strings. Deleted rows are only disabled, never removed, so the two field
 * arrays stay aligned with the grid rows from 0 to itemCount-1.
 */
package de.velrovo.dropzone.learn;

import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.DzTile;
import de.velrovo.dropzone.DzUtils;
import de.velrovo.dropzone.IconManager;
import de.velrovo.dropzone.TileData;
import de.velrovo.dropzone.TileType;
import de.velrovo.dropzone.helper.DropZoneHelper;

import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

/**
 * Map tab shown in the learn mode dialog.
 * The tab allows to maintain the map array items of a tile.
 * 
 * @see LearnDlg
 */
public class MapTab extends Tab implements ITabUpdater
	{
	/** Parent learning dialog */
	private final LearnDlg parent;
	/** Container for the map items */
	private final GridPane items;
	/** All items of the maps: name fields */
	private final TextField[] itemNames;
	/** All items of the maps: content fields */
	private final TextField[] itemContents;
	/** Current number of map items */
	private int itemCount;
	/** Pane for variables selection */
	private final FilteredVarPane varPane;
	/** Reference to tile data */
	private TileData data;
	
	/**
	 * Building tab and controls.
	 * 
	 * @param _parent owner dialog
	 */
	public MapTab(final LearnDlg _parent)
		{
		// Both arrays are sized to the tile data's line limit, and addLine refuses rows past it,
		// so indexes 0 to itemCount-1 always hold fields.
		itemNames = new TextField[TileData.MAX_MAP_LINE];
		itemContents = new TextField[TileData.MAX_MAP_LINE];
		itemCount = 0;
		parent = _parent;
		setText(Dropzone.getString("lrnMapTab"));
		
		HBox hbox = new HBox();
		GridPane grid = new GridPane();
		grid.setVgap(5);
				
		Label label = new Label(Dropzone.getString("lrnMapDescription"));
		label.getStyleClass().add("LrnDescription");
		grid.add(label, 0, 0, 3, 1);
		
		Label label2 = new Label(Dropzone.getString("lrnMapSubDescription"));
		label2.getStyleClass().add("LrnSubDescription");
		label2.setWrapText(true);
		label2.setPrefWidth(400.0);
		label2.setMinHeight(50);
		grid.add(label2, 0, 1, 3, 1);

		final Button addMap = new Button(Dropzone.getString("lrnMapAddItem"));
		// Adds a row that has no stored definition; once the limit is reached the click does
		// nothing and gives no feedback.
		addMap.setOnAction((e) -> addLine(null));
		grid.add(addMap, 0, 2, 3, 1);
		
		ScrollPane scroll = new ScrollPane();
		scroll.setFitToHeight(true);
		scroll.setFitToWidth(true);
		scroll.setPrefHeight(2000);	// allow infinite Vgrow
		scroll.setPrefWidth(800);
		
		items = new GridPane();
		items.setVgap(5);
		items.setHgap(5);
		items.getStyleClass().add("LrnIndex");
		
		scroll.setContent(items);
		grid.add(scroll, 0, 4);
		
		// The variable pane gets the same drag-start handler as the content fields, so dragging a
		// label or selected list entries out of it puts braced text on the dragboard.
		varPane = new FilteredVarPane(_parent, "lrnItemsSelection", onDragDetected);
		hbox.getChildren().addAll(grid, varPane);
		
		hbox.setSpacing(10);
		hbox.getStyleClass().add("LrnCtrl");

		setContent(hbox);
		setClosable(false);
		}
	
	/**
	 * Appends one row at grid row itemCount, filling it from the name and content that DzUtils
	 * extracts from the definition, and records both fields at the same array index.
	 */
	private void addLine(final String lineDefinition)
		{
		if (itemCount >= TileData.MAX_MAP_LINE)
			return;
		
		final String mapName = DzUtils.getMapName(lineDefinition);
		final String mapContent = DzUtils.getMapContent(lineDefinition);
		
		// create namefield for the map item
		final TextField mapNameField = new TextField(mapName);
		mapNameField.setPrefWidth(120);
		mapNameField.setMinWidth(120);
		mapNameField.setPromptText(Dropzone.getString("lrnMapFieldName"));
		
		// create valuefield for the map item; allow d&d
		final TextField mapContentField = new TextField(mapContent);
		mapContentField.setPrefWidth(2000);
		mapContentField.setPromptText(Dropzone.getString("lrnMapFieldValue"));
		mapContentField.setOnDragOver(onDragOver);
		mapContentField.setOnDragDropped(onDragDropped);
		mapContentField.setOnDragDetected(onDragDetected);
		
		final Button mapDelete = new Button("", IconManager.getInstance().getDeleteIcon());		
		// Deleting disables the row and replaces its content with a marker text instead of
		// removing it, so indexes stay stable; hasChanged then sees a difference and update skips
		// the row because its name field is disabled.
		mapDelete.setOnAction(event ->
			{
			mapDelete.setDisable(true);
			mapNameField.setDisable(true);
			mapContentField.setText(Dropzone.getString("lrnMapDeleteItem"));
			mapContentField.setDisable(true);
			});		

		// add all controls to the grid
		items.add(mapNameField, 0, itemCount);
		itemNames[itemCount] = mapNameField;
		items.add(mapContentField, 1, itemCount);
		itemContents[itemCount] = mapContentField;
		items.add(mapDelete, 2, itemCount);
		itemCount++;
		
		// Runs after the current event handling finishes, when the new field is already part of
		// the grid.
		Platform.runLater(() -> mapNameField.requestFocus());
		}

	@Override
	public void startup(final DzTile tile)
		{
		data = tile.getTileData();
		// The variable pane is started only when the tile has index data.
		if (data.indexData != null)
			varPane.startup(data, false);
		
		try
			{
			// A DropZoneError keeps whatever rows were added before it and is not shown to the
			// user.
			fillup();
			}
		catch (DropZoneError ex)
			{
			// no message for the user
			}
		}
	
	private void fillup() throws DropZoneError
		{
		// Null and empty slots are skipped, so rows are numbered by non-empty entries only; with
		// slot 1 empty, slot 2 becomes row 1.
		for (final String mapDefinition : data.mapLines)
			if ((mapDefinition != null) && (!mapDefinition.isEmpty()))
				addLine(mapDefinition);
		}
	
	@Override
	public boolean hasChanged()
		{
		// Row i is rebuilt as "name|content", for example "a|b", and must equal mapLines[i]; slots
		// past itemCount are not checked.
		for (int i=0; i<itemCount; i++)
			{
			final String mapDefinition = itemNames[i].getText() + "|" + itemContents[i].getText();
			if (!mapDefinition.equals(data.mapLines[i]))
				return true;
			}
		
		return false;
		}
	
	@Override
	public void update(final DzTile tile)
		{
		// clear old values
		for (int i=0; i<TileData.MAX_MAP_LINE; i++)
			data.mapLines[i] = null;
		
		// add all remaining entries
		int dest = 0;
		// Only rows with a non-blank name that are not deleted are written, packed from slot 0;
		// deleting row 1 of three moves row 2 into slot 1, and all later slots stay null.
		for (int i=0; i<itemCount; i++)
			if (!itemNames[i].getText().isBlank() && !itemNames[i].isDisable())	// deleted items are disabled
				{
				final String mapDefinition = itemNames[i].getText() + "|" + itemContents[i].getText();
				data.mapLines[dest++] = mapDefinition;	
				}
		}
	
	@Override
	public void typeChanged(final TileType newTileType)
		{
		// The tab is enabled only for Store tiles.
		final boolean isStore = newTileType.equals(TileType.Store);
		setDisable(!isStore);
		}

	@Override
	public void maskChanged(final String newMask, final String newGuid)
		{
		// not relevant
		}
	
	@Override
	public void fileChanged(final Map<String, String> newIndexData)
		{
		// not relevant
		}
	
	@Override
	public void destinationChanged(final int newType)
		{
		// not relevant
		}
	
	/**
	 * A Label source supplies its user data, and a ListView source supplies its selected entries,
	 * each braced by buildItem; any non-empty result is wrapped in one more pair of braces and put
	 * on the dragboard. Other sources, such as the content TextFields, leave the text empty, so no
	 * drag starts.
	 */
	private final EventHandler onDragDetected = new EventHandler<MouseEvent>()
		{
		@Override
		public void handle(final MouseEvent t)
			{
			String text = "";
			
			final Node source = (Node) t.getSource();
			if (source instanceof final Label label)
				{
				// data is held by the label
				text = (String) label.getUserData();
				}
			else if (source instanceof final ListView list)
				{
				// data is list of selected items in the list view
				ObservableList<String> items = (ObservableList<String>) list.getSelectionModel().getSelectedItems();
				StringBuilder buf = new StringBuilder();
				for (final String item : items)
					buf.append(buildItem(item));
				text = buf.toString();
				}
	        
			if (text.length() > 0)
				{
		        Dragboard db = source.startDragAndDrop(TransferMode.ANY);
		        ClipboardContent content = new ClipboardContent();
		        content.putString('{'+text+'}');
		        db.setContent(content);
				}
	
			t.consume();
			}
		};
	
	/**
	 * Cuts off everything from the first " (" and braces the rest, so "amount (total)" becomes
	 * "{amount}"; if the text starts with " (" it is kept whole.
	 */
	private String buildItem(final String text)
		{
		// cut off the comment
		final int bracket = text.indexOf(" (");
		final String varName = (bracket > 0) ? text.substring(0, bracket) : text;
		return '{'+varName+'}';
		}
	
	/**
	 * Only string content is accepted, and only as a copy.
	 */
	private final EventHandler<DragEvent> onDragOver = (event) ->
		{
		if (event.getDragboard().hasString())
			event.acceptTransferModes(TransferMode.COPY);
		event.consume();
		};
	
	/**
	 * Unpacks the dragged string through DropZoneHelper; a TextField target gets it appended with
	 * the caret moved to the end, and any other target is treated as a TextArea and gets it
	 * inserted at the caret.
	 */
	private final EventHandler<DragEvent> onDragDropped = (event) ->
		{
		String format;
		String actText;
		Dragboard db = event.getDragboard();
		boolean success = false;
		if (db.hasString())
			{	
			String dropText = DropZoneHelper.unpack(db.getString());
	
			// TextField
			if (event.getSource() instanceof final TextField dest)
				{
				actText = dest.getText();
	
				// concatenate with drop text
				actText = actText + dropText;
	
				// show result and action
				dest.requestFocus();
				dest.setText(actText);
				dest.positionCaret(actText.length());
				}
			// TextArea
			else
				{
				final TextArea dest = (TextArea) event.getSource();
				int pos = dest.getCaretPosition();
				format = dest.getText();
				// A negative caret position appends the text instead of splitting it.
				if (pos < 0)
					format = format + dropText;
				else
					format = format.substring(0, pos) + dropText + format.substring(pos);
				dest.setText(format);
				}
	
			success = true;
			}
		
		// The drop counts as completed only when the dragboard carried a string.
		event.setDropCompleted(success);
		event.consume();
		};
	}
