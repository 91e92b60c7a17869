/*
 * Builds a popup that assembles a regular expression for a number, free text or a date, placed
 * between an optional literal prefix and suffix, and writes it into a given text field.
 * createRegex builds the controls, places the popup at the parent node's top-left corner on
 * screen, plays a PopupExpander on it and shows it. The insert button calls createRegEx, which
 * picks one of three builders from the selected search toggle, sets the destination text and hides
 * the popup. A listener on the search toggles swaps the length or date options into grid row 3.
 * Every builder reads controls that buildScene creates, so buildScene must run first.
 */
package de.velrovo.dropzone.regex;

import de.velrovo.dropzone.Dropzone;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

public class RegexHelperPopup extends Popup {
	
	/**
	 * Receives the generated expression; while it is null, the insert button only hides the popup.
	 */
	TextField destination = null;
	
	ToggleButton srText;
	ToggleButton srNumber;
	ToggleButton srDate;
	
	TextField preText;
	TextField postText;
	
	RadioButton lnAll;
	RadioButton lnExact;
	RadioButton lnRange;
	
	TextField exactNumber;
	TextField rgMin;
	TextField rgMax;
	
	private CheckBox dtPadDate;
	private CheckBox dtLongYear;
	
	Label lbDate;
	Label lbLength;
	
	private VBox lengthBox;
	private VBox dateBox;
	
	private GridPane mainGrid;
	
	/**
	 * buildScene must run before show so the popup has content, and auto-hide and escape let the
	 * user close it without inserting anything.
	 */
	public void createRegex(Node parent, TextField destination) {
		this.destination = destination;
		setAutoHide(true);
		setHideOnEscape(true);
		buildScene();
		Point2D nodeCoord = getPosition(parent);
		PopupExpander expand = new PopupExpander(this);
		expand.play();
		show(parent, nodeCoord.getX(), nodeCoord.getY());
	}
	
	/**
	 * Turns the node's local origin into screen coordinates by adding the window position, the
	 * scene offset inside the window and the node offset inside the scene, then rounding; for
	 * example window (100,50), scene (8,31) and node (20,40) give (128,121).
	 */
	private Point2D getPosition(Node parent) {
		Scene scene = parent.getScene();

		Point2D windowCoord = new Point2D(scene.getWindow().getX(), scene.getWindow().getY());
		Point2D sceneCoord = new Point2D(scene.getX(), scene.getY());
		Point2D nodeCoord = parent.localToScene(0.0, 0.0);
		double clickX = Math.round(windowCoord.getX() + sceneCoord.getX() + nodeCoord.getX());
		double clickY = Math.round(windowCoord.getY() + sceneCoord.getY() + nodeCoord.getY());
		
		return new Point2D(clickX, clickY);
	}
	
	private void createRegEx() {
		if (destination != null) {
			int type = getType();
			String result;
			switch (type) {
				case 1: result = createNumberRegEx(); break;
				case 2: result = createTextRegEx(); break;
				case 3: result = createDateRegEx(); break;
				default: result = "";
			}
			destination.setText(result);
			destination.requestFocus();
		}
		hide();
	}
	
	/**
	 * With padding and a short year, the prefix "Date: " gives "Date:
	 * ([\d][\d]\.[\d][\d]\.[\d]{2,4})". The long-year form only accepts four-digit years starting
	 * with 20.
	 */
	private String createDateRegEx() {
		boolean longYear = dtLongYear.isSelected();
		boolean padDate =  dtPadDate.isSelected();

		String preTx = escape(preText.getText());
		String postTx = escape(postText.getText());

		String dayMonth = padDate ? "[\\d][\\d]" : "[\\d]{1,2}";
		StringBuilder regex = new StringBuilder();
		
		regex.append(preTx);
		regex.append("(");
		regex.append(dayMonth);
		regex.append("\\.");
		regex.append(dayMonth);
		regex.append("\\.");

		if (longYear)
			regex.append("20[\\d][\\d]");
		else
			regex.append("[\\d]{2,4}");
		regex.append(")");
		regex.append(postTx);
		
		return regex.toString();
	}

	/**
	 * The group matches one or more of any character and is greedy, so it reaches as far as the
	 * last place the suffix can still match.
	 */
	private String createTextRegEx() {
		String preTx = escape(preText.getText());
		String postTx = escape(postText.getText());

		return preTx + "(.+)" + postTx;
	}
	
