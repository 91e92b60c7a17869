/*
 * Builds a help page address from a base URL, a language segment and a topic name, then opens it
 * in the system browser on a separate thread. setLanguage and setDialog store the language segment
 * and the default topic in static fields that show reads, so they take effect only for later calls
 * to show.
 */
package de.velrovo.dropzone;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Show help page for dialog
 */
public class Help {
    private final static String eloServerUrl = "https://docs.elo.com/user/elo-dropzone/";

    private final static Logger log = LogManager.getLogger(Help.class.getName());

    private static String globLanguage = "en-us";
    private static String globDialog = "main";

    public static void setDialog(String dialog) {
        if (dialog == null) {
            globDialog = "main";
        } else {
            globDialog = dialog;
        }
    }

    public static void setLanguage(String language) {
        // Maps a short code to a locale segment, so "de" gives "de-de" and "fr" gives "fr-fr"; any
        // other code gives "en-us". A null argument throws NullPointerException from the String
        // switch.
        switch (language) {
            case "de":
                globLanguage = "de-de";
                break;
            case "fr":
                globLanguage = "fr-fr";
                break;
            default:
                globLanguage = "en-us";
        }
    }

    public static void show(String helpTopic) {
        if (helpTopic == null) {
            // A null topic falls back to the dialog stored by setDialog, which is "main" by
            // default.
            helpTopic = globDialog;
        }

        // After setLanguage("fr"), show("save") yields the base URL followed by
        // "fr-fr/_refs/save.html". The topic is inserted unescaped.
        String url = eloServerUrl + globLanguage + "/_refs/" + helpTopic + ".html";
        new Thread(() -> { // the desktop's browser call may block: keep it off the JavaFX thread
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (URISyntaxException | IOException ex) {
                // Failures are only logged, and the caller is never told.
                log.info("Help Error: " + ex);
            }
        }).start();
    }
}
