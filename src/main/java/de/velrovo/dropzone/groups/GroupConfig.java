/*
 * Runs a modal dialog for editing the configured groups, where each group has a name, icon, color,
 * database channel, SQL query, result column names and a display template. The left list works on
 * copies from GroupInfo.GI; selecting an entry calls select, which first writes the UI fields back
 * into the previously bound group (actGroup) and then loads the new one. The work area re-runs the
 * query on each key release in the query field and renders a live preview from the result row and
 * the template. Saving hides the stage, commits the UI, renames groups, updates GroupInfo.GI,
 * serializes it through Connect and refreshes the main view. Static fields keep the window size
 * and position across instances and block a second concurrent showAndWait.
 */
package de.velrovo.dropzone.groups;

import de.velrovo.dropzone.ColorGridPopup;
import de.velrovo.dropzone.ColorManager;
import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.Help;
import de.velrovo.dropzone.IconGridPopup;
import de.velrovo.dropzone.IconManager;
import de.velrovo.dropzone.ix.Connect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.control.skin.TextAreaSkin;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.HitInfo;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is the configuration dialog for the groups.
 */
public class GroupConfig extends Stage
{
    /**
     * Preview tiles and the icon and color panes are drawn as squares of this size.
     */
    private static final Logger log = LogManager.getLogger(GroupConfig.class.getName());
    private static final double TILE_WIDTH = 75;
    private final Scene scene;
    /**
     * Window geometry is static, so every instance reopens at the size and place the previous one
     * was closed with.
     */
    private static double lastWidth = 900;
    private static double lastHeight = 600;
    /**
     * A value of -1 means no position has been recorded yet, and showAndWait then leaves the stage
     * at its default placement.
     */
    private static double lastLeft = -1;
    private static double lastTop = -1;
    /**
     * Set only while a dialog of this class is showing, across all instances; showAndWait uses it
     * to refuse reentry.
     */
    private static boolean isActive = false;

    /**
     * The group whose data the work area fields currently show and edit; it stays null until the
     * first list selection.
     */
    private Group actGroup = null;
    private ListView<Group> groupList;
    /**
     * Group names present when the list was built; saving compares names against this set to find
     * names that GroupInfo.GI does not know yet.
     */
    private Set<String> rememberGroups;
    /**
     * Backing list of groupList; a drag-and-drop reorder replaces it, so handlers must read this
     * field rather than hold a reference.
     */
    private ObservableList<Group> items;
    private TextField groupName;
    private ImageView displayIcons;
    private Rectangle displayColors;
    private TextField databaseName;
    private TextArea sqlCommand;
    private TextField queryText;
    private TableView<ResultTableModel> resultTable;
    private TextArea viewTemplate;
    private Pane viewResult;
    private Button ok;
    private GridPane workarea;

    /**
     * This constructor builds the group configuration dialog.
     */
    public GroupConfig(Stage owner)
    {
	// The scene is built once per instance after the stage style, modality and owner are set, and
	// it is reused by every showAndWait.
	super();
	setTitle(Dropzone.getString("ccfgTitle"));
	initStyle(StageStyle.UTILITY);
	initModality(Modality.APPLICATION_MODAL);
	initOwner(owner);
	scene = buildScene();
	setScene(scene);
    }

    @Override
    public void showAndWait()
    {
	// A second call while any dialog of this class is open returns at once instead of showing a
	// nested dialog.
	if (isActive)
	{
	    log.info("Group config dialog is active, nothing to do.");
	    return;
	}

	// ensures isActive is really set false, even in case of an exception.
	try
	{
	    log.info("Create and show group config dialog.");
	    Help.setDialog("configgroups");
	    // Geometry is restored before the stage is shown; each of the two position coordinates is
	    // applied only if it was recorded before.
	    isActive = true;
	    setWidth(lastWidth);
	    setHeight(lastHeight);

	    if (lastTop >= 0)
		setY(lastTop);

	    if (lastLeft >= 0)
		setX(lastLeft);

	    setResizable(true);
	    // F1 opens the online help
	    scene.addEventFilter(KeyEvent.KEY_PRESSED, event ->
	    {
		if (event.getCode() == KeyCode.F1)
		{
		    Help.show("configgroups");
		}
	    });
	    // Blocks until the stage is hidden by the save or abort buttons or by closing the window;
	    // afterwards the final geometry is stored for the next instance.
	    super.showAndWait();
	    lastWidth = getWidth();
	    lastHeight = getHeight();
	    lastTop = getY();
	    lastLeft = getX();
	}
	finally
	{
	    // Runs even when showing throws, so a failed dialog cannot lock out all later ones.
	    isActive = false;
	    Help.setDialog(null);
	}
    }

