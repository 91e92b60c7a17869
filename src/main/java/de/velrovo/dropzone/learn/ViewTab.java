/*
 * Builds the learn dialog tab where a tile's name, group, description, destination, icon and color
 * are edited. startup copies the tile's TileData into the controls and keeps a copy of each value.
 * hasChanged compares the controls with those copies, and update writes the controls back into the
 * TileData. The chosen icon id and color string live in the user data of the preview ImageView and
 * Rectangle; selectIcon and selectColor set them, and the popup handlers and typeChanged call
 * those methods too. Destination choices are handled by list index, 0 to 2, in the same order in
 * every method.
 */
package de.velrovo.dropzone.learn;

import de.velrovo.dropzone.ColorGridPopup;
import de.velrovo.dropzone.ColorManager;
import de.velrovo.dropzone.DestinationType;
import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.DzTile;
import de.velrovo.dropzone.IconGridPopup;
import de.velrovo.dropzone.IconManager;
import de.velrovo.dropzone.TileData;
import de.velrovo.dropzone.TileType;
import de.velrovo.dropzone.groups.GroupInfo;

import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;

/**
 *
 * The view tab shows and edit iconId, colors and tile name
 *
 */
public class ViewTab extends Tab implements ITabUpdater {

  /**
   * Side length of the square icon and color previews; the popups open 10 pixels to the right of
   * it.
   */
  static private final double TILE_WIDTH = 75;
  static private final double TEXT_WIDTH = 200;
  static private final double TEXT_HEIGHT = 60;

  private ImageView displayIcons;
  private Rectangle displayColors;
  private final TextField nameField;
  /**
   * Values captured by startup; hasChanged compares the current controls against them.
   */
  private String initialName;
  private String initialMemo;
  private Integer initialIcon;
  private String initialColor;
  /**
   * Set from the tile in startup; typeChanged applies its icon and color presets only when this is
   * true.
   */
  private boolean isNew;
  private final TextArea memoField;
  private final ComboBox groupSelection;
  private final ComboBox destSelection; // type of storage store target
  private String initialGroup;
  private int initialDestination; // remember the initialized destination

  public ViewTab(final LearnDlg parentDlg) {
    super();
    setText(Dropzone.getString("lrnViewTab"));
    GridPane grid = new GridPane();

    Label label = new Label(Dropzone.getString("lrnViewDescription"));
    label.getStyleClass().add("LrnDescription");
    label.setMinWidth(500);
    grid.add(label, 0, 0, 3, 1);

    Label label2 = new Label(Dropzone.getString("lrnViewSubDescription"));
    label2.getStyleClass().add("LrnSubDescription");
    label2.setWrapText(true);
    label2.setPrefWidth(400);
    grid.add(label2, 0, 1, 3, 1);

    Label nameLabel = new Label(Dropzone.getString("name"));
    grid.add(nameLabel, 0, 2);
    nameField = new TextField();
    nameField.setPrefWidth(TEXT_WIDTH);
    grid.add(nameField, 1, 2, 2, 1);

    Label groupLabel = new Label(Dropzone.getString("group"));
    grid.add(groupLabel, 0, 3);
    groupSelection = buildGroupSelection();
    grid.add(groupSelection, 1, 3, 2, 1);

    Label destLabel = new Label(Dropzone.getString("lrnViewDestination"));
    grid.add(destLabel, 0, 4);
    destSelection = buildDestSelection(parentDlg);
    grid.add(destSelection, 1, 4, 2, 1);

    Label memoLabel = new Label(Dropzone.getString("desc"));
    grid.add(memoLabel, 0, 5);
    memoField = new TextArea();
    memoField.setWrapText(true);
    memoField.setPrefWidth(TEXT_WIDTH);
    memoField.setPrefHeight(TEXT_HEIGHT);
    grid.add(memoField, 1, 5, 2, 1);

    addIconPopup(grid, 6);
    addColorPopup(grid, 7);

    grid.getStyleClass().add("LrnTab");
    grid.setHgap(10);
    grid.setVgap(10);
    setContent(grid);
    setClosable(false);
    // Each time this tab is selected or deselected, the dialog's actName gets the text currently
    // in the name field.
    setOnSelectionChanged(ev -> parentDlg.actName = nameField.getText());
  }

