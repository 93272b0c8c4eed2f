/*
 * A Runnable that, when run, passes its one Event to the TaskDispatcher's `dispatch`, so dispatch
 * can be posted for later.
 */
package com.rallaria.srp.screenrecord;

public final class DispatchTask implements Runnable {
    public final TaskDispatcher dispatcher;
    public final Event task;

    public DispatchTask(TaskDispatcher dispatcher, Event task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        dispatcher.dispatch(task);
    }
}
