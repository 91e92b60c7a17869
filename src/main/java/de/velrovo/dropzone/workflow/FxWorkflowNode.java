/*
 * Builds an editor for one WorkflowData record as a vertical box. The first row holds a template
 * combo box, the trigger name and trigger value fields, and a delete button; a field for the
 * active flow name sits below it. The controls are filled from the record once, at construction,
 * and edits stay in the controls until getData copies them back into that same record. hasChanged
 * compares the record with the controls, so it only reports edits if it is called before getData;
 * after that call both sides match.
 */
package de.velrovo.dropzone.workflow;

import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.IconManager;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class FxWorkflowNode extends VBox {

	/**
	 * Preferred width shared by the combo box and both trigger fields, so the first row's columns
	 * have one size.
	 */
	private static final double FLOW_DATA_WIDTH = 160;
	
	private final WorkflowData data;
	private final ComboBox fxFlowName;
	private final TextField fxTriggerName;
	private final TextField fxTriggerValue;
	private final TextField fxActiveName;
	private final Button fxDeleteButton;
	
	public FxWorkflowNode(WorkflowData data, List<String> templateNames, EventHandler onDragDetected, EventHandler onDragOver, EventHandler onDragDropped) {
		this.data = data;
		
		ObservableList<String> flowTemplates = FXCollections.observableArrayList(templateNames);
		
		HBox firstRow = new HBox();
		fxFlowName = new ComboBox(flowTemplates);
		// The selection starts at the record's stored flow name; the list of choices comes only
		// from templateNames.
		fxFlowName.getSelectionModel().select(data.getFlowName());
		fxFlowName.setPrefWidth(FLOW_DATA_WIDTH);
		
		fxTriggerName = new TextField(data.getTriggerName());
		fxTriggerName.setPromptText(Dropzone.getString("lrnWorkflowTriggerName"));
		fxTriggerName.setPrefWidth(FLOW_DATA_WIDTH);
		fxTriggerName.setOnDragOver(onDragOver);
		fxTriggerName.setOnDragDropped(onDragDropped);
		fxTriggerName.setOnDragDetected(onDragDetected);
		// The same three drag handlers are attached to all three text fields, so each field
		// carries a distinct index in its user data: 0 for the trigger name, 1 for the trigger
		// value and 2 for the active flow name.
		fxTriggerName.setUserData(0);
		
		fxTriggerValue = new TextField(data.getTriggerValue());
		fxTriggerValue.setPromptText(Dropzone.getString("lrnWorkflowTriggerValue"));
		fxTriggerValue.setPrefWidth(FLOW_DATA_WIDTH);
		fxTriggerValue.setOnDragOver(onDragOver);
		fxTriggerValue.setOnDragDropped(onDragDropped);
		fxTriggerValue.setOnDragDetected(onDragDetected);
		fxTriggerValue.setUserData(1);
		
		fxDeleteButton = new Button("", IconManager.getInstance().getDeleteIcon());
		// Only moves the selection to the last template in the list; the node itself is not
		// removed here, so the effect appears through hasChanged and getData.
		fxDeleteButton.setOnAction((e) -> {
			fxFlowName.getSelectionModel().selectLast();
		});
		
		firstRow.getChildren().addAll(fxFlowName, fxTriggerName, fxTriggerValue, fxDeleteButton);
		firstRow.setSpacing(5);
		
		fxActiveName = new TextField(data.getActiveFlowName());
		fxActiveName.setPromptText(Dropzone.getString("lrnWorkflowFlowName"));
		fxActiveName.setOnDragOver(onDragOver);
		fxActiveName.setOnDragDropped(onDragDropped);
		fxActiveName.setOnDragDetected(onDragDetected);
		fxActiveName.setUserData(2);
		
		getChildren().addAll(firstRow, fxActiveName);
		this.setSpacing(5);
	}
	
	public boolean hasChanged() {
		// Checks the four values one by one; any single difference between the record and its
		// control counts as a change.
		return !data.getFlowName().equals(getSelectedFlow()) ||
				!data.getTriggerName().equals(fxTriggerName.getText()) ||
				!data.getTriggerValue().equals(fxTriggerValue.getText()) ||
				!data.getActiveFlowName().equals(fxActiveName.getText());
	}
	
	private String getSelectedFlow() {
		return (String)fxFlowName.getSelectionModel().getSelectedItem();
	}
	
	/**
	 * Overwrites the record passed to the constructor with the current control values and returns
	 * that same object, not a new one.
	 */
	public WorkflowData getData() {
		data.setFlowName(getSelectedFlow());
		data.setTriggerName(fxTriggerName.getText());
		data.setTriggerValue(fxTriggerValue.getText());
		data.setActiveFlowName(fxActiveName.getText());
		return data;
	}

}
