/*
 * Shows a modal dialog in which a tile's settings are edited across a row of tabs, then either
 * saves or discards them. The constructor snapshots the tile data and shows a loading scene.
 * showAndWait restores the last window geometry and schedules the real scene on the JavaFX thread.
 * Each tab implements ITabUpdater, and the dialog passes type, mask, file and destination changes
 * on to every tab in display order. On close, Save asks each tab whether it changed and lets
 * changed tabs write into the tile before it is saved. Abort resets the tile data to the snapshot.
 */
package de.velrovo.dropzone.learn;

import de.velrovo.dropzone.DestinationType;
import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.DzTile;
import de.velrovo.dropzone.Help;
import de.velrovo.dropzone.IconManager;
import de.velrovo.dropzone.TileType;
import de.velrovo.dropzone.analyzer.Chain;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LearnDlg extends Stage  {

	private static  final Logger log = LogManager.getLogger(LearnDlg.class.getName());

    public static final double tabWidth = 80.0;

    private Scene scene;
    private final DzTile tile;
    /**
     * Window size and position are static, so they carry over to the next dialog opened in the
     * same process; -1 means no position has been stored yet.
     */
    private static double lastWidth = 800;
    private static double lastHeight = 600;
    private static double lastLeft = -1;
    private static double lastTop = -1;

    /**
     * Static guard so that only one learn dialog can be shown at a time.
     */
    private static boolean isActive = false;
	/**
	 * Empty until buildScene runs, so change notifications sent before then reach no tab.
	 */
	private final List<ITabUpdater> tabs  = new ArrayList<>();

    /**
     * File opened in the desktop editor the first time the type becomes Draft, then cleared so it
     * opens only once per dialog.
     */
    private File pendingViewFile;


	private boolean wasAborted = false;

	private File file;
	public String actName;

	public LearnDlg(Stage owner, DzTile tile) {
		this.actName = tile.getName();
		this.tile = tile;

		// get file
		this.pendingViewFile = tile.getFile();
		this.file = pendingViewFile;

		// copy source data
		tile.getTileData().mark();

		// other properties
		this.setTitle(Dropzone.getString("lrnTitle") + " - " + tile.getName());
		this.initStyle(StageStyle.UTILITY);
		this.initModality(Modality.APPLICATION_MODAL);
		this.initOwner(owner);

        // set a loading scene
        this.setScene(buildStartScene());

	}

	public boolean wasAborted() {
		return wasAborted;
	}


	/**
	 * Returns at once, showing nothing, when another learn dialog is already open. The finally
	 * block clears the guard and the help context even if showing fails.
	 */
	@Override
	public void showAndWait() {
		if (isActive) {
			return;
		}
		try {
			Help.setDialog("tile");
			isActive = true;
			// init location
			if (lastTop >=0)
				this.setY(lastTop);
			if (lastLeft >=0)
				this.setX(lastLeft);
			this.setResizable(true);
			init();
			this.setWidth(lastWidth);
			// Set one below the stored height here; init sets the stored height again once the
			// real scene is in place.
			this.setHeight(lastHeight-1);
			super.showAndWait();

			// on close save the size
			lastWidth = this.getWidth();
			lastHeight = this.getHeight();
			lastTop = this.getY();
			lastLeft = this.getX();
		} finally {
			isActive = false;
			Help.setDialog(null);
		}
	}

	/**
	 * Builds the tabbed scene later on the JavaFX thread, replacing the loading scene. It then
	 * applies the tile's current type, which is the call that opens the pending file when the tile
	 * is already a Draft.
	 */
	private void init()  {
			// init behaviour
			Platform.runLater(()-> {
				scene = buildScene();
				changeTileType(tile.getTileData().tileType);
				this.setScene(scene);
				this.setHeight(lastHeight);
				// set help
		        scene.addEventFilter(KeyEvent.KEY_PRESSED, (KeyEvent event) -> {
					if (event.getCode() == KeyCode.F1) {
						Help.show("tile");
					}
				});
			});
	}

	/**
	 * Notifies all tabs of the new type after the optional editor launch. A failed launch is only
	 * logged, and the file is cleared either way.
	 */
	public void changeTileType(TileType newTileType) {
		if (this.pendingViewFile != null && newTileType == TileType.Draft) {
			try {
				Desktop.getDesktop().edit(this.pendingViewFile);
			} catch (IOException | UnsupportedOperationException ex) {
				// just warn and continue
				log.warn("Cannot activate file application",ex);
			}
			this.pendingViewFile = null;
		}

		for (ITabUpdater tab : tabs) {
			tab.typeChanged(newTileType);
		}
	}


	public void changeMask(String newMask,String newGuid) {
		for (ITabUpdater tab : tabs) {
			tab.maskChanged(newMask,newGuid);
		}
	}

	public void updateFile() {
		changeFile(this.file);
	}


	public File getSourceFile() {
		return file;
	}

	/**
	 * Runs the analyzer chain on the new file, passing the previous clipboard text from the tile's
	 * index data. indexData must therefore be non-null, and every tab receives the result.
	 */
	public void changeFile(File file) {
		this.file = file;
		String oldClipText = tile.getTileData().indexData.get("Clipboard.ALL");
		Map<String,String> fileData = Chain.getInstance().analyze(file,oldClipText,null);
		for (ITabUpdater tab : tabs) {
			tab.fileChanged(fileData);
		}
	}

	/**
	 * Maps tab index 0, 1 and 2 to archive, mail and mail with attachment. Any other value keeps
	 * the current destination, but tabs are still notified.
	 */
	public void changeDestinationType(int tabType) {
		switch (tabType) {
			case 0 -> tile.getTileData().destType = DestinationType.ARCHIVE;
			case 1 -> tile.getTileData().destType = DestinationType.MAIL;
			case 2 -> tile.getTileData().destType = DestinationType.MAIL_WITH_ATTACHMENT;
			default -> {
				// just stay
			}
		}
		for (ITabUpdater tab : tabs) {
			tab.destinationChanged(tabType);
		}
	}

	private Scene buildScene() {

		BorderPane table = new BorderPane();

		// buttons
		Node footer = buildOkAbort();
		table.setBottom(footer);

		table.setCenter(buildTab());
		Scene newScene = new Scene(table);

		// css must be injected again to work as it is a new scene
		String styleSheet = Dropzone.class.getResource("main.css").toExternalForm();
		newScene.getStylesheets().add(styleSheet);
		return newScene;
	}

	private Scene buildStartScene() {
		BorderPane table = new BorderPane();
		Label label = new Label(Dropzone.getString("loading"));
		table.setCenter(label);
		table.getStyleClass().add("LrnTab");
		Scene newScene = new Scene(table);
		// css must be injected again to work as it is a new scene
		String styleSheet = Dropzone.class.getResource("main.css").toExternalForm();
		newScene.getStylesheets().add(styleSheet);
		return newScene;
	}

	/**
	 * Each tab is started with the tile before it is registered, and registration order equals
	 * display order, which is also the order in which changes are passed on.
	 */
	private TabPane buildTab() {
		TabPane pane = new TabPane();

		pane.setTabMaxWidth(tabWidth);
		pane.setTabMinWidth(tabWidth);

		SelectTab selectTab = new SelectTab(this);
		selectTab.startup(this.tile);
		tabs.add(selectTab);

		ViewTab viewTab = new ViewTab(this);
		viewTab.startup(this.tile);
		tabs.add(viewTab);

		MaskTab maskTab = new MaskTab(this);
		maskTab.startup(this.tile);
		tabs.add(maskTab);

		ActivateTab activateTab = new ActivateTab(this);
		activateTab.startup(this.tile);
		tabs.add(activateTab);

		ItemsTab itemsTab = new ItemsTab(this);
		itemsTab.startup(this.tile);
		tabs.add(itemsTab);

		MapTab mapTab = new MapTab(this);
		mapTab.startup(this.tile);
		tabs.add(mapTab);

		WorkflowTab flowTab = new WorkflowTab(this);
		flowTab.startup(this.tile);
		tabs.add(flowTab);

		DestinationTab destTab = new DestinationTab(this);
		destTab.startup(this.tile);
		tabs.add(destTab);

		pane.getTabs().add(selectTab);
		pane.getTabs().add(viewTab);
		pane.getTabs().add(maskTab);
		pane.getTabs().add(activateTab);
		pane.getTabs().add(itemsTab);
		pane.getTabs().add(mapTab);
		pane.getTabs().add(flowTab);
		pane.getTabs().add(destTab);

		return pane;
	}

	private Node buildOkAbort() {
		AnchorPane root = new AnchorPane();

		HBox box = new HBox();
		box.setSpacing(5.0);

		Button help = new Button("", IconManager.getInstance().getHelpIcon());
		help.setMaxWidth(help.getHeight());
		help.getStyleClass().add("HelpButton");
		help.setOnAction((ActionEvent event) -> Help.show("tile"));

		Label info = new Label(Dropzone.versionInfo);
		info.setPrefWidth(640.0);

		Button ok = new Button(Dropzone.getString("savebutton"));
		ok.setMinWidth(80.0);
		ok.setOnAction((ActionEvent event) -> {
			closeLearnDialog(true);
		});

		Button abort = new Button(Dropzone.getString("abortbutton"));
		abort.setMinWidth(80.0);
		abort.setOnAction((ActionEvent event) -> {
			closeLearnDialog(false);
		});

		box.getChildren().addAll(ok, abort);
		box.getStyleClass().add("RegExFooter");

		root.getChildren().addAll(help,info,box);
		root.getStyleClass().add("RegExFooter");

		AnchorPane.setRightAnchor(box, 0.0);
		AnchorPane.setLeftAnchor(help, 5.0);
		AnchorPane.setLeftAnchor(info, 50.0);
		AnchorPane.setBottomAnchor(box, 0.0);
		AnchorPane.setBottomAnchor(help, 5.0);
		AnchorPane.setBottomAnchor(info, 5.0);
		return root;
	}

	/**
	 * The group is captured before saving so a change can trigger a refresh of the main tile view.
	 * Save writes and updates the tile only when some tab reported a change. Abort resets the tile
	 * data to its marked state.
	 */
	private void closeLearnDialog(boolean withSave) {
		wasAborted = !withSave;
		if (withSave) {
			String origGroup = this.tile.getTileData().group;
			if (saveTileData()) {
				this.tile.save();
				this.tile.update();
				String newGroup = this.tile.getTileData().group;
				if (!origGroup.equals(newGroup)) {
					// the group changed and this may change the filter conditions.
					Dropzone.getMainController().refreshTilesView();
				}
			}
		} else {
			this.tile.getTileData().reset();
		}
		this.hide();
	}

	/**
	 * Marks the tile data, then asks every tab without stopping early, so each changed tab writes
	 * its values. It returns true if at least one tab changed.
	 */
	private boolean saveTileData() {
		boolean hasChanged = false;
		this.tile.getTileData().mark();
		for (ITabUpdater tab : tabs) {
			if (tab.hasChanged()) {
				hasChanged = true;
				tab.update(this.tile);
			}
		}
		return hasChanged;
	}
}