  private ComboBox buildGroupSelection() {
    ObservableList<String> options =
      FXCollections.observableArrayList(GroupInfo.GI.getGroupNames());
    ComboBox<String> groupBox = new ComboBox(options);
    return groupBox;
  }

  /**
   * The option order defines the index mapping used by startup and update: 0 archive, 1 mail, 2
   * mail with attachment. Index 0 is selected before the listener is attached, so that first
   * selection does not reach the dialog; later selections pass the new index to
   * changeDestinationType.
   */
  private ComboBox buildDestSelection(final LearnDlg parentDlg) {
    ObservableList<String> options = FXCollections.observableArrayList(
      Dropzone.getString("lrnViewDestArchive"),
      Dropzone.getString("lrnViewDestMail"),
      Dropzone.getString("lrnViewDestMailAttach"));
    ComboBox<String> destBox = new ComboBox(options);
    destBox.getSelectionModel().select(0);
    destBox.getSelectionModel().selectedItemProperty().addListener(
      (action, oldValue, newValue) -> parentDlg.changeDestinationType(
      destBox.getSelectionModel().getSelectedIndex()));
    return destBox;
  }

  private void addIconPopup(GridPane grid, int line) {
    Label iconLabel = new Label(Dropzone.getString("lrnViewIcon"));
    grid.add(iconLabel, 0, line);
    BorderPane iconPane = new BorderPane();
    iconPane.setPrefSize(TILE_WIDTH, TILE_WIDTH);
    iconPane.getStyleClass().add("dzIconList");
    // Shows icon 0 as a placeholder; its user data, read on click and in hasChanged, is only set
    // once selectIcon runs, normally from startup.
    displayIcons = IconManager.getInstance().getIcon(0);
    iconPane.setCenter(displayIcons);
    iconPane.setOnMouseClicked(e -> {
      IconGridPopup popup = new IconGridPopup();
      Point2D pos
        = displayIcons.localToScreen(TILE_WIDTH + 10, 0.0);
      popup.selectIconId(iconPane, selectIconEvent,
        (Integer) displayIcons.getUserData(), pos.getX(), pos.getY());
    });
    grid.add(iconPane, 1, line);
  }

  private void addColorPopup(GridPane grid, int line) {
    Label colorLabel = new Label(Dropzone.getString("lrnViewColor"));
    grid.add(colorLabel, 0, line);
    BorderPane colorPane = new BorderPane();
    colorPane.setPrefSize(TILE_WIDTH, TILE_WIDTH);
    colorPane.setStyle("-fx-background-color: #909090"); // todo: CSS
    displayColors = new Rectangle(TILE_WIDTH, TILE_WIDTH,
      Paint.valueOf("808080"));
    colorPane.setCenter(displayColors);
    // Unlike the icon preview, the click handler sits on the rectangle itself rather than on the
    // surrounding pane.
    displayColors.setOnMouseClicked(e -> {
      ColorGridPopup popup = new ColorGridPopup();
      Point2D pos
        = displayColors.localToScreen(TILE_WIDTH + 10, 0.0);
      popup.selectColor(colorPane, selectColorEvent,
        (String) displayColors.getUserData(), pos.getX(), pos.getY());
    });
    grid.add(colorPane, 1, line);
  }

  /**
   * Copies the image of the given icon id into the existing preview instead of replacing the node,
   * and stores the id as user data so hasChanged and update can read it back.
   */
  private void selectIcon(int iconId) {
    displayIcons.setImage(IconManager.getInstance().getIcon(iconId).getImage());
    displayIcons.setUserData(iconId);
  }

  /**
   * The color string must be accepted by Paint.valueOf; the raw string is kept as user data for
   * comparison and for writing back.
   */
  private void selectColor(String color) {
    displayColors.setFill(Paint.valueOf(color));
    displayColors.setUserData(color);
  }

  private void selectGroup(String group) {
    groupSelection.getSelectionModel().select(group);
  }

