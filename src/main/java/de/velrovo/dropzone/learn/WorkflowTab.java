/*
 * Builds the learn dialog tab where a Store tile's workflow steps are edited as a list of
 * FxWorkflowNode rows beside a variable pane. startup fills the rows from the tile's WorkflowData
 * array, and the add button appends empty rows. update writes the rows back, leaving out rows that
 * cutout skips. Text dragged from the variable pane or from the rows is dropped into row fields,
 * where the target's user data decides which part of a "Kind (Id)" entry is inserted. Template
 * names are read once and shared by all instances.
 */
package de.velrovo.dropzone.learn;

import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.DzTile;
import de.velrovo.dropzone.IconManager;
import de.velrovo.dropzone.TileData;
import de.velrovo.dropzone.TileType;
import de.velrovo.dropzone.helper.DropZoneHelper;
import de.velrovo.dropzone.ix.Connect;
import de.velrovo.dropzone.workflow.FxWorkflowNode;
import de.velrovo.dropzone.workflow.WorkflowData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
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
 *
 * Show the tab with workflow definition
 *
 */
public class WorkflowTab extends Tab implements ITabUpdater {

  private final LearnDlg parent;
  /**
   * Shared by all instances and filled on first construction; later tabs reuse the list without
   * reading it again.
   */
  private static List<String> templateNames = null;
  private final GridPane items;
  private final List<FxWorkflowNode> nodes = new ArrayList<>();
  /**
   * Next free grid row for addLine; rows are only appended, never removed.
   */
  private int itemCount = 0;
  private final FilteredVarPane varPane;
  /**
   * Localized label for the deleted template; it is appended to the template list and used in
   * cutout to skip rows.
   */
  private String deletedTemplate;

  public WorkflowTab(final LearnDlg parent) {
    super();
    this.parent = parent;
    prepareTemplateNames();
    setText(Dropzone.getString("lrnWorkflowTab"));

    HBox hbox = new HBox();
    GridPane grid = new GridPane();
    grid.setVgap(5);
    grid.setPadding(new Insets(5.0, 5.0, 5.0, 5.0));

    Label label = new Label(Dropzone.getString("lrnWorkflowDescription"));
    label.getStyleClass().add("LrnDescription");
    grid.add(label, 0, 0, 3, 1);

    Label label2 = new Label(Dropzone.getString("lrnWorkflowSubDescription"));
    label2.getStyleClass().add("LrnSubDescription");
    label2.setWrapText(true);
    label2.setPrefWidth(400);
    label2.setMinHeight(50);
    grid.add(label2, 0, 1, 3, 1);

    Button addFlow = new Button(Dropzone.getString("lrnWorkflowAddItem"),
      IconManager.getInstance().getNewIcon());
    addFlow.setOnAction((e) -> {
      addLine(new WorkflowData(""));
    });
    grid.add(addFlow, 0, 2, 3, 1);

    ScrollPane scroll = new ScrollPane();
    scroll.setFitToHeight(true);
    scroll.setFitToWidth(true);
    scroll.setPrefHeight(2000);
    scroll.setPrefWidth(800);
    items = new GridPane();
    items.setVgap(15);
    items.setHgap(5);
    items.getStyleClass().add("LrnIndex");
    scroll.setContent(items);
    grid.add(scroll, 0, 4);
    varPane = new FilteredVarPane(parent,
      "lrnItemsSelection", onDragDetected);
    hbox.getChildren().addAll(grid, varPane);
    hbox.setSpacing(10);
    hbox.getStyleClass().add("LrnCtrl");
    setContent(hbox);
    setClosable(false);
  }

  private void prepareTemplateNames() {
    deletedTemplate = Dropzone.getString("lrnWorkflowDeleted");
    if (templateNames == null) {
      try {
        // On success the deleted label is added to the end of the fetched list. On failure a
        // single error entry is stored instead, and because the field is then non-null the read is
        // not retried.
        templateNames = Connect.getInstance().getWorkflowNames();
        templateNames.add(deletedTemplate);
      } catch (DropZoneError ex) {
        templateNames = new ArrayList<>();
        templateNames.add("Cannot read Workflow List");
      }
    }
  }

  @Override
  public void startup(DzTile tile) {
    TileData data = tile.getTileData();
    // The variable pane is only initialized when the tile has index data; the workflow rows are
    // filled either way.
    if (data.indexData != null) {
      varPane.startup(data, false);
    }
    fillup(data.workflowData);
  }

