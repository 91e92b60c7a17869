/*
 * Reads Outlook .msg files with Apache POI and stores the subject, date, sender, recipients and,
 * when requested, the body text. Each optional field is read in its own try block, so a missing
 * chunk drops only that key. The sender address is parsed from the raw headers. analyzeOutlook
 * reads a similar set of fields through Outlook's COM interface instead.
 */
package de.velrovo.dropzone.analyzer;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;

import de.velrovo.dropzone.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.exceptions.ChunkNotFoundException;

public class MsgFile {
	private final static Logger log = LogManager.getLogger(MsgFile.class.getName());
	
	private ActiveXComponent application;
	
	public void analyze(File file, boolean fulltextNeeded, String ext, Map<String, String> result) {
		if (!ext.equals("msg")) return;
		MAPIMessage msg = null;
		try {
			log.debug("Create MAPIMessage");
			msg = new MAPIMessage(file.getPath());
			try {
				log.debug("Get Subject");
				final String subject = msg.getSubject();
				result.put("Mail.Subject", subject.trim());
			} catch (ChunkNotFoundException ex) {
				log.info("No subject found.");
			}
			try {
				// getMessageDate returns a Calendar, which is converted to a Date for formatting.
				String receivedDate = DateUtils.toString(msg.getMessageDate().getTime());
				result.put("Mail.Received", receivedDate.trim());
			} catch (ChunkNotFoundException ex) {
				log.info("No message date found.");
			}
			try {
				log.debug("Get Sender Name");
				final String senderName = msg.getDisplayFrom();
				result.put("Mail.SenderName", senderName.trim());
				result.put("Author", senderName.trim());
			} catch (ChunkNotFoundException ex) {
				log.info("No display name from found.");
			}
			log.debug("Get Sender Address");
			final String senderAddress = getSenderAddress(msg);
			result.put("Mail.SenderAddress", senderAddress.trim());
			final String domain = AnalyzerUtils.getSenderDomain(senderAddress);
			result.put("Mail.SenderDomain", domain.trim());
			try {
				log.debug("Get Recipient Name");
				String recipientName = msg.getDisplayTo();
				final String recipientCC = msg.getDisplayCC();
				// To and CC are stored separately, and Mail.Recipient combines them as "To; CC"
				// when CC is not empty.
				result.put("Mail.RecipientTo", recipientName.trim());
				result.put("Mail.RecipientCC", recipientCC.trim());
				if (recipientCC.length() > 0) {
					recipientName += "; "+recipientCC;
				}
				result.put("Mail.Recipient", recipientName.trim());
				log.debug("Get Recipient Address");
				final String recipientAddresses = getRecipientAddresses(msg);
				result.put("Mail.RecipientAddress", recipientAddresses.trim());
			} catch (ChunkNotFoundException ex) {
				log.info("No recipient found.");
			}
			if (fulltextNeeded) {
				try {
					log.debug("Get Text Body");
					String body = msg.getTextBody();
					result.put("Content.Fulltext", body);											
				} catch (ChunkNotFoundException ex) {
					log.info("No message body found.");
				}
			}
			log.debug("Read Done");
		} catch (Throwable ex) {
			log.info(ex.toString());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			log.info(sw.toString());
		} finally {
			log.debug("Close MAPIMessage");
			if (msg != null)
				try {
					msg.close();
				} catch (IOException ex) {
					log.info(ex.toString());
				}
		}
	}

	/**
	 * Falls back to the display To names when the message holds no recipient address chunk.
	 */
	private String getRecipientAddresses(MAPIMessage msg) throws ChunkNotFoundException {
		try {
			return msg.getRecipientEmailAddress();
		} catch (ChunkNotFoundException ex) {
			return msg.getDisplayTo();
		}
	}

	private String getSenderAddress(MAPIMessage msg) {
		try {
			final String[] headers = msg.getHeaders();
			for (String part: headers) {
				if (part.startsWith("From: ")) {
					part = part.substring(6);
					final int startBracket = part.indexOf('<');
					if (startBracket >= 0) {
						final int endBracket = part.indexOf('>', startBracket);
						if (endBracket > 0) {
							part = part.substring(startBracket+1, endBracket);
							return part;
						}
					}
					return part;
				}
			}
			return "";
		} catch (ChunkNotFoundException ex) {
			log.debug("Message without Header part.");
		}
		return "";
	}	
	
	/**
	 * Needs a running or startable Outlook. Only the first recipient's name is read. The item is
	 * closed with argument 1, and the application reference is cleared in every case.
	 */
	public void analyzeOutlook(File file, String ext, Map<String, String> result) {
		if (!ext.equals("msg")) return;
		try {
			application = new ActiveXComponent("Outlook.Application");
			final Dispatch session = Dispatch.get(application, "Session").toDispatch();
			final Dispatch item = Dispatch.call(session, "OpenSharedItem", file.getPath()).toDispatch();
			final String subject = Dispatch.get(item, "Subject").toString();
			result.put("Mail.Subject", subject.trim());
			final String senderName = Dispatch.get(item, "SenderName").toString();
			result.put("Mail.SenderName", senderName.trim());
			result.put("Author", senderName.trim());
			final String senderMail = Dispatch.get(item, "SenderEmailAddress").toString();
			result.put("Mail.SenderAddress", senderMail.trim());			
			final Dispatch firstRec = Dispatch.call(item, "Recipients", 1).toDispatch();
			final String recipientName = Dispatch.get(firstRec, "Name").toString();
			result.put("Mail.Recipient", recipientName.trim());
			
			Dispatch.call(item, "Close", 1);
		} catch (Exception ex) {
			log.info(ex.toString());
			return;
		} finally {
			application = null;
		}
	}
}
