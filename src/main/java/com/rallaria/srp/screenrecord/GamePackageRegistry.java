/*
 * Holds a static shared list of game package names, seeded with one entry, and a blocking queue of
 * pending strings.
 */
package com.rallaria.srp.screenrecord;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class GamePackageRegistry {
    public static ArrayList<String> gamePackages = new ArrayList<>();
    public static LinkedBlockingQueue<String> pendingQueue = new LinkedBlockingQueue<>();
    static {
        gamePackages.add("codm");
    }
}
