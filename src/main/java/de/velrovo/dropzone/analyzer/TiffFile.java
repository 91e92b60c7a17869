/*
 * Collects image metadata for TIFF, PNG, JPEG, BMP and PSD files with the metadata-extractor
 * library. If fulltext is wanted and OCR is allowed, it also fetches OCR text page by page through
 * the Connect singleton. Metadata is written first, so it remains in the map even when OCR is
 * skipped or fails with a DropZoneError.
 */
package de.velrovo.dropzone.analyzer;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;

import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.ix.Connect;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TiffFile {
    private static final Logger log = LogManager.getLogger( TiffFile.class.getName() );

    public void analyze( File file, boolean fulltextNeeded, String ext, Map<String, String> result ) {
        try {
            if( !ext.equals( "tiff" ) && !ext.equals( "tif" ) && 
                 !ext.equals( "png" ) && !ext.equals( "jpg" ) && 
                 !ext.equals( "jpeg" ) && !ext.equals( "bmp" ) && 
                 !ext.equals( "psd" ) ) return;

            readMetadata( file, result );

            if( !fulltextNeeded ) {
                return;
            }

            // OCR must also be allowed by Connect; otherwise only the metadata is returned.
            if( !Connect.getInstance().allowOcr() ) {
                return;
            }
            int numPages;
            try {
                numPages = Connect.getInstance().getMaxFulltextPages();
            } catch( DropZoneError e ) {
                // fallback: only first page
                numPages = 1;
            }
            StringBuilder buf = new StringBuilder();
            // Pages are requested by zero-based index up to the configured limit; a result of
            // "ERROR" ends the loop and keeps the pages read so far.
            for( int i=0; i<numPages; i++) {
                String text = Connect.getInstance().getOcrFulltext( file, i );
                if( text.equals( "ERROR" ) ) {
                    break;
                }
                // Line endings become LF and pages are separated by two blank lines; for example,
                // pages "a\r\nb" and "c" give "a\nb\n\n\nc" after the final trim.
                text = text.replaceAll("(\\r\\n|\\r)", "\n");
                buf.append(text);
                buf.append("\n\n\n");
            }

            result.put( "Content.Fulltext", buf.toString().trim() );

        } catch( DropZoneError ex ) {
            log.info( "OCR Error", ex );
        }
    }

    private void readMetadata(File file, Map<String, String> result) {
        log.info("Start read metadata.");
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(file);
            for( Directory dir : metadata.getDirectories() ) {
                for( Tag tag : dir.getTags() ) {
                    String value = tag.getDescription();
                    if( value != null && !value.isEmpty() ) {
                        // Tags are stored under their bare tag name with no prefix, so a name that
                        // occurs in several directories keeps the value from the last one read.
                        result.put( tag.getTagName(), value );
                    }
                }
            }
        } catch( ImageProcessingException | IOException ex ) {
            log.info( ex.getMessage() );
        }
        log.info("Read metadata done.");
    }

}
