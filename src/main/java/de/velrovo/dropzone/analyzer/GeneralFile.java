/*
 * Adds the file name, the name without its extension, the full path, the modification date, and
 * the names of up to three parent directories for every file, whatever its type.
 */
package de.velrovo.dropzone.analyzer;

import de.velrovo.dropzone.DateUtils;
import de.velrovo.dropzone.DzUtils;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class GeneralFile {
	public GeneralFile() {

	}

	public void analyze(File file, boolean fulltextNeeded, String ext, Map<String, String> result) {
		final String name = file.getName();
		final String nameNoExt = DzUtils.stripExtension(name);
		final long modified = file.lastModified();
		final Date dt = new Date(modified);
		result.put("File.Name", name.trim());
		result.put("File.NameNoExt", nameNoExt.trim());
		result.put("File.Path", file.getPath().trim());
		result.put("File.Date", DateUtils.toString(dt).trim());
		// The separator is escaped for the regex. A path such as C:\a\b\c\f.txt gives Dir-1 "c",
		// Dir-2 "b" and Dir-3 "a"; shorter paths give fewer entries.
		final String[] parts = file.getPath().split("\\"+File.separator);
		final int mx = parts.length-1;
		for (int i=1; i<4 && i <= mx; i++) {
			final String part = parts[mx-i];
			result.put("File.Dir-"+i, part.trim());
		}
	}
}