    private Scene buildScene()
    {
	BorderPane table = new BorderPane();
	table.setCenter(buildWorkarea());
	table.getStyleClass().add("GroupDlg");
	table.setLeft(buildGroupList());
	table.setBottom(buildOkAbort());
	Scene newScene = new Scene(table);
	// main.css is loaded as a resource next to the Dropzone class and applies the GroupDlg and
	// footer style classes.
	String styleSheet = Dropzone.class.getResource("main.css").toExternalForm();
	newScene.getStylesheets().add(styleSheet);
	return newScene;
    }

    private Node buildOkAbort()
    {
	// The help button and version label are anchored bottom-left and the save/abort box
	// bottom-right, so the box stays on the right edge when the window is resized.
	AnchorPane root = new AnchorPane();
	HBox box = new HBox();
	box.setSpacing(5);
	Button help = new Button("", IconManager.getInstance().getHelpIcon());
	help.setMaxWidth(help.getHeight());
	help.getStyleClass().add("HelpButton");
	help.setOnAction(event -> Help.show("groups"));
	Label info = new Label(Dropzone.versionInfo);
	info.setPrefWidth(640);
	ok = new Button(Dropzone.getString("savebutton"));
	ok.setMinWidth(80);
	ok.setOnAction(event -> closeConfigDialog(true));
	Button abort = new Button(Dropzone.getString("abortbutton"));
	abort.setMinWidth(80);
	abort.setOnAction(event -> closeConfigDialog(false));
	box.getChildren().addAll(ok, abort);
	box.getStyleClass().add("RegExFooter");
	root.getChildren().addAll(help, info, box);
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
     * Both buttons hide the stage first, which returns control to showAndWait; only withSave true
     * writes anything.
     */
    private void closeConfigDialog(boolean withSave)
    {
	hide();

	if (withSave)
	{
	    log.info("Close Dialog and save data.");
	    // remember current changes on the UI to the model.
	    select(null);
	    // get all configured groups.
	    List<Group> data = groupList.getItems();
	    List<Group> result = new ArrayList<>();

	    // loop over all groups to save - except deleted ones.
	    for (Group group : data)
	    {
		// Groups flagged deleted are left out of result, so updateGroups only receives the
		// remaining ones; the flag is toggled by the delete button and can be undone before
		// saving.
		if (!group.isDeleted())
		{
		    result.add(group);
		    String initialName = group.getInitialName();
		    String name = group.getName();
		    log.debug("Save group: " + name);

		    // if name was changed, rename group.
		    if (!initialName.isEmpty() && !initialName.equals(name))
		    {
			log.info("Rename group " + initialName + " to " + name);
			Dropzone.getMainController().renameGroup(initialName, name);
		    }

		    // if it is a new group, remember it.
		    if (!rememberGroups.contains(name))
			GroupInfo.GI.addGroup(name);
		}
	    }

	    // update the group infos.
	    GroupInfo.GI.updateGroups(result);

	    // A DropZoneError from any of these steps is only logged; the dialog is already hidden and
	    // the in-memory GroupInfo.GI update above is kept.
	    try
	    {
		// update the main view and save the group configuration
		Dropzone.getMainController().addGroups(GroupInfo.GI.getActiveGroups());
		String newConfig = GroupInfo.GI.serialize();
		Connect.getInstance().saveGroupConfig(newConfig);
		Dropzone.getMainController().refreshTilesView();
	    }
	    catch (DropZoneError dze)
	    {
		log.warn("Cannot write group configuration", dze);
	    }
	}
	else
        {
	    log.info("Abort dialog.");
        }
    }

    private Node buildGroupList()
    {
	VBox box = new VBox();
	box.setSpacing(5);
	groupList = new ListView<>();
	rememberGroups = new HashSet<>();
	// The large preferred height lets the list fill the vertical space the VBox gives it.
	groupList.setPrefHeight(2000);
	groupList.setPrefWidth(150);
	// Every selection change, including a programmatic one from the add button, goes through
	// select to commit the old group and load the new one.
	groupList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
        {
            select(newValue);
        });
	// The list works on clones, so edits and deletion flags change GroupInfo.GI only when saving.
	items = FXCollections.observableArrayList(GroupInfo.GI.cloneGroups());
	groupList.setItems(items);
	groupList.setCellFactory(param -> new GroupCell());

	// remember all groups for comparison at save dialog.
	for (Group grp : items)
	    rememberGroups.add(grp.getName());

	// delete and new button.
	HBox buttons = new HBox();
	buttons.setSpacing(5);
	Button add = new Button();
	add.setGraphic(IconManager.getInstance().getNewIcon());
	add.setOnAction(event ->
        {
            // The new group is appended and selected, which loads it through select; the save
            // button stays disabled until the name listener finds a non-empty, unique name.
            Group newGroup = new Group();
            items.add(newGroup);
            groupList.getSelectionModel().select(newGroup);
            groupName.requestFocus();
            workarea.setDisable(false);
            ok.setDisable(true);
            log.debug("Add new group.");
        });
	HBox.setMargin(add, new Insets(0, 0, 10, 5));
	Button del = new Button();
	del.setGraphic(IconManager.getInstance().getDeleteIcon());
	del.setOnAction(event ->
        {
            Group selection = groupList.getSelectionModel().getSelectedItem();

            if (selection == null)
                return;

            // only mark the group as deleted.
            selection.toggleDeleted();
            // Setting the slot to null and back to the same group forces the list to redraw that
            // cell, so the deleted marker appears or vanishes at once.
            int idx = items.indexOf(selection);
            items.set(idx, null);
            items.set(idx, selection);
            log.info("Toggle deletion flag of group: " + selection.getName());
        });
	buttons.getChildren().addAll(add, del);
	box.getChildren().addAll(groupList, buttons);
	return box;
    }

