package org.norlenix.core.others;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.norlenix.core.util.Log;

public class FileUtils {

    // Let an existing file be written
    public static boolean setWriteable(File file) {
        return !file.exists() || file.canWrite() || file.setWritable(true);
    }

    // Rename a file, replacing the target if it exists
    public static boolean forceRename(File from, File to) {
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ex) {
            Log.error("FileUtils::forceRename  %s to %s: %s", from, to, ex);
            return false;
        }
    }

    // Extension of the file name without the dot, "" when it has none
    public static String getFileExtension(File file) {
        String name = file.getName();
        int pos = name.lastIndexOf('.');
        if (pos <= 0) {
            return "";
        }
        return name.substring(pos + 1);
    }

    // Delete a file, making it writable first when forced
    public static boolean delete(File file, boolean force) {
        if (force) {
            setWriteable(file);
        }
        return file.delete();
    }

    // Delete a folder with all its content
    public static boolean deleteFolder(File folder) {
        return deleteRecursive(folder);
    }

    public static boolean deleteRecursive(File file) {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete();
    }
}
