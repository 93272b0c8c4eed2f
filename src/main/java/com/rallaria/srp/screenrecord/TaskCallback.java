/*
 * Single-method callback receiving a TimedTask and answering with a boolean.
 */
package com.rallaria.srp.screenrecord;

public interface TaskCallback {
    boolean handle(TimedTask task);
}
