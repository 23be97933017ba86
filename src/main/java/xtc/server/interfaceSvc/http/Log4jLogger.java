/*
 * Adapts Jetty's Logger interface to log4j by forwarding each call to one wrapped log4j logger.
 * The package-private constructor wraps the root logger, and getLogger hands out new adapters over
 * named log4j loggers. The variants taking two extra objects join the message and both objects
 * with newlines instead of substituting placeholders.
 */
package xtc.server.interfaceSvc.http;

import org.apache.log4j.Level;
import org.eclipse.jetty.util.log.Logger;

public class Log4jLogger implements Logger {
    private final org.apache.log4j.Logger l4j;

    Log4jLogger() {
        l4j = org.apache.log4j.Logger.getRootLogger();
    }

    private Log4jLogger(org.apache.log4j.Logger l4j) {
        this.l4j = l4j;
    }

    @Override
    public void debug(String msg) {
        l4j.debug(msg);
    }

    @Override
    public void debug(String msg, Throwable throwable) {
        l4j.debug(msg, throwable);
		
    }
    @Override
    public void debug(String msg, Object first, Object second) {
        // String.format puts each part on its own line, so a null argument shows up as the text
        // null.
        l4j.debug(String.format("%s\n%s\n%s", msg,first,second));
    }

    @Override
    public Logger getLogger(String name) {
        // log4j returns the same logger instance for a given name, so all adapters created for one
        // name share its level.
        return new Log4jLogger(org.apache.log4j.Logger.getLogger(name));
    }

    @Override
    public String getName() {
        return l4j.getName();
    }

    @Override
    public void info(String msg) {
        l4j.info(msg);
    }
    @Override
    public void info(String msg, Object first, Object second) {
        l4j.info(String.format("%s\n%s\n%s", msg,first,second));
    }

    @Override
    public boolean isDebugEnabled() {
        return l4j.isDebugEnabled();
    }

    @Override
    public void setDebugEnabled(boolean debugEnabled) {
        // Switching debug off always sets INFO, not the level the logger had before; on the root
        // adapter this also changes the effective level of every logger that inherits from root.
        if(debugEnabled) {
            l4j.setLevel(Level.DEBUG);
        } else {
            l4j.setLevel(Level.INFO);
        }
    }

    @Override
    public void warn(String msg) {
        l4j.warn(msg);
    }

    @Override
    public void warn(String msg, Throwable throwable) {
        l4j.warn(msg,throwable);   
    }
    @Override
    public void warn(String msg,Object first, Object second) {
        l4j.warn(String.format("%s\n%s\n%s", msg,first,second));
    }


}
