package com.rallaria.srp.screenrecord;

/**
 * Delivers an Event to its subscribers.
 */
public interface TaskDispatcher {
    void dispatch(Event event);
}
