/*
 * Empty base type, extended by RenderTextureRecorder, that adds no state or behavior.
 */
package com.rallaria.srp.screenrecord;

public class RenderRecorderBase {
}