	/**
	 * When a length is fixed and one side has no literal text, a non-digit is required on that
	 * side so part of a longer digit run cannot match. For example, exact length 3 with no texts
	 * gives "[^\d]([\d]{3})[^\d]", which captures 123 in "x123y" but finds nothing in "a12345b".
	 */
	private String createNumberRegEx() {
		int lnType = getLengthType();
		// Checked on the raw text before escaping, which gives the same empty/non-empty answer.
		boolean hasPreText = preText.getText().length() > 0;
		boolean hasPostText = postText.getText().length() > 0;

		String preTx = escape(preText.getText());
		String postTx = escape(postText.getText());

		StringBuilder regex = new StringBuilder();
		regex.append(preTx);
		
		if (!hasPreText && lnType > 1)
			regex.append("[^\\d]");
		
		regex.append("(");
		regex.append("[\\d]");
		
		// Each case closes the capture group itself; 1 allows any length, 2 uses the exact count
		// and 3 uses the min,max range.
		switch (lnType) {
		case 1: regex.append("+)"); break;
		case 2: regex.append("{" + getExactLength() + "})"); break;
		case 3: regex.append("{" + getMin() + "," + getMax() + "})"); break;
		}
		
		if (!hasPostText && lnType > 1)
			regex.append("[^\\d]");

		regex.append(postTx);
		
		return regex.toString();
	}
	
	/**
	 * The backslash has to be replaced first, or the backslashes added for the other characters
	 * would be doubled again. For example "a.b" becomes "a\.b". Characters not listed, such as
	 * spaces, pass through unchanged.
	 */
	private String escape(String text) {
		text = text.replace("\\", "\\\\");
		text = text.replace(".", "\\.");
		text = text.replace("^", "\\^");
		text = text.replace("$", "\\$");
		text = text.replace("-", "\\-");
		text = text.replace("|", "\\|");
		text = text.replace("+", "\\+");
		text = text.replace("*", "\\*");
		text = text.replace("?", "\\?");
		text = text.replace("[", "\\[");
		text = text.replace("]", "\\]");
		text = text.replace("{", "\\{");
		text = text.replace("}", "\\}");
		text = text.replace("!", "\\!");
		text = text.replace("(", "\\(");
		text = text.replace(")", "\\)");

		return text;
	}
	
	/**
	 * If no search toggle is selected, none of the tests match and the result is 3, the date form.
	 */
	private int getType() {
		if (srNumber.isSelected()) return 1;
		if (srText.isSelected()) return 2;
		return 3;
	}
	
	private int getLengthType() {
		if (lnAll.isSelected()) return 1;
		if (lnExact.isSelected()) return 2;
		return 3;
	}
	
	/**
	 * Empty or unparsable input yields 0, so an empty exact field produces "{0}".
	 */
	private int getExactLength() {
		try {
			return Integer.parseInt(exactNumber.getText()); 
		}
		catch (NumberFormatException ex) { }
		return 0;
	}
	
	/**
	 * Same fallback as getExactLength; an empty minimum with maximum 5 produces "{0,5}".
	 */
	private int getMin() {
		try {
			return Integer.parseInt(rgMin.getText()); 
		}
		catch (NumberFormatException ex) { }
		return 0;
	}
	
	private int getMax() {
		try {
			return Integer.parseInt(rgMax.getText()); 
		}
		catch (NumberFormatException ex) { }
		return 0;
	}
	
	/**
	 * The length and date options share row 3, so at most one set is shown, and text search shows
	 * neither. Nodes are removed before add because adding a node already in the grid's children
	 * throws.
	 */
	private void activateFormat(Toggle activeFormat) {
		boolean showLength = false;
		boolean showFormat = false;
		
		if (activeFormat == srNumber) showLength = true;
		else if (activeFormat == srDate) showFormat = true;
		
		if (showLength) {
			mainGrid.getChildren().removeAll(lbLength, lengthBox);
			mainGrid.add(lbLength, 1, 3);
			mainGrid.add(lengthBox, 2, 3);
		}
		else {
			mainGrid.getChildren().remove(lbLength);
			mainGrid.getChildren().remove(lengthBox);
		}
		
		if (showFormat) {
			mainGrid.getChildren().removeAll(lbDate, dateBox);
			mainGrid.add(lbDate, 1, 3);
			mainGrid.add(dateBox, 2, 3);
		}
		else {
			mainGrid.getChildren().remove(lbDate);
			mainGrid.getChildren().remove(dateBox);
		}
	}
	
