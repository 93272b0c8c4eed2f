/*
 * Callback that receives a status string and a success flag.
 */
package com.rallaria.srp.screenrecord;

/**
 * Status Callback.
 */
public interface StatusCallback {

    void onStatus(String status, boolean success);


}
