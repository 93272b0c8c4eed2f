package com.rallaria.srp.screenrecord;

/**
 * Base for interval tasks. The 10 s interval and -1 slot hold only until the constructor
 * overwrites them.
 */
public abstract class TimedTask {
    public long intervalMs = 10 * 1000;
    public int slot = -1;
    public TaskCallback listener;

    public TimedTask(int slot, long intervalMs, TaskCallback l) {
        setIntervalMs(intervalMs);
        setSlot(slot);
        setListener(l);
    }
    public final void setSlot(int s) {
        this.slot = s;
    }
    public void setIntervalMs(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public final void setListener(TaskCallback l){
        listener = l;
    }


}