    private Node buildWorkarea()
    {
	GridPane grid = new GridPane();
	// Disabled until select runs for the first time, so nothing can be edited before a group is
	// bound.
	grid.setDisable(true);
	grid.setHgap(10);
	grid.setVgap(10);
	grid.setPadding(new Insets(5, 10, 5, 10));

	// Columns are label (100), field (170), a growing middle column (100 to 2000, preferred 340)
	// and a 75-wide column for the query field.
	ColumnConstraints col1 = new ColumnConstraints(100);
	ColumnConstraints col2 = new ColumnConstraints(170);
	ColumnConstraints col3 = new ColumnConstraints(100, 340, 2000);
	col3.setHgrow(Priority.ALWAYS);
	ColumnConstraints col4 = new ColumnConstraints(75);
	grid.getColumnConstraints().addAll(col1, col2, col3, col4);

	// The add methods must run in this order, because each appends one RowConstraints entry and
	// the entry's index must match the row it styles.
	int row = 0;
	addName(grid, row++);
	addSelection(grid, row++);
	addDatabase(grid, row++);
	addSql(grid, row++);
	addResult(grid, row++);
	addView(grid, row++);
	workarea = grid;
	return grid;
    }

    private void addName(GridPane grid, int row)
    {
	Label lblName = new Label(Dropzone.getString("ccfgName"));
	grid.add(lblName, 0, row);
	groupName = new TextField();
	groupName.setPrefWidth(170);
	// Each keystroke writes the name into actGroup and refreshes its list cell. select sets
	// actGroup before it sets this text, so loading a group updates the right object.
	groupName.textProperty().addListener((observable, oldValue, newValue) ->
        {
            System.out.println(newValue);
            actGroup.setName(newValue);

            // refresh list.
            int idx = items.indexOf(actGroup);
            items.set(idx, null);
            items.set(idx, actGroup);
            // The save button is disabled when the name is empty or equals the name of any other
            // list entry; for example, with groups A and B, renaming B to A disables saving until
            // the name changes.
            boolean disabled = newValue.isEmpty();

            // enable/disable ok button.
            for (int i = 0; i < items.size(); i++)
            {
                if ((i != idx) && newValue.equals(items.get(i).getName()))
                {
                    disabled = true;
                    break;
                }
            }

            ok.setDisable(disabled);
        });
	grid.add(groupName, 1, row);

	RowConstraints rc = new RowConstraints();
	rc.setVgrow(Priority.NEVER);
	grid.getRowConstraints().add(rc);
    }

