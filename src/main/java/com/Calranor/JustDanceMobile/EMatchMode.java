package com.Calranor.JustDanceMobile;

/**
 * The game's match mode. Pose data reaches the engine only in Camera_Gaming.
 */
public enum EMatchMode {
    None,
    Camera_Gaming
}
