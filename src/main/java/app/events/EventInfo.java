/*
 * Contract for events that expose a tag and an event name.
 */
package app.events;

public interface EventInfo {
   String getTag();
   String getEventName();
}