    private void addDatabase(GridPane grid, int row)
    {
	Label lblDb = new Label(Dropzone.getString("ccfgchannel"));
	grid.add(lblDb, 0, row);
	databaseName = new TextField();
	databaseName.setPrefWidth(170);
	grid.add(databaseName, 1, row);

	RowConstraints rc = new RowConstraints();
	rc.setVgrow(Priority.NEVER);
	grid.getRowConstraints().add(rc);
    }

    private void addSql(GridPane grid, int row)
    {
	Label lblSql = new Label(Dropzone.getString("ccfgsql"));
	grid.add(lblSql, 0, row);
	GridPane.setValignment(lblSql, VPos.TOP);
	// The SQL area spans columns 1 and 2, and the query field sits alone in column 3.
	sqlCommand = new TextArea();
	sqlCommand.setMinWidth(415);
	sqlCommand.setPrefWidth(415);
	sqlCommand.setPrefHeight(110);
	sqlCommand.setWrapText(true);
	queryText = new TextField();
	queryText.setPrefWidth(75);
	queryText.setMaxWidth(75);
	// Each key release re-runs the query through Connect with the current name, query text, SQL
	// and channel, so the test values follow every edit.
	queryText.setOnKeyReleased(event ->
        {
            try
            {
                String result = Connect.getInstance().getGroupInfo(groupName.getText(), queryText.getText(), sqlCommand.getText(), databaseName.getText());
                // Only the first line of the result is used; it is split on the pilcrow character
                // into column values and loaded into the table together with the group's header
                // names.
                String[] lines = result.split("\\R");

                // The guard skips the update when the split yields no lines, as it does for a
                // result made only of line breaks.
                if (lines.length > 0)
                {
                    fillTable(actGroup, lines[0].split("\u00b6"));
                    updateResultView(viewTemplate.getText());
                }

            }
            catch (DropZoneError dze)
            {
                log.info("Error reading SQL: " + dze.getMessage());
            }
        });
	GridPane.setValignment(queryText, VPos.TOP);
	grid.add(sqlCommand, 1, row, 2, 1);
	grid.add(queryText, 3, row);
	RowConstraints rc = new RowConstraints();
	rc.setVgrow(Priority.NEVER);
	grid.getRowConstraints().add(rc);
    }

