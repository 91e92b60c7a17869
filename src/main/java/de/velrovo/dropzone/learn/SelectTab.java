package de.velrovo.dropzone.learn;

import de.velrovo.dropzone.CheckAnimator;
import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.DzTile;
import de.velrovo.dropzone.IconManager;
import de.velrovo.dropzone.TileType;

import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/** 
 * "Type" tab showed in the learn mode dialog.
 * 
 * This tab configures the type of a tile.
 * 
 * @see LearnDlg
 */
public class SelectTab extends Tab implements ITabUpdater
	{
	private static final double BTN_WIDTH = 400.0;	// width of the button

	private Button isStore;			// CmdButton for changing tile type "store"
	private Button isSearch;		// CmdButton for changing tile type "search"
	private Button isScript;		// CmdButton for changing tile type "script"
	private Button isDraft;			// CmdButton for changing tile type "draft"
	private TileType tileType;	// current tile type
	private TileType initialType;	// original tile type when dialog was opened
	private LearnDlg parentDlg;
	private final ImageView checkmarkImage;
	  
	/**
	 * Building tab and controls.
	 * 
	 * @param _parentDlg owner dialog
	 */
	public SelectTab(final LearnDlg _parentDlg)
		{
		parentDlg = _parentDlg;
		setText(Dropzone.getString("lrnSelectTab"));
		setClosable(false);
		checkmarkImage = IconManager.getInstance().getButtonIcon("ok90");
		checkmarkImage.setVisible(false);
		
		VBox content = buildContent();
		Pane pane = new Pane();
		pane.getChildren().addAll(content, checkmarkImage);		
		setContent(pane);
		}
	
	private VBox buildContent()
		{
		VBox vbox = new VBox();
		
		Label label = new Label(Dropzone.getString("lrnTypeDescription"));
		label.getStyleClass().add("LrnDescription");
		
		Label label2 = new Label(Dropzone.getString("lrnTypeSubDescription"));
		label2.getStyleClass().add("LrnSubDescription");
		label2.setPrefWidth(BTN_WIDTH);
		label2.setWrapText(true);
		
		// prepare type selection buttons
		isStore = new CmdLineButton("StoreTile", BTN_WIDTH, TileType.Store, selectEvent);
		isSearch = new CmdLineButton("SearchTile", BTN_WIDTH, TileType.Search, selectEvent);
		isScript = new CmdLineButton("ScriptTile", BTN_WIDTH, TileType.Script, selectEvent);
		isDraft = new CmdLineButton("DraftTile", BTN_WIDTH, TileType.Draft, selectEvent);
		
		vbox.getChildren().addAll(label, label2, isStore, isSearch, isScript, isDraft);
		vbox.setSpacing(10);
		vbox.getStyleClass().add("LrnTab");
		
		return vbox;
		}
	
	/**
	 * All highlights are removed first, so at most one button is marked. Types without a button
	 * leave none marked.
	 */
	private void updateButtonSelection()
		{
		isSearch.getStyleClass().remove("SelectedButton");
		isScript.getStyleClass().remove("SelectedButton");
		isStore.getStyleClass().remove("SelectedButton");
		isDraft.getStyleClass().remove("SelectedButton");
		switch (tileType)
			{
			case Store: isStore.getStyleClass().add("SelectedButton");
				break;
			case Search: isSearch.getStyleClass().add("SelectedButton");
				break;
			case Script: isScript.getStyleClass().add("SelectedButton");
				break;
			case Draft: isDraft.getStyleClass().add("SelectedButton");
				break;
			default:
				break;
			}
		}
	
	/**
	 * One handler is shared by all four buttons, with the button taken from the event source. The
	 * highlight is not refreshed here; only startup and typeChanged call updateButtonSelection.
	 */
	private final EventHandler selectEvent = new EventHandler<ActionEvent>()
		{
		@Override
		public void handle(final ActionEvent t)
			{
			final CmdLineButton button = (CmdLineButton) t.getSource();
			
			// take over the tile type of the pressed button
			tileType = (TileType) button.getUserData();
			parentDlg.changeTileType(tileType);
			// The checkmark x offset is 400 * 0.925 = 370, which puts it near the button's right
			// edge.
			CheckAnimator.showCheckmark(button, checkmarkImage, (BTN_WIDTH*0.925), -20.0);
			}
		};

	@Override
	public void startup(final DzTile tile)
		{
		tileType = tile.getTileData().tileType;
		// Kept for hasChanged; identity comparison is enough because TileType values are enum
		// constants.
		initialType = tileType;
		updateButtonSelection();
		}
	
	@Override
	public boolean hasChanged()
		{
		return (initialType != tileType);
		}

	@Override
	public void update(final DzTile tile)
		{
		tile.getTileData().tileType = tileType;
		}

	@Override
	public void typeChanged(final TileType newTileType)
		{
		tileType = newTileType;
		updateButtonSelection();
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
	}
