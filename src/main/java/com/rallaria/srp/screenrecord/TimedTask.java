package com.rallaria.srp.screenrecord;

/**
 * Base for interval tasks. The 10 s interval and -1 priority hold only until the constructor
 * overwrites them.
 */
public abstract class TimedTask {
    public long intervalMs = 10 * 1000;
    public int priority = -1;
    public TaskCallback listener;

    public TimedTask(int priority, long intervalMs, TaskCallback l) {
        setIntervalMs(intervalMs);
        setPriority(priority);
        setListener(l);
    }
    public final void setPriority(int p) {
        this.priority = p;
    }
    public void setIntervalMs(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public final void setListener(TaskCallback l){
        listener = l;
    }


}
