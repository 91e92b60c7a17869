/*
 * Builds modal JavaFX dialogs: a Yes/No confirmation, an OK message box, and a list of command
 * buttons from which the user picks one. Each dialog is a Stage shown with showAndWait, so every
 * public method blocks until its window closes and then returns what the button handlers stored.
 * The confirmation answer lives in the static buttonSelected field, and all dialogs share the
 * static icon view, whose image the Dialog constructor replaces on each construction.
 */
package de.velrovo.dropzone;

import de.velrovo.dropzone.helper.DropZoneHelper;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class FXMsg {

    /**
     * Shared answer of the confirmation dialog; the Yes and No handlers write it and
     * showConfirmDialog reads it after the window closes.
     */
    private static Response buttonSelected = Response.CANCEL;

    public enum Response {
        NO,
        YES,
        CANCEL
    }

    /**
     * One ImageView shared by both dialog kinds; a JavaFX node has only one parent, so adding it
     * to a new dialog's HBox removes it from any earlier one.
     */
    private static ImageView icon = new ImageView();

    /**
     * create a modal dialog with yes/no buttons
     *
     * @param owner the parent stage
     * @param message the message
     * @param title the title
     * @return the selected option, CANCEL if the dialog was closed otherwise
     */
    public static Response showConfirmDialog(Stage owner, String message, String title) {

        // Reset before each call so that closing the window by other means yields CANCEL instead
        // of the previous call's answer.
        buttonSelected = Response.CANCEL;

        VBox vb = new VBox();

        Scene scene = new Scene(vb);

        // While the dialog has focus, F1 opens the help with a null argument.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.F1) {
                Help.show(null);
            }
        });

        // Built before the buttons because their handlers capture dial, and its constructor sets
        // the shared icon's image before the icon is placed in the layout.
        Dialog dial = new Dialog(title, owner, scene, "media/msgconfirm.png");

        vb.setSpacing(6);

        Button yesButton = new Button("Yes");
        yesButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                dial.close();
                buttonSelected = Response.YES;
            }
        });

        Button noButton = new Button("No");
        noButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                dial.close();
                buttonSelected = Response.NO;
            }
        });

        BorderPane bp = new BorderPane();

        HBox buttons = new HBox();
        buttons.setAlignment(Pos.CENTER);
        buttons.getChildren().addAll(
                yesButton,
                noButton);

        bp.setCenter(buttons);

        HBox msg = new HBox();
        msg.setSpacing(4.0);
        msg.getChildren().addAll(
                icon,
                new Message(message));

        vb.getChildren().addAll(msg, bp);

        // Blocks until a button or the window close ends the dialog; buttonSelected then holds
        // YES, NO or CANCEL.
        dial.showDialog();

        return buttonSelected;
    }

    /**
     * Wraps the plain string in a Message, which wraps text at 300 pixels, and delegates to the
     * Node overload.
     */
    public static void showMessageDialog(Stage owner, String message, String title) {
        showMessageDialog(owner, new Message(message), title);
    }

    /**
     * create a modal dialog with ok button
     *
     * @param owner the parent stage
     * @param message the message String
     * @param title the title
     */
    public static void showMessageDialog(Stage owner, Node message, String title) {

        VBox vb = new VBox();

        Scene scene = new Scene(vb);

        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.F1) {
                Help.show(null);
            }
        });

        scene.getStylesheets().add(FXMsg.class.getResource("main.css").toExternalForm());

        Dialog dial = new Dialog(title, owner, scene, "media/msginfo.png");

        vb.setPadding(new Insets(6, 6, 6, 6));
        vb.setSpacing(6.0);

        Button okButton = new Button("OK");
        okButton.setMinWidth(60.0);
        okButton.setOnKeyPressed(DropZoneHelper.createCloseEventHandler(dial));
        okButton.setOnAction(e -> dial.close());

        HBox msg = new HBox();
        msg.setSpacing(4.0);
        msg.getChildren().addAll(icon, message);

        // The grid places the OK button at the right edge: the growing second column takes all
        // spare width.
        GridPane buttonsPane = new GridPane();

        // we need an empty cell to get the spacing
        ColumnConstraints col1 = new ColumnConstraints(8.0);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setFillWidth(true);
        col2.setHgrow(Priority.ALWAYS);
        ColumnConstraints col3 = new ColumnConstraints(60.0);
        ColumnConstraints col4 = new ColumnConstraints(3.0);
        buttonsPane.getColumnConstraints().addAll(col1, col2, col3, col4);

        // Rows of 5, 20 and 5 pixels give the button a 20px slot with padding above and below.
        RowConstraints row1 = new RowConstraints(5.0);
        RowConstraints row2 = new RowConstraints(20.0);
        RowConstraints row3 = new RowConstraints(5.0);
        buttonsPane.getRowConstraints().addAll(row1, row2, row3);

        // Column index 2 and row index 1 are the 60px column and the 20px row.
        buttonsPane.add(okButton, 2, 1);

        vb.getChildren().addAll(msg, buttonsPane);

        dial.showDialog();
    }

    /**
     * modal stage for the message boxes, sets the shared icon.
     *
     */
    static class Dialog extends Stage {

        /**
         * The icon path is resolved relative to this class's package; getResource returns null for
         * a missing file, so a wrong name fails with an exception here.
         */
        public Dialog(String title, Stage owner, Scene scene, String iconFile) {
            setTitle(title);
            initModality(Modality.APPLICATION_MODAL);
            initOwner(owner);
            setResizable(false);
            setScene(scene);

            FXMsg.icon.setImage(new Image(getClass().getResource(iconFile).toExternalForm()));

            getIcons().add(new Image(getClass().getResource("media/ELOdropzone16.png").toExternalForm()));
        }

        /**
         * sizeToScene runs before centerOnScreen so centering uses the final window size.
         */
        public void showDialog() {
            sizeToScene();
            centerOnScreen();
            showAndWait();
        }
    }

    static class Message extends Text {

        public Message(String msg) {
            super(msg);
            this.setWrappingWidth(300.0);
            getStyleClass().add("FXMsgText");
        }
    }

    /**
     * Modal selection window owned by the main stage; result keeps the id string of the clicked
     * item button and stays null on abort or window close.
     */
    static class CmdLink extends Stage {

        private String result;

        public CmdLink(String title, String subTitle, String[] items) {

            setTitle(title);
            initModality(Modality.APPLICATION_MODAL);
            initOwner(Dropzone.getStage());
            setResizable(false);
            setScene(buildScene(title, subTitle, items));
        }

        /**
         * Converts the stored id back to the item index, e.g. the third button has id "2" and
         * yields 2; -1 means nothing was chosen.
         */
        public int getResult() {

            if (result == null) {
                return -1;
            }

            return Integer.parseInt(result);
        }

        private Scene buildScene(String title, String subTitle, String[] items) {

            HBox root = new HBox();
            root.setSpacing(8.0);

            Scene scene = new Scene(root);

            scene.getStylesheets().add(FXMsg.class.getResource("main.css").toExternalForm());

            ImageView icon = new ImageView(new Image(FXMsg.class.getResource("media/msgconfirm.png").toExternalForm()));
            root.getChildren().add(icon);

            root.getStyleClass().add("FXCmdBody");
            root.setMaxWidth(400.0);

            VBox infoArea = new VBox();
            infoArea.setSpacing(8.0);

            // Title
            Text t = new Text(title);
            t.getStyleClass().add("FXCmdTitle");

            infoArea.getChildren().add(t);

            Text st = new Text(subTitle);
            st.getStyleClass().add("FXCmdSub");
            st.setWrappingWidth(300.0);

            infoArea.getChildren().add(st);

            VBox itemsArea = new VBox();
            itemsArea.setSpacing(4.0);

            // Each item button gets its array index as id, which the shared handler reads back
            // from the event source.
            for (int i = 0; i < items.length; i++) {

                Button it = new Button(items[i]);
                it.getStyleClass().add("FXCmdItem");
                it.setMaxWidth(300.0);
                it.setId(Integer.toString(i));

                it.setOnAction(e -> {
                    result =  ((Button) e.getSource()).getId();
                    close();
                });

                itemsArea.getChildren().add(it);
            }

            infoArea.getChildren().add(itemsArea);

            HBox buttonBox = new HBox();

            // Abort only closes the window, leaving result null.
            Button abort = new Button(Dropzone.getString("abortbutton"));
            abort.setOnAction(e -> close());

            buttonBox.getChildren().add(abort);

            buttonBox.setAlignment(Pos.BOTTOM_RIGHT);

            infoArea.getChildren().add(buttonBox);

            root.getChildren().add(infoArea);

            return scene;
        }

        public void showDialog() {
            sizeToScene();
            centerOnScreen();
            showAndWait();
        }
    }

    /**
     * Blocks until the window closes and returns the chosen item's index into items, or -1 if none
     * was clicked.
     */
    public static int selectOne(String title, String subTitle, String[] items) {

        CmdLink cl = new CmdLink(title, subTitle, items);
        cl.showDialog();

        return cl.getResult();
    }
}
