/*
 * Shows a label, a filter field, a list of variable names and buttons for regex configuration and
 * for choosing a source file. startup rebuilds the list from a tile's index data values and,
 * optionally, the mask's index lines. Typing in the filter shows a case-insensitive filtered view.
 * Double-clicking an item shows a tooltip for eight seconds listing the tiles that use it. Drag
 * starts are handled by the handler the owner passes in, and file changes go back to the parent
 * dialog.
 */
package de.velrovo.dropzone.learn;

import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.DzUtils;
import de.velrovo.dropzone.TileData;
import de.velrovo.dropzone.ix.Connect;
import de.velrovo.dropzone.ix.IndexLine;
import de.velrovo.dropzone.regex.ConfigDlg;

import java.io.File;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Duration;

public class FilteredVarPane extends VBox {

	private final TextField filterVars;
	private final ListView<String> varList;
	private ObservableList<String> items;
	private final Button loadButton;
	private final LearnDlg parent;
	private final Button regExButton;
	private final Tooltip tooltip;
	/**
	 * Timer that hides the double-click tooltip after 8000 ms.
	 */
	private final PauseTransition pt;
	
	public FilteredVarPane(LearnDlg parent, String header, EventHandler<MouseEvent> onDragDetected) {
		this.parent = parent;
		setSpacing(10.0);
		Label label = new Label(Dropzone.getString(header)); //$NON-NLS-1$
		tooltip = new Tooltip();
		tooltip.setWrapText(true);
		tooltip.setMaxWidth(250.00);
		filterVars = new TextField();
		filterVars.setPromptText(Dropzone.getString("lrnPromptFilterVars")); //$NON-NLS-1$
		filterVars.textProperty().addListener((observable, oldValue, newValue) -> refilter(newValue));
		loadButton = new Button(Dropzone.getString("rxSource")); //$NON-NLS-1$
		loadButton.setPrefWidth(80.0);
		loadButton.setOnAction(event -> reloadFile());
		regExButton = new Button(Dropzone.getString("configregex")); //$NON-NLS-1$
		regExButton.setOnAction(event -> { //
			// parent.updateFile runs after the dialog closes, whatever the user did in it.
			ConfigDlg regexConfig = new ConfigDlg(Dropzone.getStage(), parent.getSourceFile());
			regexConfig.showAndWait();
			parent.updateFile();
		});
		HBox box = new HBox();
		box.getChildren().addAll(regExButton, loadButton);
		box.setSpacing(5.0);
		HBox.setHgrow(filterVars, Priority.ALWAYS);
		pt = new PauseTransition(Duration.millis(8000));
		varList = new ListView<>();
		varList.setPrefHeight(1000.0);
		varList.setPrefWidth(600.0);
		varList.setOnDragDetected(onDragDetected);
		// Any click first closes an open tooltip and stops its timer, so an earlier timer cannot
		// hide a newly shown tooltip.
		varList.setOnMouseClicked(ev -> {
			if (tooltip.isShowing()) {
				pt.stop();
				tooltip.hide();
			}
			if (ev.getButton() == MouseButton.PRIMARY && ev.getClickCount() == 2) {
				String item = varList.getSelectionModel().getSelectedItem();
				if (item == null) {
					return;
				}
				Point2D p = varList.localToScreen(ev.getX(), ev.getY());
				// Only the first space-separated token is looked up, so "Grp.1 ( Name )" looks up
				// "Grp.1".
				String[] parts = item.split(" ", 2); //$NON-NLS-1$
				String itemList = DzUtils.listTiles(parts[0]);
				if (itemList.isBlank()) {
					itemList = Dropzone.getString("lrnNotUsed"); //$NON-NLS-1$
				}
				tooltip.setText(itemList);
				tooltip.setAutoHide(false);
				tooltip.show(varList, p.getX(), 	p.getY());
				pt.setOnFinished(finished -> tooltip.hide());
				pt.play();
			}
		});
		
		getChildren().addAll(label, filterVars, varList, box);
		getStyleClass().add("LrnCtrl"); //$NON-NLS-1$
	}
	
	private void reloadFile() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Dropzone.getString("lrnFileOpen")); //$NON-NLS-1$
		File selection = fileChooser.showOpenDialog(Dropzone.getStage());
		if (selection != null) {
			parent.changeFile(selection);
		}
	}
	
	/**
	 * Builds a fresh list on each call, and the list view shows it unfiltered.
	 */
	public void startup(TileData tileData, boolean withIndexLines) {
		items = FXCollections.observableArrayList();
		addIndexDataValues(tileData);
		if (withIndexLines) {
			addIndexLines(tileData);
		}
		varList.setItems(items);
	}

	private void refilter(String filter) {
		String lowerFilter = filter.toLowerCase();
		// The filtered view wraps the list that is current at this moment; a later startup
		// replaces it.
		varList.setItems(items.filtered(string -> string.toLowerCase().contains(lowerFilter)));
		varList.getSelectionModel().clearSelection();
	}

	private void addIndexDataValues(TileData data) {
		// Replaces items, so it must run before addIndexLines, which appends to this list.
		items = DzUtils.getIndexDataValues(data);
	}
	
	/**
	 * Adds each index line as "Grp.<i> ( displayName )" with a zero-based i; a DropZoneError adds
	 * none.
	 */
	private void addIndexLines(TileData data) {
		try {
			List<IndexLine> lines = Connect.getInstance().getIndexLines(data.maskGuid);
			for (int i = 0; i < lines.size(); i++) {
				String value = "Grp." + i + " ( " + lines.get(i).displayName + " )"; //$NON-NLS-1$ //$NON-NLS-2$
				items.add(value);
			}
		} catch (DropZoneError e) {
		}
	}
	
}
