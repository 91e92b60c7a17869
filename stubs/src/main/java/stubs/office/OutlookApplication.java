/*
 * Stand-in for Outlook (ProgID Outlook.Application) as Dropzone drives it to
 * create mail drafts: CreateItem(0) gives a mail item; once displayed, the draft
 * is written as an .eml (javax.mail) into the outbox folder of the client
 * stand-in's data folder, and rewritten with every later change, as an open
 * draft window would show it.
 */
package stubs.office;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import stubs.elo.Archive;

public class OutlookApplication {

    /**
     * type is ignored and a mail item always comes back; in Outlook, 0 asks for a mail item and
     * other values give other item kinds.
     */
    public MailItem CreateItem(int type) {
        return new MailItem();
    }

    /** a mail draft */
    public static class MailItem {

        private String subject = "";
        private String htmlBody = "<html><head></head><body></body></html>";
        private final List<String> recipients = new ArrayList<>();
        private final List<File> attachments = new ArrayList<>();
        private final List<String> attachmentNames = new ArrayList<>();
        private File draft;

        public void Subject(String value) {
            subject = value;
            update();
        }

        public String Subject() {
            return subject;
        }

        public String HtmlBody() {
            return htmlBody;
        }

        public void HtmlBody(String value) {
            htmlBody = value;
            update();
        }

        public Recipients Recipients() {
            return new Recipients();
        }

        public Attachments Attachments() {
            return new Attachments();
        }

        public void Display() throws IOException, MessagingException {
            File outbox = new File(Archive.defaultDir(), "outbox");
            outbox.mkdirs();
            draft = new File(outbox, "draft-" + System.currentTimeMillis() + ".eml");
            write();
        }

        private void update() {
            if (draft != null) {
                try {
                    write();
                } catch (IOException | MessagingException ex) {
                    throw new IllegalStateException("Cannot write the draft " + draft, ex);
                }
            }
        }

        private void write() throws IOException, MessagingException {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setSubject(subject, "UTF-8");
            for (String recipient : recipients) {
                message.addRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse(recipient));
            }
            MimeMultipart content = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            body.setContent(htmlBody, "text/html; charset=UTF-8");
            content.addBodyPart(body);
            for (int i = 0; i < attachments.size(); i++) {
                MimeBodyPart part = new MimeBodyPart();
                part.attachFile(attachments.get(i));
                part.setFileName(attachmentNames.get(i));
                content.addBodyPart(part);
            }
            message.setContent(content);
            message.saveChanges();
            try (OutputStream out = new FileOutputStream(draft)) {
                message.writeTo(out);
            }
        }

        /** the recipients of the draft */
        public class Recipients {

            /**
             * Returns nothing, where Outlook's Recipients.Add returns the new Recipient; the text
             * is parsed into addresses only when the draft is written.
             */
            public void Add(String recipient) {
                recipients.add(recipient);
                update();
            }
        }

        /** the attachments of the draft */
        public class Attachments {

            /**
             * type and position are ignored and nothing is returned; Outlook's Attachments.Add
             * uses them and returns the new Attachment.
             */
            public void Add(String path, int type, int position, String name) {
                attachments.add(new File(path));
                attachmentNames.add(name);
                update();
            }
        }
    }
}
