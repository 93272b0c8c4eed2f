/*
 * Empty final class whose only member is its shared static instance.
 */
package com.rallaria.srp.screenrecord;

public final class InstanceHolder {

    public static final InstanceHolder INSTANCE = new InstanceHolder();
}
