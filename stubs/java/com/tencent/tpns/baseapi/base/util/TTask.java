package com.tencent.tpns.baseapi.base.util;

/**
 * Stand-in for the push SDK's task base class, which no registry serves: a Runnable whose work
 * is TRun.
 */
public abstract class TTask implements Runnable {

    public abstract void TRun();

    @Override
    public void run() {
        TRun();
    }
}
