package de.velrovo.dropzone.learn;

import de.velrovo.dropzone.Dropzone;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/*
 * Container showing a sub title in the learning dialog.
 */
public class SubTitle extends StackPane
	{
	/**
 	 * Constructer creates a container with the given text
 	 * as a subtitile. Color of the title is gray.
 	 * 
 	 * @param name subtitle text
	 */
	public SubTitle(final String name)
		{
		// show grey rectangle
		final Rectangle rect = new Rectangle(450.0, 20.0);
		rect.setFill(Color.gray(0.9));
		
		// show subtitle
		Label label = new Label(Dropzone.getString(name));
		label.getStyleClass().add("SubTitle");
		label.setAlignment(Pos.CENTER_LEFT);
		
		// add both nodes
		this.getChildren().addAll(rect, label);
		// Both nodes are left-aligned, so the text starts at the bar's left edge.
		StackPane.setAlignment(rect, Pos.CENTER_LEFT);
		StackPane.setAlignment(label, Pos.CENTER_LEFT);
		}
	}
