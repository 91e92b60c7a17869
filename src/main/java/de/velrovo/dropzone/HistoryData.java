/*
 * Plain record for one history row, with static factories that stamp the current time and pass the
 * entry to the history controller's add method. insertError marks the entry as an error, uses the
 * error text as its destination, and also calls markError on the main controller.
 */
package de.velrovo.dropzone;

import java.util.Date;

/**
 * Single entry in history file
 */
public class HistoryData {
    public boolean isErrorItem = false;
    public String subject;
    public String destination;
    public String tileName;
    public Date storeDate;
    public int objid;

    public static void insertError(String name, String subject,  String lastError) {
        // Normalize error message (remove exception class name)
        String errorPrefix = "de.velrovo.dropzone.DropZoneError: ";
        if (lastError.startsWith(errorPrefix)) {
            lastError = lastError.substring(errorPrefix.length());
        }

        HistoryData hd = new HistoryData();
        hd.isErrorItem = true;
        // Error rows carry no document, so the id is 0.
        hd.objid = 0;
        hd.tileName = name;
        hd.subject = subject;
        hd.storeDate = new Date();
        hd.destination = lastError;

        Dropzone.getHistoryController().add(hd);
        Dropzone.getMainController().markError();
    }

    public static void insertStore(TileData data) {
        HistoryData hd = new HistoryData();
        hd.objid = data.lastStoredDocumentId;
        hd.tileName = data.name;
        // The subject is the first index line. An empty indexLines array throws
        // ArrayIndexOutOfBoundsException.
        hd.subject = data.indexLines[0];
        hd.storeDate = new Date();
        hd.destination = data.fileDestination;

        Dropzone.getHistoryController().add(hd);
    }

    /**
     * Even with isErrorItem true, this overload does not call markError, unlike insertError.
     */
    public static void insertStore(int docId, String tileName, String subject, String destination, boolean isErrorItem) {
        HistoryData hd = new HistoryData();
        hd.isErrorItem = isErrorItem;
        hd.objid = docId;
        hd.tileName = tileName;
        hd.subject = subject;
        hd.storeDate = new Date();
        hd.destination = destination;

        Dropzone.getHistoryController().add(hd);
    }

}
