/*
 * Extracts the first attachment whose name fully matches a regular expression, either from an
 * Outlook .msg file through Apache POI or from a MIME .eml file through JavaMail, and returns it
 * as a file in a shared temp subdirectory. Both extract methods place their output through
 * prepareTempFile, which resolves that directory once and clears any older file of the same name.
 * Failures are logged rather than thrown, and either method returns null when nothing was written.
 */
package de.velrovo.dropzone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;

public class AttachmentHelper {
    private static final Logger log = LogManager.getLogger(AttachmentHelper.class.getName());
  /**
   * Null until the first extraction; after that the same directory object is reused by every later
   * call.
   */
  private static File dzAttachments = null;

  private static File getDzAttachmentsDirectory() {
    if (dzAttachments == null) {
      File temp = new File(System.getProperty("java.io.tmpdir"));
      dzAttachments = new File(temp, "Dropzone_Attachments");
      // mkdir also returns false when the directory already exists from an earlier run, so this
      // warning alone does not mean the directory is unusable.
      boolean created = dzAttachments.mkdir();
      if (!created) {
        log.warn("Cannot create temp directory {}", dzAttachments.getPath());
      }
    }
    return dzAttachments;
  }

  private static File prepareTempFile(String attName) {
    // Only the plain file name is used, so the file stays inside the attachment directory.
    File tempFile = new File(getDzAttachmentsDirectory(), new File(attName).getName());
    // A file left from an earlier extraction with the same name is removed first; if the delete
    // fails, this is only logged.
    if (tempFile.exists()) {
      boolean deleted = tempFile.delete();
      if (!deleted) {
        log.warn("Cannot delete old tempfile {}", tempFile.getPath());
      }
    }
    return tempFile;
  }

  /** Extract specified attachment from msg file.
   *
   * @param message
   * @param attachmentRegex
   * @return
   */
  public static File extractMsgAttachment(File message, String attachmentRegex) {
    log.debug("Create MAPIMessage");
    try (MAPIMessage msg = new MAPIMessage(message.getPath())) {
      File tempFile;
      AttachmentChunks[] files = msg.getAttachmentFiles();
      for (AttachmentChunks att : files) {
        String attName = att.getAttachLongFileName().getValue();
        log.debug("Attachment found: {}", attName);
        // String.matches must match the whole name, so ".*\\.pdf" accepts "invoice.pdf" but "pdf"
        // does not.
        if (attName.matches(attachmentRegex)) {
          log.debug("Attachment matches tile definition.");
          // A matching attachment without a data chunk is skipped, and the loop goes on to the
          // next one.
          if (att.getAttachData() != null) {
            tempFile = prepareTempFile(attName);
            byte[] data = att.getAttachData().getValue();
            Files.write(tempFile.toPath(), data);
            // Only the first matching attachment with data is written; any later matches are
            // ignored.
            return tempFile;
          }
        }
      }
    } catch (Exception  ex) {
      log.warn("Error extracting attachment file", ex);
    }
    log.warn("No attachment written.");
    return null;
  }

  /** Extracts specified attachment from eml file.
   *
   * @param oneFile
   * @param attachmentRegEx
   * @return
   */
  public static File extractEmlAttachment(File oneFile, String attachmentRegEx) {
    InputStream source = null;
    try {
      source = new FileInputStream(oneFile);
      MimeMessage msg = new MimeMessage(null, source);

      String contentType = msg.getContentType();
      // A message that is not multipart is never searched, so it yields null.
      if (contentType.contains("multipart")) {
        Multipart multiPart = (Multipart) msg.getContent();
        for (int i = 0; i < multiPart.getCount(); i++) {
          MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(i);
          // Only top-level parts marked as attachments are checked; inline parts and nested
          // multiparts are not examined.
          if (Part.ATTACHMENT.equals(part.getDisposition())) {
            String attName = part.getFileName();
            log.debug("Attachment found: {}", attName);
            if (attName.matches(attachmentRegEx)) {
              log.debug("Attachment matches tile definition.");
              File tempFile = prepareTempFile(attName);
              part.saveFile(tempFile);
              return tempFile;
            }
          }
        }
      }
    } catch (Exception ex) {
      log.warn("Cannot extract attachment file", ex);
    } finally {
      // The stream is opened outside a try-with-resources, so it is closed here on every path; a
      // failed close is only logged.
      if (source != null) {
        try {
          source.close();
        } catch (IOException ex) {
          log.debug("Cannot close mail file.", ex);
        }
      }
    }
    log.warn("No attachment written.");
    return null;
  }
}