	private void buildScene() {
		mainGrid = new GridPane();
		mainGrid.setPadding(new Insets(10, 10, 10, 10));
		mainGrid.setVgap(10);
		mainGrid.setHgap(10);
		mainGrid.setStyle("-fx-background-color: #ffffb0");
		
		// search
		Label lbSearch = new Label(Dropzone.getString("rxLbSearch"));
		mainGrid.add(lbSearch, 1, 1);
		
		ToggleGroup searchGroup = new ToggleGroup();
		
		srNumber = new ToggleButton(Dropzone.getString("rxtbNumber"));
		srNumber.setToggleGroup(searchGroup);
		srText = new ToggleButton(Dropzone.getString("rxtbText"));
		srText.setToggleGroup(searchGroup);
		srDate = new ToggleButton(Dropzone.getString("rxtbDate"));
		srDate.setToggleGroup(searchGroup);
		srNumber.setSelected(true);
		// A null value comes from clicking the selected toggle again to deselect it; the options
		// then shown are left in place.
		searchGroup.selectedToggleProperty().addListener( (observable, oldValue, newValue) -> {
			if (newValue != null)
				activateFormat(newValue); });
		
		HBox srBox = new HBox();
		srBox.setSpacing(1);
		srBox.getChildren().addAll(srNumber, srText, srDate);
		mainGrid.add(srBox, 2, 1);
		
		Label lbPreText = new Label(Dropzone.getString("rxLbPreText"));
		mainGrid.add(lbPreText, 1, 2);
		
		preText = new TextField();
		preText.setPrefWidth(250);
		mainGrid.add(preText, 2, 2);
		
		// length, shown for number search
		lbLength = new Label(Dropzone.getString("rxLbLength"));
		ToggleGroup lengthGroup = new ToggleGroup();

		lengthBox = new VBox();
		lengthBox.setSpacing(10);
		
		lnAll = new RadioButton(Dropzone.getString("rxRbAll"));
		lnAll.setToggleGroup(lengthGroup);
		lnAll.setSelected(true);
		
		HBox exactBox = new HBox();
		exactBox.setAlignment(Pos.BASELINE_LEFT);
		lnExact = new RadioButton(Dropzone.getString("rxRbExact") + " ");
		lnExact.setToggleGroup(lengthGroup);
		exactNumber = new TextField();
		exactNumber.setPrefWidth(30);
		Label exactCharsLabel = new Label(" " + Dropzone.getString("rxLbChars"));
		exactBox.getChildren().addAll(lnExact, exactNumber, exactCharsLabel);
		
		HBox rangeBox = new HBox();
		rangeBox.setAlignment(Pos.BASELINE_LEFT);
		lnRange = new RadioButton(Dropzone.getString("rxRbMin") + " ");
		lnRange.setToggleGroup(lengthGroup);
		rgMin = new TextField();
		rgMin.setPrefWidth(30);
		Label maxLabel = new Label(" , " + Dropzone.getString("rxLbMax") + " ");
		rgMax = new TextField();
		rgMax.setPrefWidth(30);
		Label rangeCharsLabel = new Label(" " + Dropzone.getString("rxLbChars"));
		rangeBox.getChildren().addAll(lnRange, rgMin, maxLabel, rgMax, rangeCharsLabel);
		
		lengthBox.getChildren().addAll(lnAll, exactBox, rangeBox);
		
		// date format, shown for date search
		lbDate = new Label(Dropzone.getString("rxLbDate"));
		dateBox = new VBox();
		dateBox.setSpacing(5);
		dtPadDate = new CheckBox(Dropzone.getString("rxcbPad"));
		dtLongYear = new CheckBox(Dropzone.getString("rxcbLong"));
		dateBox.getChildren().addAll(dtPadDate, dtLongYear);
		
		// The number toggle was selected before the listener was registered, so the listener never
		// fired; this call shows the length options for that first state.
		activateFormat(srNumber);
		
		Label lbPostText = new Label(Dropzone.getString("rxLbPostText"));
		mainGrid.add(lbPostText, 1, 5);
		
		postText = new TextField();
		mainGrid.add(postText, 2, 5);
		
		Button insert = new Button(Dropzone.getString("rxBtInsert"));
		// Nothing is generated until this button is pressed; changing fields alone leaves the
		// destination untouched.
		insert.setOnAction(event -> { createRegEx(); });
		mainGrid.add(insert, 1, 6);
		
		getContent().add(mainGrid);
	}
}
