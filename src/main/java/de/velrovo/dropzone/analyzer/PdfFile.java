/*
 * Extracts metadata and, on request, text from PDF files with PDFBox and writes them into the
 * caller's result map. analyze loads the document once and copies the info-dictionary fields under
 * "All." keys through the two add overloads. When fulltext is wanted, it strips text from the
 * first pages, appends the keywords and any embedded ZUGFeRD or Factur-X XML found by
 * extractZUGFeRD, and stores the whole under "Content.Fulltext". Failures are logged and
 * swallowed, so the map keeps whatever was added before the error, and the document is closed
 * whenever it was loaded.
 */
package de.velrovo.dropzone.analyzer;

import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.ix.Connect;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.text.PDFTextStripper;

public class PdfFile {
    private static final Logger log = LogManager.getLogger( PdfFile.class.getName() );
    /**
     * Shared formatter that gives the medium date style of the default locale for the two date
     * properties.
     */
    private static final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);

    public void analyze( File file, boolean fulltextNeeded, String ext, Map<String, String> result ) {
        // Only the exact lower-case extension "pdf" is handled; "PDF" or any other value leaves
        // the map untouched.
        if( !ext.equals( "pdf" ) ) return;
        PDDocument doc = null;
        try {
            doc = Loader.loadPDF( file );
            PDDocumentInformation info = doc.getDocumentInformation();
            add( result, info.getTitle(), "Title");
            add( result, info.getAuthor(), "Author");            
            add( result, info.getSubject(), "Subject");
            add( result, info.getCreator(), "Creator");
            // The producer entry is stored under the key "All.Company".
            add( result, info.getProducer(), "Company");
            add( result, info.getKeywords(), "Keywords");
            // Calendar values go through the date overload, so they are formatted rather than
            // trimmed.
            add( result, info.getCreationDate(), "Creation date");
            add( result, info.getModificationDate(), "Last save time");

            if( fulltextNeeded ) {
                int numPages;
                try {
                    numPages = Connect.getInstance().getMaxFulltextPages();
                } catch( DropZoneError e ) {
                    // fallback: only first page
                    numPages = 1;
                }
                // The configured page limit is clamped to the real page count so the stripper's
                // end page stays inside the document; for example, a limit of 5 on a 3-page file
                // gives pages 1 to 3.
                int pages = doc.getDocumentCatalog().getPages().getCount();
                if( numPages > pages ) {
                    numPages = pages;
                }
                PDFTextStripper ts = new PDFTextStripper();
                ts.setStartPage( 1 );
                ts.setEndPage( numPages );
                String text = ts.getText( doc );
                // Keywords are appended to the text as well, so they also end up in
                // "Content.Fulltext" besides "All.Keywords".
                String keywords = doc.getDocumentInformation().getKeywords();
                if( keywords!= null && !keywords.isEmpty() ) {
                    text += "\r\nKeywords: " + keywords;
                }
                // try to read ZUGFeRD info
                String xml = extractZUGFeRD( doc );
                if( !xml.isEmpty() ) {
                    text += "\r\nXML: " + xml;
                }

                result.put( "Content.Fulltext", text );
            }
        } catch( Throwable ex ) {
            // Because Throwable is caught, even an error from a malformed file only produces a log
            // line; metadata put before the failure stays in the map and no fulltext entry is
            // written.
            log.info( "Cannot read pdf fulltext content: " + ex );
        } finally {
            // doc stays null if loading failed, so there is nothing to close in that case.
            if( doc != null ) {
                try {
                    doc.close();
                } catch( IOException ex ) {
                    log.info("", ex);
                }
            }
        }
    }

    /**
     * Returns the content of each embedded file whose lower-cased name contains "zugferd-invoice"
     * or "factur-x", decoded as UTF-8 with CRLF after each one. It returns an empty string when
     * nothing matches or when reading fails with an IOException.
     */
    private String extractZUGFeRD( PDDocument doc ) {
        String result = "";
        try {
            PDDocumentNameDictionary names = new PDDocumentNameDictionary( doc.getDocumentCatalog() );
            PDEmbeddedFilesNameTreeNode etn = names.getEmbeddedFiles();
            if( etn != null ) {
                Map<String,PDComplexFileSpecification> efMap = etn.getNames();
                if( efMap == null && etn.getKids() != null ) { // the names may stand in child nodes
                    efMap = new HashMap<>();
                    // Only the direct children are merged into one map, and a name repeated in a
                    // later child replaces the earlier entry.
                    for( PDNameTreeNode<PDComplexFileSpecification> kid : etn.getKids() ) {
                        if( kid.getNames() != null ) efMap.putAll( kid.getNames() );
                    }
                }
                for( Map.Entry<String,PDComplexFileSpecification> item : efMap.entrySet() ) {
                    String attachmentName = item.getKey().toLowerCase();

                    if( attachmentName.contains( "zugferd-invoice" ) ||  attachmentName.contains( "factur-x" )) {
                        PDComplexFileSpecification fileSpec = item.getValue();
                        PDEmbeddedFile zugferd = fileSpec.getEmbeddedFile();
                        byte[] rawXML = zugferd.toByteArray();
                        result += new String( rawXML, StandardCharsets.UTF_8 ) + "\r\n";
                    }
                }
            }
        } catch( IOException ex ) {
            log.info( "No ZUGFeRD data found." );
        }
        return result;
    }

    /**
     * Trims text values and prefixes the key with "All."; a null value adds nothing, so absent
     * properties never appear as keys.
     */
    private void add(Map<String, String> result, String value, String key) {
        if( value != null ) {
            result.put( "All." + key, value.trim() );
        }
    }

    private void add(Map<String, String> result, Calendar value, String key) {
        if( value != null ) {
            result.put( "All." + key, dateFormatter.format(value.getTime()) );
        }
    }

}
