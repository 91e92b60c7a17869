/*
 * Extracts properties, form fields, headers, content controls and optionally the body text from
 * Word documents by automating Word through COM. analyze opens the document once, fills the result
 * map in a fixed order, closes it without saving, and quits Word in finally even after an error.
 * addHeaders returns the header text it found, which is placed before the body text in
 * "Content.Fulltext". Fields and content controls share the "Word." key prefix. Because controls
 * are read last, a control tag equal to a field name overwrites that field's value.
 */
package de.velrovo.dropzone.analyzer;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;

import de.velrovo.dropzone.TileData;

import java.io.File;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WordFile {
    private static final Logger log = LogManager.getLogger( WordFile.class.getName() );
    
    /**
     * Holds the running Word instance for one analyze call only; finally quits it and clears the
     * reference.
     */
    private ActiveXComponent application;
    
    public void analyze( File file, boolean fulltextNeeded, TileData data, String ext, Map<String, String> result ) {
        if( !ext.equals( "doc" ) && !ext.equals( "docx" ) ) return;
        // Without TileData the analysis always runs; with it, the run is skipped unless fulltext
        // or one of the word, header or all flags is requested.
        if( data != null ) {
            boolean analyzerNeeded = fulltextNeeded || data.wordNeeded() || data.headerNeeded() || data.allNeeded(); 
            if( !analyzerNeeded ) return;
        }
        try {
            application = new ActiveXComponent( "Word.Application" );
            
            Dispatch.put( application, "DisplayAlerts", false );

            Dispatch.put( application, "Visible", true ); 
            
            Dispatch docs = Dispatch.get(application, "Documents").toDispatch();
            Dispatch doc = Dispatch.call(docs, "Open", file.getPath()).toDispatch();

            // An exception while reading properties, fields or content controls skips the
            // remaining steps, including Close, and lands in the outer catch; header and fulltext
            // reading catch their own errors.
            addProperties(result, doc);

            addFields( result, doc );

            String addToFulltext = addHeaders( result, doc );

            addContentControls( result, doc );

            if( fulltextNeeded ) {
                addFulltext(result, doc, addToFulltext);
            }

            // The 0 argument closes the document without saving changes.
            Dispatch.call(doc, "Close", 0 );

        } catch( Exception ex ) {
            log.info( ex.toString() );
        } finally {
            if( application != null ) {
                Dispatch.call(application, "Quit", 0 );
            }
            application = null;
        }
    }

    private void addProperties(Map<String, String> result, Dispatch doc) {
        Dispatch properties = Dispatch.get(doc, "BuiltInDocumentProperties").toDispatch();

        String[] propNames = {
            "Title", "Subject", "Author", "Last author", "Template",
            "Creation date", "Last save time", "Number of pages",
            "Number of words", "Number of characters", "Company", 
            "Content status", "Document version"};

        AnalyzerUtils.addProperties( properties, propNames, result);
    }

    /**
     * Each nonempty header text of the first section, with carriage returns removed, is stored as
     * "Header.<index>" and appended with CRLF to the returned string. For example, if header 2 is
     * empty, there is no "Header.2" key while 1 and 3 are kept.
     */
    private String addHeaders( Map<String, String> result, Dispatch doc) {
        String total = "";
        try {
            Dispatch sections = Dispatch.get(doc, "Sections" ).toDispatch();
            Dispatch section = Dispatch.call(sections, "Item", 1 ).toDispatch(); // only the first section is read
            Dispatch headers = Dispatch.get(section, "Headers" ).toDispatch();
            int headerCount = Dispatch.get( headers, "Count" ).getInt();
            for( int i=1; i<=headerCount; i++ ) {
                Dispatch header = Dispatch.call(headers, "Item", i ).toDispatch();
                Dispatch range = Dispatch.get(header, "Range" ).toDispatch();
                String text = Dispatch.get(range, "Text" ).toString();
                text = text.replace( "\r", "");
                if( !text.isEmpty() ) {
                    result.put("Header." + i, text);
                    total += text + "\r\n";
                }
            }
        } catch( Exception ex ) {
            log.info( "Error reading header section." );
        }
        return total;
    }

    private void addFields(Map<String, String> result, Dispatch doc) {
        Dispatch fields = Dispatch.get(doc, "FormFields" ).toDispatch();
        int fieldCount = Dispatch.get( fields, "Count" ).getInt();
        // Word collections are indexed from 1, hence the inclusive loop from 1 to Count.
        for( int i=1; i<=fieldCount; i++) {
            Dispatch field = Dispatch.call(fields, "Item", i ).toDispatch();
            String name = Dispatch.get( field, "Name" ).getString();
            String value = Dispatch.get( field, "Result" ).getString();
            result.put("Word." + name, value.trim());                
        }
    }

    private void addContentControls(Map<String, String> result, Dispatch doc) {
        Dispatch ctrls = Dispatch.get(doc, "ContentControls" ).toDispatch();
        int controlCount = Dispatch.get( ctrls, "Count" ).getInt();
        for( int i=1; i<=controlCount; i++ ) {
            Dispatch cc = Dispatch.call(ctrls, "Item", i ).toDispatch();
            String name = Dispatch.get( cc, "Tag" ).getString();
            Dispatch range = Dispatch.get( cc, "Range" ).toDispatch();
            String value = Dispatch.get( range, "Text" ).getString();
            result.put("Word." + name, value.trim());
        }
    }

    /**
     * The stored value is the header text collected earlier followed by the trimmed document
     * content; an empty header string leaves just the content.
     */
    private void addFulltext(Map<String, String> result, Dispatch doc, String addFulltext) {
        try {
            Dispatch content = Dispatch.get(doc, "Content" ).toDispatch();   
            String text = Dispatch.get( content, "Text" ).getString();
            result.put( "Content.Fulltext", addFulltext + text.trim() );
        } catch( Exception ex ) {
            log.info( "Cannot read word content", ex );
        }
    }

}
