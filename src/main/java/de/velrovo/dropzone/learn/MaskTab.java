/*
 * Lets the user pick a tile's mask from a filterable list of names fetched through Connect; Store
 * and Draft tiles list mask names, Search tiles list search mask names. Selecting an entry copies
 * it into the read-only name field, shows a checkmark and passes the name and its GUID to the
 * dialog through changeMask. startup records the initial name, hasChanged compares the field
 * against it, and update writes the name and its looked-up GUID into the tile data. A change of
 * tile type reloads the list, because each type has a different source.
 */
package de.velrovo.dropzone.learn;

import de.velrovo.dropzone.CheckAnimator;
import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.DzTile;
import de.velrovo.dropzone.DzUtils;
import de.velrovo.dropzone.IconManager;
import de.velrovo.dropzone.TileType;
import de.velrovo.dropzone.ix.Connect;

import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mask tab for the learn mode dialog.
 * 
 * This tab allows the user to select a mask associated to the tile.
 * 
 * @see LearnDlg
 */
public class MaskTab extends Tab implements ITabUpdater
	{
	private static final Logger log = LogManager.getLogger(MaskTab.class.getName());

	private static final double NAME_WIDTH = 200.0;
	
	private final TextField maskNameField;
	private final TextField maskFilterField;
	private final ListView<String> maskList;
	private final ImageView checkmarkImage;
	
	/**
	 * Name shown at startup; it is the baseline for hasChanged.
	 */
	private String initialMaskName;
	private TileType tileType;
	/**
	 * Full list from the last fillupMaskList; refilter always filters this list rather than the
	 * one on display, so both narrowing and widening the filter work.
	 */
	private ObservableList<String> items;
	private final Label availableLabel;
	private final LearnDlg parentDlg;
	
	/** 
	 * Constructor builds the GUI elements on the tab. 
	 * 
	 * @param _parentDlg owning dialog
	 */
	public MaskTab(final LearnDlg _parentDlg)
		{
		super();
		parentDlg = _parentDlg;
		
		setText(Dropzone.getString("lrnMaskTab"));		

		// prepare general layout
		GridPane grid = new GridPane();

		// heading
		Label label = new Label(Dropzone.getString("lrnMaskDescription"));
		label.getStyleClass().add("LrnDescription");
		grid.add(label, 0, 0, 3, 1);

		// description
		Label label2 = new Label(Dropzone.getString("lrnMaskSubDescription"));
		label2.getStyleClass().add("LrnSubDescription");
		label2.setWrapText(true);
		label2.setPrefWidth(400.0);
		label2.setMinHeight(50);
		grid.add(label2, 0, 1, 2, 1);
		
		// selected mask
		Label nameLabel = new Label(Dropzone.getString("lrnMaskLabel"));	
		grid.add(nameLabel, 0, 2);
		
		availableLabel = new Label(Dropzone.getString("lrnMaskAvailable"));
		GridPane.setValignment(availableLabel, VPos.BOTTOM);
		grid.add(availableLabel, 2, 1);
		
		maskNameField = new TextField();
		maskNameField.setPrefWidth(NAME_WIDTH);
		// The name field changes only through list selection or startup, never by typing.
		maskNameField.setEditable(false);
		maskNameField.setDisable(true);
		maskNameField.setFocusTraversable(false);
		maskNameField.setPromptText(Dropzone.getString("lrnMaskPrompt"));
		grid.add(maskNameField, 1, 2);

		// filter field
		maskFilterField = new TextField();
		maskFilterField.setPrefWidth(NAME_WIDTH);
		maskFilterField.setEditable(true);
		maskFilterField.setPromptText(Dropzone.getString("lrnMaskFilter"));
		maskFilterField.textProperty().addListener((observable, oldValue, newValue) -> refilter(newValue));		
		grid.add(maskFilterField, 2, 2);
		
		// masks available
		maskList = new ListView<String>();
		maskList.setPrefHeight(2000);
		// Clearing the selection in refilter fires this listener with null, which select ignores.
		maskList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> select(newValue));
		grid.add(maskList, 2, 3);

		grid.getStyleClass().add("LrnTab");
		grid.setHgap(10);
		grid.setVgap(10);
		
		checkmarkImage = IconManager.getInstance().getButtonIcon("ok90");
		checkmarkImage.setVisible(false);
		Pane pane = new Pane();
		pane.getChildren().addAll(grid, checkmarkImage);		
		
		// The root content
		setContent(pane);
		setClosable(false);
		}

	@Override
	public void startup(final DzTile tile)
		{
		try
			{
			// Looks up the name by the stored GUID; if that fails or gives an empty name, the
			// stored mask text is shown instead.
			initialMaskName = Connect.getInstance().getMaskName(tile.getTileData().maskGuid);
			}
		catch (DropZoneError ex)
			{
			initialMaskName = "";
			}
		if (initialMaskName.isEmpty())
			initialMaskName = tile.getTileData().mask;
		
		maskNameField.setText(initialMaskName);		
		tileType = tile.getTileData().tileType;
		
		try
			{
			fillupMaskList();
			}
		catch (DropZoneError ex)
			{
			log.info("mask tab error: " + ex.getMessage());
			}

		// Disables the tab for mail tiles, after the current event handling finishes.
		Platform.runLater(() -> setDisable(DzUtils.isMail(tile.getTileData())));
		}
	
	@Override
	public boolean hasChanged()
		{
		// Only the name is compared; the GUID is derived from it in update.
		return !maskNameField.getText().equals(initialMaskName);
		}

	@Override
	public void update(final DzTile tile)
		{
		final String maskName = maskNameField.getText();
		tile.getTileData().mask = maskName;		
		
		try
			{
			// If the name cannot be resolved, the name is still saved and the GUID is set to the
			// empty string.
			tile.getTileData().maskGuid = Connect.getInstance().getMaskGuid(maskName);
			}
		catch (DropZoneError ex)
			{
			log.warn("Cannot find guid of mask: {}", maskName);
			tile.getTileData().maskGuid = "";
			}
		}
	
	private void fillupMaskList() throws DropZoneError
		{
		List<String> masks = null;
		
		// Tile types other than Store, Search and Draft only log a message, so masks stays null
		// and the shown list is cleared.
		switch (tileType)
			{
			case Store:
			case Draft:
				masks = Connect.getInstance().getMaskNames();
				break;
			case Search:
				masks = Connect.getInstance().getSearchMaskNames();
				break;
			default:
				log.debug("Invalid tile type: " + tileType.name());
			}
		
		if (masks != null)
			{
			items = FXCollections.observableArrayList(masks);
			maskList.setItems(items);
			}
		else
			maskList.getItems().clear();
		}
	
	private void refilter(final String filter)
		{		
		final String lowerFilter = filter.toLowerCase();
		// The match is a case-insensitive substring test, so the filter "inv" keeps "Invoice"; the
		// selection is cleared because the displayed list has been replaced.
		maskList.setItems(items.filtered((string) -> string.toLowerCase().contains(lowerFilter)) );
		maskList.getSelectionModel().clearSelection();
		}
	
	private void select(final String value)
		{
		if (value != null)
			{
			maskNameField.setText(value);
			CheckAnimator.showCheckmark(maskNameField, checkmarkImage, -15.0, -3.0);
			
			try
				{
				String newGuid = Connect.getInstance().getMaskGuid(value);
				// If the GUID lookup fails, the dialog is not told about the change, although the
				// name field already shows the new name.
				parentDlg.changeMask(value, newGuid);
				}
			catch (DropZoneError ex)
				{
				log.warn("Cannot find GUID of mask: {}", value);
				}
			}
		}
	
	@Override
	public void typeChanged(final TileType newTileType)
		{
		tileType = newTileType;
		// Only Store, Search and Draft enable the tab and reload its list; every other type
		// disables it.
		final boolean isStoreOrSearchOrDraft = newTileType.equals(TileType.Store) || newTileType.equals(TileType.Search) || newTileType.equals(TileType.Draft);
		setDisable(!isStoreOrSearchOrDraft);
		if (isStoreOrSearchOrDraft)
			try
				{
				fillupMaskList();
				}
			catch (DropZoneError ex)
				{
				log.info("TypeChanged error: " + ex.getMessage());
				}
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
		// Any nonzero destination disables the tab for Draft tiles; every other combination
		// enables it.
		setDisable((newType != 0) && (tileType.equals(TileType.Draft)));
		}
	}
