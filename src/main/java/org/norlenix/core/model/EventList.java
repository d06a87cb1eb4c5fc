/*
 * Ordered, in-memory list of EventInfo items with one optional listener that is told about each
 * event as it is added. Events are found by user (ignoring case) and type, or removed as the same
 * object, because EventInfo keeps Object's equals. getEvents returns the live list, so changes
 * made through it show up here.
 */
package org.norlenix.core.model;

import java.util.ArrayList;
import java.util.List;

public class EventList {
    private final List<EventInfo> events = new ArrayList<>();

    public EventInfo getItem(int index) {
        return events.get(index);
    }

    public interface CallbackEvent {
        void onNew(EventInfo item);
    }

    private CallbackEvent FCallBack=null;
    /**
     * Only one listener is kept; registering again replaces the previous one.
     */
    public void register(CallbackEvent consumer) {
        FCallBack = consumer;
    }

    public void addEvent(EventInfo AItem) {
        events.add(AItem);
        if (FCallBack != null) FCallBack.onNew(AItem);
    }

    public Boolean deleteEvent (EventInfo AItem) {
        return events.remove(AItem);
    }

    public Integer count() { return events.size(); }

    /**
     * Returns the earliest added match, or null.
     */
    public EventInfo findEvent(String strUser, EventInfo.EventType type) {
        for (EventInfo event : events) {
            if (event.User.equalsIgnoreCase(strUser) && event.type == type) {
                return event;
           }
        }
        return null;
    }

    public List<EventInfo> getEvents() {
        return events;
    }

    public void clear() {
        events.clear();
    }

}
