/*
 * Plain mutable message holder carrying a code, its StatusEvent source, a payload, a flag and a
 * rank; toString leaves out flag.
 */
package com.rallaria.srp.screenrecord;

public final class Event{
    public int what = 0;
    public StatusEvent source;
    public Object params;

    public int flag = 0;
    public EventRank eventRank;

    public enum EventRank{
        NORMAL,
        SYSTEM,
        CORE,
    }

    @Override
    public String toString() {
        return "Event [what=" + what + ", source=" + source + ", params=" + params + ", eventRank=" + eventRank + "]";
    }
}