    private void addResult(GridPane grid, int row)
    {
	Label lblResult = new Label(Dropzone.getString("ccfgresult"));
	grid.add(lblResult, 0, row);
	GridPane.setValignment(lblResult, VPos.TOP);
	resultTable = new TableView<>();
	resultTable.setPrefHeight(150);
	resultTable.setEditable(true);
	// Dragging a row copies a placeholder built from the row number, e.g. row 3 gives {3}, which
	// can be dropped into the view template.
	resultTable.setOnDragDetected(event ->
        {
            ResultTableModel item = resultTable.getSelectionModel().getSelectedItem();

            // do nothing, if no item is selected.
            if (item != null)
            {
                Dragboard db = resultTable.startDragAndDrop(TransferMode.COPY);
                ClipboardContent content = new ClipboardContent();
                content.putString("{" + item.getId() + "}");
                db.setContent(content);
                event.consume();
            }
        });
	TableColumn col1 = new TableColumn(Dropzone.getString("ccfgnr"));
	col1.setPrefWidth(30);
	col1.setCellValueFactory(new PropertyValueFactory<>("id"));
	TableColumn col2 = new TableColumn(Dropzone.getString("ccfgcolname"));
	col2.setPrefWidth(150);
	col2.setCellValueFactory(new PropertyValueFactory<>("name"));
	col2.setCellFactory(TextFieldTableCell.forTableColumn());
	// A committed name edit updates the row and immediately pushes the trimmed header list into
	// actGroup, so the change survives even without a later select.
	col2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ResultTableModel, String>>()
	{
	    @Override
	    public void handle(TableColumn.CellEditEvent<ResultTableModel, String> t)
	    {
		t.getTableView().getItems().get(
			t.getTablePosition().getRow()).setName(t.getNewValue());
		// move the focus back to the table.
		resultTable.requestFocus();
		// update the header names.
		actGroup.setHeader(getHeaderNames());
	    }
	});
	TableColumn col3 = new TableColumn(Dropzone.getString("ccfgtestvalues"));
	col3.setPrefWidth(340);
	col3.setCellValueFactory(new PropertyValueFactory<>("value"));
	resultTable.getColumns().addAll(col1, col2, col3);
	grid.add(resultTable, 1, row, 3, 1);
	// This is the only row allowed to grow, so extra window height goes to the result table.
	RowConstraints rc = new RowConstraints(150, 150, 2000);
	rc.setVgrow(Priority.ALWAYS);
	grid.getRowConstraints().add(rc);
    }

    private void addView(GridPane grid, int row)
    {
	Label lblResult = new Label(Dropzone.getString("ccfgview"));
	grid.add(lblResult, 0, row);
	GridPane.setValignment(lblResult, VPos.TOP);
	viewTemplate = new TextArea();
	viewTemplate.setPrefHeight(100);
	// The preview is redrawn on every template change, including the setText calls made by select
	// and by a drop.
	viewTemplate.textProperty().addListener((observable, oldValue, newValue) -> updateResultView(newValue));
	// While dragging, the caret follows the pointer so the drop handler can insert at the caret;
	// TextAreaSkin.getIndex maps the pointer to a character position, and a negative index means
	// the end of the text.
	viewTemplate.setOnDragOver(ev ->
        {
            if (ev.getDragboard().hasString())
            {
                ev.acceptTransferModes(TransferMode.COPY);
                TextAreaSkin skin = (TextAreaSkin) viewTemplate.getSkin();
                HitInfo info = skin.getIndex(ev.getX(), ev.getY());
                int insertionPoint = info.getInsertionIndex();

                if (insertionPoint < 0)
                    insertionPoint = viewTemplate.getLength();

                viewTemplate.positionCaret(insertionPoint);
            }
            ev.consume();
        });
	viewTemplate.setOnDragDropped(ev ->
        {
            int pos = viewTemplate.getCaretPosition();
            String text = ev.getDragboard().getString();
            String format = viewTemplate.getText();

            // A negative caret position appends the text; otherwise it is spliced in, e.g.
            // dropping {2} at caret 4 of "Name: " gives "Name{2}: ".
            if (pos < 0)
            {
                format += text;
            }
            else
            {
                format = format.substring(0, pos) + text + format.substring(pos);
            }

            viewTemplate.setText(format);
            ev.setDropCompleted(true);
        });
	grid.add(viewTemplate, 1, row);
	viewResult = new Pane();
	viewResult.setPrefHeight(100);
	grid.add(viewResult, 2, row);
    }

    /**
     * Each update to the view template - or each update to the result table
     * results in a formated line. This line has to be displayed on the result
     * preview.
     *
     * @param template current template from the text area.
     */
    private void updateResultView(String template)
    {
	// Don't update without selected row - ensure actGroup is not null.
	if (actGroup == null)
	    return;

	// build the "virtual" resultset
	StringBuilder buf = new StringBuilder();
	// All table rows are joined, each followed by a pilcrow, so values a and b become a¶b¶;
	// because fillTable always makes 20 rows, the string always holds 20 separators.
	for (ResultTableModel tm : resultTable.getItems())
        {
            String value = tm.getValue();
            buf.append(value).append("\u00b6"); // column separator
        }

	// use the group as formatter.
	Region result = actGroup.formatLine(buf.toString(), true, template.split("\\R"));
	result.setPrefHeight(TILE_WIDTH);
	result.setPrefWidth(250);
	result.getStyleClass().add("GroupView");
	viewResult.getChildren().clear();
	viewResult.getChildren().add(result);
    }

    private void addSelection(GridPane grid, int row)
    {
	HBox box = new HBox();
	box.setSpacing(10);
	BorderPane iconPane = new BorderPane();
	iconPane.setPrefSize(TILE_WIDTH, TILE_WIDTH);
	iconPane.getStyleClass().add("dzIconList");
	// Icon 0 is shown until select loads a group's icon; the current icon id is kept as user data
	// on the image view.
	displayIcons = IconManager.getInstance().getIcon(0);
	selectIcon(0);
	iconPane.setCenter(displayIcons);
	iconPane.setOnMouseClicked(event ->
        {
            IconGridPopup popup = new IconGridPopup();
            Point2D pos = displayIcons.localToScreen(TILE_WIDTH + 10, 0);
            // The popup opens to the right of the tile, is told the current icon id and reports
            // the choice through selectIconEvent.
            popup.selectIconId(iconPane, selectIconEvent, (int) displayIcons.getUserData(), pos.getX(), pos.getY());
        });
	BorderPane colorPane = new BorderPane();
	colorPane.setPrefSize(TILE_WIDTH, TILE_WIDTH);
	colorPane.setStyle("-fx-background-color: #909090");
	// The initial fill is replaced by selectColor right away, which also stores the hex string as
	// user data for the popup and for select.
	displayColors = new Rectangle(TILE_WIDTH, TILE_WIDTH, Paint.valueOf("808080"));
	selectColor("909090");
	colorPane.setCenter(displayColors);
	displayColors.setOnMouseClicked(event ->
        {
            ColorGridPopup popup = new ColorGridPopup();
            Point2D pos = displayColors.localToScreen(TILE_WIDTH + 10, 0);
            popup.selectColor(colorPane, selectColorEvent, (String) displayColors.getUserData(), pos.getX(), pos.getY());
        });
	Pane pane = new Pane();
	box.getChildren().addAll(iconPane, colorPane, pane);
	grid.add(box, 1, row);
	RowConstraints rc = new RowConstraints();
	rc.setVgrow(Priority.NEVER);
	grid.getRowConstraints().add(rc);
    }

    private void selectIcon(int iconId)
    {
	displayIcons.setImage(IconManager.getInstance().getIcon(iconId).getImage());
	// The id is stored as an Integer in user data; select and the icon popup cast it back with
	// (int).
	displayIcons.setUserData(iconId);
    }

    /**
     * The popup's buttons are expected to carry the icon id as user data; a target that is not a
     * Button would fail the cast.
     */
    private final EventHandler<ActionEvent> selectIconEvent = event ->
    {
        Button bt = (Button) event.getTarget();
        int iconId = (int) bt.getUserData();
        selectIcon(iconId);
    };

    private void selectColor(String color)
    {
	displayColors.setFill(Paint.valueOf(color));
	// The color string in user data is what select later converts to a color number through
	// ColorManager.
	displayColors.setUserData(color);
    }

    private final EventHandler<ActionEvent> selectColorEvent = event ->
    {
        Button bt = (Button) event.getTarget();
        String color = (String) bt.getUserData();
        selectColor(color);
    };

    /**
     * This method sets the group and fills the result table with values from the
     * group header.
     *
     * @param group The group whose header names to display.
     * @param values The column from the test result.
     */
    private void fillTable(Group group, String[] values)
    {
	// The table always gets 20 rows, numbered 0 to 19; for example, with 3 headers and null
	// values, rows 0 to 2 get the header names and every value is empty.
	String[] headers = group.getHeaders();
	ObservableList<ResultTableModel> data = FXCollections.observableArrayList();

	for (int i = 0; i < 20; i++)
        {
            String name = i < headers.length ? headers[i] : "";
            String value = "";

            if ((values != null) && (i < values.length))
            {
                value = values[i];
            }

            ResultTableModel item = new ResultTableModel(i, name, value);
            data.add(item);
        }

	resultTable.setItems(data);
    }

    /**
     * Returns the names up to the last non-empty one; for example, names id, empty, title and then
     * only empty ones give a 3-element array id, empty, title. If all names are empty, the array
     * has no elements.
     */
    private String[] getHeaderNames()
    {
	ObservableList<ResultTableModel> data = resultTable.getItems();

	// find last non empty column - the column number is index plus 1!
	for (int i = data.size() - 1; i >= 0; i--)
        {
            ResultTableModel rtm = data.get(i);

            if (!rtm.getName().isEmpty())
            {
                // create the header names array
                String[] headerNames = new String[i + 1];

                for (int j = 0; j <= i; j++)
                {
                    rtm = data.get(j);
                    headerNames[j] = rtm.getName();
                }

                return headerNames;
            }
        }

	return new String[0];
    }

    /**
     * This method is called by an selection change on the left group list.
     * Before the UI data changes will become lost (aka unsafed) the UI data will
     * saved to the bound group object.
     *
     * @param value null or the group object bound the the UI fields.
     */
    private void select(Group value)
    {
	// only save if old value is set aka not null
	if (actGroup != null)
        {
            // remember changes to group.
            actGroup.setName(groupName.getText());
            actGroup.setIconNo((int) displayIcons.getUserData());
            actGroup.setColorNo(ColorManager.getInstance().getColorNo((String) displayColors.getUserData()));
            actGroup.setDbConnect(databaseName.getText());
            actGroup.setSql(sqlCommand.getText());
            actGroup.setFormat(viewTemplate.getText().split("\\R"));
            actGroup.setHeader(getHeaderNames());
        }

	// only update/fill data, if the passed value is set.
	if (value != null)
        {
            // Template lines are joined with CRLF; when committed again, the split on line breaks
            // drops the trailing empty piece, so the lines come back unchanged.
            databaseName.setText(value.getDbConnect());
            sqlCommand.setText(value.getSql());
            StringBuilder buf = new StringBuilder();

            for (String line : value.getFormat())
            {
                buf.append(line).append("\r\n");
            }

            // This fires the template listener while actGroup still points to the previous group;
            // the explicit updateResultView below redraws the preview once the new group is bound.
            viewTemplate.setText(buf.toString());
            selectIcon(value.getIconNo());
            String color = ColorManager.getInstance().getColor(value.getColorNo());
            selectColor(color);
            // The table is refilled with the new group's headers and empty values before actGroup
            // is switched and the preview is rendered, since updateResultView reads the table
            // rows.
            fillTable(value, null);
            actGroup = value;
            updateResultView(viewTemplate.getText());
            // Set last, so the name listener writes into the newly bound group and rechecks the
            // save button against that name.
            groupName.setText(value.getName());
        }

	// Runs on every call, which enables the work area after the first selection and also during
	// saving.
	workarea.setDisable(false);
    }

    private class GroupCell extends ListCell<Group>
    {
	public GroupCell()
	{
	    super();
	    // The drag payload is the selected group's name with the GroupDnD prefix; the drop handler
	    // takes the moved group from the source list's selection, not from this string.
	    setOnDragDetected(event ->
            {
                Group item = groupList.getSelectionModel().getSelectedItem();

                if (item != null)
                {
                    Dragboard db = groupList.startDragAndDrop(TransferMode.MOVE);
                    ClipboardContent content = new ClipboardContent();
                    content.putString("GroupDnD:" + item.getName());
                    db.setContent(content);
                    event.consume();
                }
            });
	    setOnDragOver(ev ->
            {
                // Only drags whose text starts with the group prefix are accepted, so template
                // placeholders dragged from the result table cannot be dropped into the list.
                if (ev.getDragboard().hasString() &&
                        ev.getDragboard().getString().startsWith("GroupDnD"))
                {
                    ev.acceptTransferModes(TransferMode.MOVE);
                }

                ev.consume();
            });
	    setOnDragDropped(ev ->
            {
                Group destination = GroupCell.this.getItem();
                ListView<Group> sourceList = (ListView) ev.getGestureSource();
                Group source = sourceList.getSelectionModel().getSelectedItem();
                ObservableList<Group> items = getListView().getItems();
                ObservableList<Group> newItems = FXCollections.observableArrayList();

                // The list is rebuilt with the source removed from its old place and inserted
                // before the destination; for example, [A, B, C] becomes [C, A, B] when C is
                // dropped on A, and dropping a group on itself leaves it in place.
                for (Group group : items)
                {
                    if (group == destination) // insert source before destination
                    {
                        if (group != source)
                            newItems.add(source);
                        newItems.add(group);
                    }
                    else
                    {
                        if (group != source)
                            newItems.add(group);
                    }
                }

                // drop into nothing? aka on free space
                if (destination == null)
                {
                    newItems.add(source);
                }

                getListView().setItems(newItems);
                // The local items shadows the field; updating the field keeps the add, delete and
                // rename handlers working on the list now shown.
                GroupConfig.this.items = newItems;
            });
	}

	@Override
	protected void updateItem(Group group, boolean empty)
	{
	    super.updateItem(group, empty);

	    // Empty and null cells are cleared because ListView reuses cells; groups flagged for
	    // deletion are shown as "* name [label]" until saving removes them.
	    if (empty || (group == null))
            {
                setText(null);
                setGraphic(null);
            }
            else
            {
                String name = group.getName();

                if (group.isDeleted())
                    name = "* " + name + " [" + Dropzone.getString("ccfgdeleted") + "]";

                setText(name);
            }
	}
    }
}