  @Override
  public boolean hasChanged() {
    // Returns true as soon as any row reports a change; with no rows the tab counts as unchanged.
    for (FxWorkflowNode data : nodes) {
      if (data.hasChanged()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void update(DzTile tile) {
    tile.getTileData().workflowData = cutout();
    // The flag is set on every update, whether or not any row differs.
    tile.getTileData().workflowDataChanged = true;
  }

  @Override
  public void destinationChanged(int newType) {
    // ignore in workflow tab
  }

  @Override
  public void maskChanged(String newMask, String newGuid) {
    // ignore
  }

  @Override
  public void fileChanged(Map<String, String> newIndexData) {
    // ignore
  }

  @Override
  public void typeChanged(TileType newTileType) {
    boolean isStore = newTileType.equals(TileType.Store);
    // Workflow editing applies only to Store tiles; the whole tab is disabled for any other type.
    setDisable(!isStore);
  }

  private final EventHandler onDragDetected
    = new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent t) {
        // Label sources supply their user data, and ListView sources supply all selected items
        // joined without a separator. If the text stays empty no drag starts, but the press event
        // is consumed in both cases.
        String dragText = "";
        Node source = (Node) t.getSource();
        if (source instanceof Label label) {
          dragText = (String) label.getUserData();
        } else if (source instanceof ListView list) {
          ObservableList<String> items = list.getSelectionModel().getSelectedItems();
          StringBuilder buf = new StringBuilder();
          for (String item : items) {
            buf.append(item);
          }
          dragText = buf.toString();
        }
        if (dragText.length() > 0) {
          Dragboard db = source.startDragAndDrop(TransferMode.ANY);
          ClipboardContent content = new ClipboardContent();
          content.putString(dragText);
          db.setContent(content);
        }
        t.consume();
      }
    };

  private final EventHandler<DragEvent> onDragOver = (event) -> {
    // Only string payloads are accepted, and only as a copy.
    if (event.getDragboard().hasString()) {
      event.acceptTransferModes(TransferMode.COPY);
    }
    event.consume();
  };

  private final EventHandler<DragEvent> onDragDropped = (event) -> {
    Dragboard db = event.getDragboard();
    boolean success = false;
    if (db.hasString()) {
      // The dragged string is passed through DropZoneHelper.unpack before use.
      String dropText = DropZoneHelper.unpack(db.getString());
      // todo: check data types transfered
      if (event.getSource() instanceof TextField) {
        // split primary property
        TextField dest = (TextField) event.getSource();
        // User data 2 appends the built item to the field's existing text; values 0 and 1 replace
        // the text.
        if ((Integer) dest.getUserData() == 2) {
          // machine readable item
          String actText = dest.getText();
          actText += buildItem(dropText, (Integer) dest.getUserData());
          dest.requestFocus();
          dest.setText(actText);
          dest.positionCaret(actText.length()); // todo: not working?
        } else {
          dest.setText(buildItem(dropText, (Integer) dest.getUserData()));
        }
      } else {
        // trigger action
        TextArea dest = (TextArea) event.getSource();
        // Inserts at the caret: text "abc" with caret 1 and a drop of "X" gives "aXbc"; a negative
        // caret appends at the end instead.
        int pos = dest.getCaretPosition();
        String format = dest.getText();
        if (pos < 0) { // javaFX bug?
          format += dropText;
        } else {
          format = format.substring(0, pos) + dropText + format.substring(pos);
        }
        dest.setText(format);
      }
      success = true;
    }
    event.setDropCompleted(success);
    event.consume();
  };

  private void addLine(WorkflowData data) {
    FxWorkflowNode flowNode = new FxWorkflowNode(data, templateNames, onDragDetected, onDragOver, onDragDropped);
    // Each row takes the next grid row and is also kept in nodes, whose order cutout follows.
    items.add(flowNode, 0, itemCount++);
    nodes.add(flowNode);
  }

  private void fillup(WorkflowData[] flowData) {
    if (flowData != null) {
      for (WorkflowData flow : flowData) {
        addLine(flow);
      }
    }
  }

  private WorkflowData[] cutout() {
    List<WorkflowData> activeDefinitions = new ArrayList<>();
    for (FxWorkflowNode node : nodes) {
      String part = node.getData().toString();
      // Rows whose text starts with the deleted label, or equals "|||", are left out; the rest
      // keep their order.
      if (part.startsWith(deletedTemplate) || part.equals("|||")) {
        // ignore
      } else {
        activeDefinitions.add(node.getData());
      }
    }
    return activeDefinitions.toArray(WorkflowData[]::new);
  }

  private String buildItem(String text, Integer valuePart) {
    // text = Kind (Id)
    int bracket = text.indexOf(" (");
    if (bracket > 0) {
      switch (valuePart) {
        case 0 ->
          text = text.substring(0, bracket).trim();
        case 1 ->
          text = text.substring(bracket + 3, text.length() - 1).trim();
        case 2 ->
          text = "{" + text.substring(0, bracket).trim() + "}";
      }
    }
    return text;
  }

}
