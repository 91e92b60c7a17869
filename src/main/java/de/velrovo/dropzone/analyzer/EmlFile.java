/*
 * Reads a saved .eml mail with JavaMail and stores its subject, sender, date and To recipients in
 * the map, plus, when requested, a plain-text body. The body comes from the first text/plain part,
 * or from text/html parts reduced to text with Jsoup, and nested multiparts are searched
 * recursively. Any failure is logged, and the input stream is closed in every case.
 */
package de.velrovo.dropzone.analyzer;

import de.velrovo.dropzone.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;

public class EmlFile {
	private final static Logger log = LogManager.getLogger(EmlFile.class.getName());

	public void analyze(File file, boolean fulltextNeeded, String ext, Map<String, String> result) {
		if (!ext.equals("eml")) return;
		InputStream source = null;
		try {
			source = new FileInputStream(file);
			// The message is parsed without a mail session, straight from the file stream.
			final MimeMessage msg = new MimeMessage(null, source);
			final String subject = msg.getSubject();
			if (subject != null) {
				result.put("Mail.Subject", subject.trim());
			} else {
				// A missing subject is stored as "-/-", so the key always exists for eml files
				// that parse.
				result.put("Mail.Subject", "-/-");
			}

			addSender(result, msg);
			addDate(result, msg);
			addRecipients(result, msg);
			if (fulltextNeeded) {
				try {
					log.debug("Get Text Body");
					String body = getTextFromMessage(msg);
					result.put("Content.Fulltext", body);											
				} catch (MessagingException ex) {
					log.info("No message body found.");
				}
			}
		} catch (Throwable ex) {
			final String msg = ex.getMessage();
			log.info(msg);
			ex.printStackTrace();
		} finally {
			if (source != null) {
				try {
					source.close();
				} catch (IOException ex) {
					log.debug("Cannot close mail file.");
				}
			}
		}
	}

	private String getTextFromMessage(Message message) throws MessagingException, IOException {
		String result = "";
		if (message.isMimeType("text/plain")) {
			result = message.getContent().toString();
		} else if (message.isMimeType("multipart/*")) {
			MimeMultipart mimeMultipart = (MimeMultipart) message.getContent();
			result = getTextFromMimeMultipart(mimeMultipart);
		}
		return result;
	}

	/**
	 * Parts are visited in order. A plain-text part is appended and ends the loop at this nesting
	 * level only. HTML parts are stripped to text and appended, and nested multiparts are recursed
	 * into. With an HTML part followed by a plain part, both texts end up in the result, but a
	 * plain part that comes first stops the search.
	 */
	private String getTextFromMimeMultipart(MimeMultipart mimeMultipart)  throws MessagingException, IOException{
		String result = "";
		int count = mimeMultipart.getCount();
		for (int i = 0; i < count; i++) {
			BodyPart bodyPart = mimeMultipart.getBodyPart(i);
			if (bodyPart.isMimeType("text/plain")) {
				result = result + "\n" + bodyPart.getContent();
				break; // the first plain text part ends the search
			} else if (bodyPart.isMimeType("text/html")) {
				String html = (String) bodyPart.getContent();
				result = result + "\n" + Jsoup.parse(html).text();
			} else if (bodyPart.getContent() instanceof MimeMultipart){
				result = result + getTextFromMimeMultipart((MimeMultipart)bodyPart.getContent());
			}
		}
		return result;
	}
	
	/**
	 * Only the first From address is used; its display name also fills the generic "Author" key.
	 */
	private void addSender(Map<String, String> result, MimeMessage msg) throws MessagingException {
		final Address[] senderNames = msg.getFrom();
		if (senderNames != null && senderNames.length > 0) {
			final String senderAddress = getAddress(senderNames[0]);
			result.put("Mail.SenderAddress", senderAddress.trim());
			final String domain = AnalyzerUtils.getSenderDomain(senderAddress);
			result.put("Mail.SenderDomain", domain.trim());
			final String name = getName(senderNames[0]);
			result.put("Mail.SenderName", name.trim());
			result.put("Author", name.trim());
		}
	}

	/**
	 * Falls back to the sent date when the received date is missing; if both are missing, no key
	 * is written.
	 */
	private void addDate(Map<String, String> result, MimeMessage msg) throws MessagingException {
		Date receivedDate = msg.getReceivedDate();
		if (receivedDate == null) {
			receivedDate = msg.getSentDate();
		}
		if (receivedDate != null) {
			final String value = DateUtils.toString(receivedDate);
			result.put("Mail.Received", value.trim());
		}
	}

	/**
	 * Only TO recipients are listed, joined with "¶", for example "a@x¶b@y".
	 */
	private void addRecipients(Map<String, String> result, MimeMessage msg) throws MessagingException {
		final Address[] recipients = msg.getRecipients(Message.RecipientType.TO);
		if (recipients != null && recipients.length > 0) {
			StringBuilder names = new StringBuilder();
			names.append(getAddress(recipients[0]));
			for (int i=1; i<recipients.length; i++) {
				names.append("¶");
				names.append(getAddress(recipients[i]));
			}	
			result.put("Mail.Recipient", names.toString().trim());
		}
	}

	private String getAddress(Address address) {
		if (address == null) return "";
		if (address instanceof InternetAddress) {
			InternetAddress ia = (InternetAddress)address;
			return ia.getAddress();
		}
		return address.toString();
	}
	
	/**
	 * When there is no personal name, the address's string form is returned instead.
	 */
	private String getName(Address address) {
		if (address == null) return "";
		if (address instanceof InternetAddress) {
			String result = ((InternetAddress)address).getPersonal();
			if (result != null) return result;
		}
		return address.toString();
	}
}
