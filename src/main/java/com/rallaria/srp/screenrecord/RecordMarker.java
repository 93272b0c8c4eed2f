/*
 * Empty marker type whose implementers are Serializable; it adds no members.
 */
package com.rallaria.srp.screenrecord;

import java.io.Serializable;

public interface RecordMarker extends Serializable {
}
