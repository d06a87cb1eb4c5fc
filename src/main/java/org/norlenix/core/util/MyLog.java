package org.norlenix.core.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A plain text log of its own file (the transfer log), set aside as <file>.old once it grows past MAX_SIZE
 */
public class MyLog {
    private static final long MAX_SIZE = 1024 * 1024;
    private final String filename;

    public MyLog(String file) {
        filename = file;
    }

    // Move a log grown too big to <file>.old and start a new one
    public synchronized void checkRotate() {
        File file = new File(filename);
        if (file.length() > MAX_SIZE) {
            File old = new File(filename + ".old");
            old.delete();
            if (!file.renameTo(old)) {
                Log.warn("MyLog::checkRotate  cannot rotate %s", filename);
            }
        }
    }

    private synchronized void write(String level, String format, Object... args) {
        String msg;
        try {
            msg = String.format(format, args);
        } catch (Exception ex) {
            msg = format;
        }
        String date = new SimpleDateFormat("dd-MM-yy|HH:mm:ss").format(new Date());
        try (PrintWriter out = new PrintWriter(new FileWriter(filename, true))) {
            out.println(date + "[" + level + "] - " + msg);
        } catch (IOException ex) {
            Log.error("MyLog::write  cannot write %s: %s", filename, ex.getMessage());
        }
    }

    public void info(String format, Object... args) {
        write("INFO", format, args);
    }

    public void error(String format, Object... args) {
        write("ERROR", format, args);
    }
}
