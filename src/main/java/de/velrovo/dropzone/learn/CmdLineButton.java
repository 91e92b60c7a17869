/*
 * A fixed-width button whose label text comes from the resource key "lrnType" plus the given name
 * and whose icon is looked up by that same name.
 */
package de.velrovo.dropzone.learn;

import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.IconManager;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;

public class CmdLineButton extends Button
{
	public CmdLineButton(String name, double width, Object userData, EventHandler<ActionEvent> event)
	{
		super();
		setText(Dropzone.getString("lrnType" + name));
		setUserData(userData);
		setGraphic(IconManager.getInstance().getButtonIcon(name));
		setOnAction(event);
		// Equal preferred, minimum and maximum widths pin the button to exactly the given width;
		// longer text wraps instead of widening it.
		setPrefWidth(width);
		setMinWidth(width);
		setMaxWidth(width);
		setWrapText(true);
		setGraphicTextGap(10);
		setAlignment(Pos.CENTER_LEFT);
	}
}
