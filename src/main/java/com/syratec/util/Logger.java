/*
 * Wraps the log4j logger of one class, forwards error, warn, info and debug messages to it
 * unchanged, and formats entry and exit trace lines for methods.
 */
package com.syratec.util;

import org.apache.log4j.Level;

/**
 * Wrapper over a log4j logger of a class; entering and exiting log "ENTRY method(args)" and
 * "EXIT method" lines at DEBUG unless a level is given.
 */
public class Logger {
    private final org.apache.log4j.Logger impl;

    public Logger(Class<?> claz) {
        impl = org.apache.log4j.Logger.getLogger(claz);
    }

    public org.apache.log4j.Logger getImpl() {
        return impl;
    }

    public void entering(String method, Object... args) {
        entering(Level.DEBUG, method, args);
    }

    public void entering(Level level, String method, Object... args) {
        // The line is built only when the level is enabled; arguments are joined with ", ", so
        // entering("fatalError", "Couldn't start the application.") gives "ENTRY
        // fatalError(Couldn't start the application.)".
        if (impl.isEnabledFor(level)) {
            StringBuilder line = new StringBuilder("ENTRY ").append(method).append('(');
            for (int i = 0; i < args.length; i++) {
                line.append(i == 0 ? "" : ", ").append(args[i]);
            }
            impl.log(level, line.append(')'));
        }
    }

    public void exiting(String method) {
        // Exit lines are always at DEBUG, whatever level the matching entering call used.
        impl.debug("EXIT " + method);
    }

    public void exiting(String method, Object result) {
        impl.debug("EXIT " + method + ": " + result);
    }

    public void error(Object message) {
        impl.error(message);
    }

    public void error(Object message, Throwable t) {
        impl.error(message, t);
    }

    public void warn(Object message) {
        impl.warn(message);
    }

    public void warn(Object message, Throwable t) {
        impl.warn(message, t);
    }

    public void info(Object message) {
        impl.info(message);
    }

    public void info(Object message, Throwable t) {
        impl.info(message, t);
    }

    public void debug(Object message) {
        impl.debug(message);
    }
}
