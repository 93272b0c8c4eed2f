/*
 * Callback interface through which one Event at a time is delivered to a listener.
 */
package com.rallaria.srp.screenrecord;

public abstract interface EventCallback {
    public abstract void onEvent(Event event);
}
