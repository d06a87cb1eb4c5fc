package org.norlenix.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A room's log file: the chat's HTML lines, one after another, in <name>.ftlog
 */
public class FTLog {

	private final String filename;

	public FTLog(String name) {
		if (!name.endsWith(".ftlog"))
			name += ".ftlog";
		// keep the first three characters (a drive), a private room's ':' can't be in a file name
		filename = name.length() > 3 ? name.substring(0, 3) + name.substring(3).replace(":", "_") : name;
	}

	public String getFilename() {
		return filename;
	}

	public synchronized void addLine(String line) {
		File f = new File(filename);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f, true)) {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.error("FTLog: cannot write to %s: %s", filename, e.getMessage());
		}
	}

	public String readLog() {
		return Utils.ReadFileToString(filename);
	}
}
