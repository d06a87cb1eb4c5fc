/*
 * A no-argument action whose run method may throw any Exception.
 */
package org.norlenix.gui;

public interface DelayedRun {
	void run() throws Exception;
}
