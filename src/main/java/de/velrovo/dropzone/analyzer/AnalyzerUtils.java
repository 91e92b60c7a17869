/*
 * Static helpers shared by the file analyzers: one copies selected COM document properties into
 * the result map, and the other takes the domain part of a mail address.
 */
package de.velrovo.dropzone.analyzer;

import com.jacob.com.DateUtilities;
import com.jacob.com.Dispatch;

import de.velrovo.dropzone.DateUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyzerUtils {
	private final static Logger log = LogManager.getLogger(AnalyzerUtils.class.getName());
	
	/**
	 * Walks the COM property collection from index 1 to Count and stores only the properties whose
	 * Name appears in names, under the key "All."+name, trimmed. Type 4 is read as a string, type
	 * 3 as a COM date formatted by DateUtils, and type 1 as an integer; any other type is logged
	 * and stored as an empty string. A property that fails to read is logged at debug level and
	 * skipped, so one bad item does not stop the loop.
	 */
	public static void addProperties(Dispatch properties, String[] names, Map<String, String> result) {
		// A set gives constant-time lookup for each property name instead of scanning the array.
		Set<String> filter = new HashSet<String>(Arrays.asList(names));
		int count = Dispatch.get(properties, "Count").getInt();
		for (int i=1; i <= count; i++) {
			try {
				final Dispatch prop = Dispatch.call(properties, "Item", i).toDispatch();
				final String key = Dispatch.get(prop, "Name").getString();
				if (filter.contains(key)) {
					String value = "";
					final int propType = Dispatch.get(prop, "Type").getInt();
					switch (propType) {
					case 4:
						value = Dispatch.get(prop, "Value").getString();
						break;
					case 3:
						final double comDate = Dispatch.get(prop, "Value").getDate();
				        final Date d = DateUtilities.convertWindowsTimeToDate(comDate);
				        value = DateUtils.toString(d);
						break;
					case 1:
						value = Integer.toString(Dispatch.get(prop, "Value").getInt());
						break;
					default:
						log.debug("unknown type: "+propType);
					}
					// A string-typed property can come back null, so it is stored as empty and
					// trim() cannot fail.
					if (value == null) value = "";
					result.put("All."+key, value.trim());
				}
			} catch (Exception ex) {
				final String msg = "Cannot read property "+i+", ignored";
				log.debug(msg, ex);
			}
		}
	}

	public static String getSenderDomain(String senderAddress) {
		String result = "";
		final int atPos = senderAddress.indexOf('@');
		if (atPos >= 0 && (atPos < (senderAddress.length()-1))) {
			result = senderAddress.substring(atPos+1);
		}
		return result;		
	}
}
