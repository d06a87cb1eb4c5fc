/*
 * Indexes FTFile entries by path + "/" + name in insertion order, so iteration follows the order
 * of the given list.
 */
package org.norlenix.gui;

import java.util.LinkedHashMap;
import java.util.List;

import org.norlenix.core.model.FTFile;

public class FTQueue {
	public LinkedHashMap<String, FTFile> queue = new LinkedHashMap<String, FTFile>();
	public FTQueue(List<FTFile> q) {
		for (FTFile file: q) {
			// A repeated key replaces the earlier file but keeps the earlier position in the
			// order.
			queue.put(file.path + "/" + file.name, file); 
		}
	}
	public FTQueue() {
		
	}
}