  /**
   * Popup buttons carry their icon id as user data; the handler reads it from the clicked button
   * and applies it to the preview.
   */
  private final EventHandler selectIconEvent
    = new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        Button bt = (Button) event.getTarget();
        int iconId = (int) bt.getUserData();
        selectIcon(iconId);
      }
    };

  /**
   * Same pattern as the icon handler, with a color string as the button's user data.
   */
  private final EventHandler selectColorEvent
    = new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        Button bt = (Button) event.getTarget();
        String color = (String) bt.getUserData();
        selectColor(color);
      }
    };

  @Override
  public void startup(DzTile tile) {
    // Must run before hasChanged or update, since those read the preview user data and the initial
    // values set here.
    TileData data = tile.getTileData();
    isNew = tile.isNew();
    nameField.setText(data.name);
    initialName = data.name;
    memoField.setText(data.description);
    initialMemo = data.description;
    selectIcon(data.iconId);
    initialIcon = data.iconId;
    selectColor(data.color);
    initialColor = data.color;
    selectGroup(data.group);
    initialGroup = data.group;
    // Maps the stored destination type to its list index; any type other than the two mail kinds
    // becomes 0, archive.
    switch (data.destType) {
      case MAIL ->
        initialDestination = 1;
      case MAIL_WITH_ATTACHMENT ->
        initialDestination = 2;
      default ->
        initialDestination = 0;
    }
    destSelection.getSelectionModel().select(initialDestination);
  }

  @Override
  public void destinationChanged(int newType) {
    // ignore in view Tab
  }

  @Override
  public boolean hasChanged() {
    // Any single differing field makes the tab report a change. The destination is compared by
    // list index; for example, an initial MAIL (1) against a current selection of 2 gives true.
    return !nameField.getText().equals(initialName)
      || !memoField.getText().equals(initialMemo)
      || !((Integer) displayIcons.getUserData()).equals(initialIcon)
      || !((String) displayColors.getUserData()).equals(initialColor)
      || !((String) groupSelection.getSelectionModel().getSelectedItem()).
        equals(initialGroup)
      || destSelection.getSelectionModel().getSelectedIndex()
      != initialDestination;
  }

  @Override
  public void update(DzTile tile) {
    TileData data = tile.getTileData();
    data.name = nameField.getText();
    String txt = memoField.getText();
    // \R matches each line break sequence, with CR LF counted as one, so "a\r\nb" becomes "a b"
    // and the description stays on one line.
    txt = txt.replaceAll("\\R", " "); // convert carriage return and line feeds
    data.description = txt;
    data.color = (String) displayColors.getUserData();
    data.iconId = (Integer) displayIcons.getUserData();
    data.group = (String) groupSelection.getSelectionModel().getSelectedItem();
    // An index outside 0 to 2, such as -1 with nothing selected, matches no case and leaves
    // destType as it was.
    switch (destSelection.getSelectionModel().getSelectedIndex()) {
      case 0 ->
        data.destType = DestinationType.ARCHIVE;
      case 1 ->
        data.destType = DestinationType.MAIL;
      case 2 ->
        data.destType = DestinationType.MAIL_WITH_ATTACHMENT;
    }
  }

  @Override
  public void maskChanged(String newMask, String newGuid) {
    // ignore in view tab
  }

  @Override
  public void fileChanged(Map<String, String> newIndexData) {
    // ignore in view tab
  }

  @Override
  public void typeChanged(TileType newTileType) {
    // Presets apply only to tiles still being created, so editing an existing tile keeps its
    // chosen look; types not listed keep the current icon and color.
    if (isNew) {
      switch (newTileType) {
        case Store ->
          {
            selectIcon(9);
            selectColor(ColorManager.getInstance().getColor(12));
          }
        case Search ->
          {
            selectIcon(15);
            selectColor(ColorManager.getInstance().getColor(6));
          }
        case Script ->
          {
            selectIcon(14);
            selectColor(ColorManager.getInstance().getColor(9));
          }
        case Draft ->
          {
            selectIcon(12);
            selectColor(ColorManager.getInstance().getColor(3));
          }
      }
    }
    // The destination list is usable only for Draft tiles; for every other type it is disabled but
    // keeps its selection.
    boolean enableDestType = newTileType.equals(TileType.Draft);
    destSelection.setDisable(!enableDestType);
  }

}
