/*
 * Builds one sorted key/value map describing a dropped file, clipboard text and their
 * surroundings, for indexing. The format analyzers all write into the same map, and each one
 * returns at once unless the extension matches, while GeneralFile runs for every file. Then come
 * barcodes, regex matches over window titles and text, date, system and client data, and parent
 * attributes. The database lookup is resolved last, against the finished map. Because later steps
 * see and may overwrite earlier keys, the order of calls matters.
 */
package de.velrovo.dropzone.analyzer;

import de.velrovo.dropzone.DateUtils;
import de.velrovo.dropzone.DropZoneError;
import de.velrovo.dropzone.Dropzone;
import de.velrovo.dropzone.DzUtils;
import de.velrovo.dropzone.TileData;
import de.velrovo.dropzone.finder.WindowTitles;
import de.velrovo.dropzone.groups.GroupInfo;
import de.velrovo.dropzone.ix.Connect;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Chain {
	
	private final static Logger log = LogManager.getLogger(Chain.class.getName());

	private final GeneralFile genFile = new GeneralFile();
	private final WordFile wordFile = new WordFile();
	private final ExcelFile excelFile = new ExcelFile();
	private final PowerPointFile pptFile = new PowerPointFile();
	private final MsgFile msgFile = new MsgFile();
	private final PdfFile pdfFile = new PdfFile();
	private final EmlFile emlFile = new EmlFile();
	private final TiffFile tiffFile = new TiffFile();
	
	/**
	 * Lazily created single instance that holds the analyzer objects; getInstance creates it on
	 * the first call.
	 */
	private static Chain chain = null;
	
	public static Chain getInstance() {
		if (chain == null) chain = new Chain();
		return chain;
	}
	
	private Chain() {
		
	}

	/**
	 * The file may be null, for clipboard-only input, and then only non-file data is collected.
	 * When data is null, fulltext and parent attributes are both fetched, and barcodes are read
	 * only in learn mode. Each later step sits in its own try block, so its failure is logged and
	 * the map gathered so far is still returned.
	 */
	public Map<String, String> analyze(File file, String clipText, TileData data) {
		final boolean fulltextNeeded = data == null ? true : data.fulltextNeeded();
		final boolean parentNeeded = data == null ? true : data.parentNeeded();
		log.info("Start analyze file, with fulltext: "+fulltextNeeded);
		// A TreeMap keeps the keys sorted, which orders the debug dump and any later listing by
		// key.
		Map<String, String> result = new TreeMap<String, String>();
		if (clipText != null) {
			clipText = clipText.replaceAll("\ufffd", " ").trim(); //replace unicode replacement characters with spaces
			result.put("Clipboard.ALL", clipText);
		}
		
		result.put("All.Manual", Dropzone.getManualEntryText().trim());
		if (file != null) {
			final String ext = DzUtils.getExt(file);
			log.info("analyze word");
			wordFile.analyze(file, fulltextNeeded, data, ext, result);
			log.info("analyze excel");
			excelFile.analyze(file, fulltextNeeded, ext, result);
			log.info("analyze powerpoint");
			pptFile.analyze(file, fulltextNeeded, ext, result);
			log.info("analyze outlook");
			msgFile.analyze(file, fulltextNeeded, ext, result);
			log.info("analyze pdf");
			pdfFile.analyze(file, fulltextNeeded, ext, result);
			log.info("analyze eml");
			emlFile.analyze(file, fulltextNeeded, ext, result);
			log.info("analyze tiff");
			tiffFile.analyze(file, fulltextNeeded, ext, result);
			log.info("analyze others");
			genFile.analyze(file, fulltextNeeded, ext, result);
		}
		if (log.isDebugEnabled()) {
			for(Map.Entry<String, String> item: result.entrySet()) {
				log.debug("Key: {}, Value: {}", item.getKey(), item.getValue());
			}
		}
		
		String barcode = "";
		try {
			// Barcodes are read only when the tile asks for them or learn mode is on. A Throwable
			// is caught so that even an Error from reading does not abort the analysis.
			if ((data != null && data.barcodeNeeded()) || Dropzone.isLearnMode()) {
				barcode = Connect.getInstance().getBarcodes(file);
				log.debug("Barcodes: "+barcode);
			}
		} catch (Throwable ex) {
			log.info("Error reading Barcode data: "+ex.toString());
		}
		try {
			// This must run after the file analyzers, because it reads "Content.Fulltext" from the
			// map to match regexes against.
			addWindowTitles(result, file!=null?file.getPath():null, clipText, barcode);
			log.info("RegEx Data added.");
		} catch (Throwable ex) {
			log.info("Error reading RegEx data: "+ex.toString());
		}
		// All three steps share one try block, so an exception in addDates or addSystemInfo skips
		// the steps after it.
		try {
			addDates(result);
			log.info("Date info added.");
			addSystemInfo(result);
			log.info("System info added.");
			addClientInfo(result);
			log.info("Client info added.");
		} catch (Throwable ex) {
			log.info("Error reading client info: "+ex.toString());
		}
		if (parentNeeded) {
			try {
				// Parent attributes are added with putAll, so any key they share with an earlier
				// step replaces the earlier value.
				result.putAll(Connect.getInstance().getParentAttributes());
			} catch (Exception ex) {
				log.info("Cannot read parent indexing information.");
			}
		}
		
		String dbLookup = "";
		String dbGroup = "";
		if (data != null) {
			dbGroup = data.group;
			dbLookup = data.dbLookup;
			// The lookup is resolved against the complete map, so the placeholders it uses can
			// refer to any key collected above.
			if (!dbLookup.isEmpty()) {
				dbLookup = data.resolveDbLookup(result);
			}
		}
		GroupInfo.GI.addActItems(result, dbGroup, dbLookup);
		log.info("End analyze");
		return result;
	}

	private void addWindowTitles(Map<String, String> result, String fileName, String clipText, String barcode) throws DropZoneError {
		// The file path, extracted fulltext, clipboard text and barcodes all feed the regex
		// matching, and every match is merged into the result.
		Map<String, String> titles =  WindowTitles.getAllRegEx(fileName, result.get("Content.Fulltext"), clipText, barcode);
		result.putAll(titles);
	}	
	
	private void addSystemInfo(Map<String, String> result) {
		final String user = System.getProperty("user.name");
		result.put("System.User", user);
		// USERDOMAIN is an environment variable that may be absent; in that case System.Domain is
		// left out.
		final String domain = System.getenv("USERDOMAIN");
		if (domain != null) result.put("System.Domain", domain);
		try {
			final InetAddress localMachine = InetAddress.getLocalHost();
			final String machine = localMachine.getHostName();
			result.put("System.Name", machine);
			final String ip = localMachine.getHostAddress();
			result.put("System.Address", ip);
		} catch (UnknownHostException ex) {
			log.info("Cannot resolve local machine info.");
		}
	}

	/**
	 * Expects a script result of the form "a:1|b:x:y". Each segment splits only at its first
	 * colon, so this example gives Client.a=1 and Client.b=x:y. A segment without a colon is
	 * logged and skipped.
	 */
	private void addClientInfo(Map<String, String> result) throws DropZoneError {
		final String clientData = Connect.getInstance().callScript("JS.DropzoneClientInfo", "");
		if (!clientData.isBlank()) {
			final String[] infos = clientData.split("\\|");
			for (String info: infos) {
				String[] keyValue = info.split("\\:", 2);
				if (keyValue.length == 2) result.put("Client."+keyValue[0], keyValue[1]);
				else log.info("Invalid entry ignored: {}", info);
			}
		}
	}

	/**
	 * Date's getYear counts from 1900 and getMonth starts at 0, so both are adjusted. Month and
	 * day are zero-padded to two digits, so March becomes "03".
	 */
	private void addDates(Map<String, String> result) {
		Date today = new Date();
		String value = DateUtils.toStringNoTime(today);
		 result.put("Date.Today", value);
		value = DateUtils.toString(today);
		 result.put("Date.Now", value);
		value = DateUtils.toTime(today);
		 result.put("Date.Time", value);
		value = Integer.toString(today.getYear()+1900);
		 result.put("Date.ThisYear", value);
		value = Integer.toString(today.getMonth()+1);
		if (value.length() == 1) value = "0"+value;
		 result.put("Date.ThisMonth", value);
		value = Integer.toString(today.getDate());
		if (value.length() == 1) value = "0"+value;
		 result.put("Date.ThisDay", value);
	}
}
