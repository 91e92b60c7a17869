/*
 * A checked exception that can present its message in a modal dialog on the application stage,
 * optionally preceded by a localized description.
 */
package de.velrovo.dropzone;

import java.util.MissingResourceException;

public class DropZoneError extends Exception {
  private String message;

  public DropZoneError(String message) {
    super(message);
    this.message = message;
  }

  public void show() {
    FXMsg.showMessageDialog(Dropzone.getStage(), message, "ELO Dropzone");
  }
  
  public void show(String descriptionResourceName) {
    // If the resource is missing, this default text stays, producing "ELO Dropzone Error\n\n"
    // followed by the message.
    String msg = "ELO Dropzone Error";
    try {
      msg = Dropzone.getString(descriptionResourceName);
    } catch (MissingResourceException ex) {
      /* ok cannot find description. */
    }
    FXMsg.showMessageDialog(Dropzone.getStage(), msg + "\n\n" + message, "ELO Dropzone");
  }

}
