package com.rallaria.srp.screenrecord;

/**
 * Common base type of log writers.
 * <p/>
 * A message reaches {@link #write(int, Thread, long, String, String, Throwable)}
 * only if the writer is enabled and every bit of the message level is set in
 * {@link #level}.
 */
public abstract class LogWriter {

    /**
     * Bit mask of the accepted log levels.
     */
    volatile public int level = 60;

    /**
     * Whether this writer accepts messages.
     */
    volatile public boolean enabled = true;

    /**
     * The formatter available to implementations.
     */
    public InstanceHolder formatter = InstanceHolder.INSTANCE;

    /**
     * Defaults to mask 60, enabled, and the shared formatter instance.
     */
    public LogWriter() {
        this(60, true, InstanceHolder.INSTANCE);
    }

    /**
     * Values go through the setters, so a subclass override of a setter runs here, before the
     * subclass's own fields are initialized.
     */
    public LogWriter(final int level, final boolean enabled, final InstanceHolder formatter) {
        setLevel(level);
        setEnabled(enabled);
        setFormatter(formatter);
    }

    public void setLevel(final int level) {
        this.level = level;
    }

    /**
     * Entry point for writing a message. The message is passed on to
     * {@link #write(int, Thread, long, String, String, Throwable)} if this
     * writer is enabled and the level is accepted by {@link #level}.
     */
    public void log(final int level, final Thread t, final long time, final String loggerName, final String message, final Throwable thrown) {
        // Every bit of the message level must be set in the mask. With 60 (binary 111100), levels
        // 4 and 12 pass, while levels 2 and 6 do not. A level of 0 always passes.
        final boolean contains = (this.level & level) == level;
        if (enabled && contains) {
            write(level, t, time, loggerName, message, thrown);
        }
    }

    /**
     * Writes a message that passed the checks in
     * {@link #log(int, Thread, long, String, String, Throwable)}.
     */
    public abstract void write(int level, Thread t, long time, String loggerName, String message, Throwable thrown);

    public void setFormatter(final InstanceHolder formatter) {
        this.formatter = formatter;
    }

    /**
     * Enables or disables this writer.
     *
     * @param enabled {@code true} to enable, {@code false}
     * to disable.
     */
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

}
