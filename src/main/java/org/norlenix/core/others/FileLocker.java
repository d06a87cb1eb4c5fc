package org.norlenix.core.others;

import java.io.File;

/**
 * Interface to a component that is responsible of locking the files to be
 * exclusive to the app
 * 
 */
public interface FileLocker {
    public boolean releaseLock(File file);
}
