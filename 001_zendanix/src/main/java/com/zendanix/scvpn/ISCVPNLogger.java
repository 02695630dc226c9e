/*
 * Declares a logger with five levels (info, debug, warn, error, fatal), each taking a message
 * alone or with a Throwable; only info and debug offer an enabled check, so callers can skip
 * building those messages.
 */
package com.zendanix.scvpn;

public interface ISCVPNLogger {
    public abstract boolean isInfoEnabled();

    public abstract boolean isDebugEnabled();

    public abstract void info(String msg);

    public abstract void info(String msg, Throwable t);

    public abstract void debug(String msg);

    public abstract void debug(String msg, Throwable t);

    public abstract void warn(String msg);

    public abstract void warn(String msg, Throwable t);

    public abstract void error(String msg);

    public abstract void error(String msg, Throwable t);

    public abstract void fatal(String msg);

    public abstract void fatal(String msg, Throwable t);

}
