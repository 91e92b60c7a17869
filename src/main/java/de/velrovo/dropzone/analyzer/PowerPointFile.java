/*
 * Reads the built-in document properties of PowerPoint presentations by driving PowerPoint through
 * COM automation. analyze starts the application, opens the file, and passes the property
 * collection with a fixed list of names to AnalyzerUtils.addProperties to fill the result map. It
 * then closes the presentation and quits the application in finally, even after an exception,
 * which is only logged.
 */
package de.velrovo.dropzone.analyzer;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;

import java.io.File;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerPointFile {
    private static final Logger log = LogManager.getLogger( PowerPointFile.class.getName() );
    
    /**
     * Holds the running PowerPoint instance for one analyze call; finally resets it to null.
     */
    private ActiveXComponent application;
    
    public void analyze( File file, boolean fulltextNeeded, String ext, Map<String, String> result ) {
        if( !ext.equals( "ppt" ) && !ext.equals( "pptx" ) ) return;
        try {
            application = new ActiveXComponent( "PowerPoint.Application" );
            
            Dispatch.put( application, "DisplayAlerts", false );

            Dispatch docs = Dispatch.get(application, "Presentations").toDispatch();
            // The Open arguments are the path, read-only, not untitled, and with a window.
            Dispatch doc = Dispatch.call(docs, "Open", new Object[]{file.getPath(), true, false, true}).toDispatch();

            Dispatch properties = Dispatch.get(doc, "BuiltInDocumentProperties").toDispatch();

            String[] propNames = { 
                "Title", "Subject", "Author", "Last author", "Template", 
                "Creation date", "Last save time", "Number of pages", 
                "Number of words", "Number of characters", "Company", 
                "Content status", "Document version"};

            AnalyzerUtils.addProperties( properties, propNames, result);

            Dispatch.call(doc, "Close");

        } catch( Exception ex ) {
            log.info( ex.toString() );
        } finally {
            if( application != null ) {
                Dispatch.call(application, "Quit" );
            }
            application = null;
        }
    }

}
