/*
 * Callback that receives an event once the user has answered its notification.
 */
package org.norlenix.gui.popup;

import org.norlenix.core.model.EventInfo;

public interface EventFuture {
   void onResponse(EventInfo event);
}
