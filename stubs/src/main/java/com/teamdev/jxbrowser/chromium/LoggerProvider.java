// Stand-in for the engine library (see README): the engine's loggers.
package com.teamdev.jxbrowser.chromium;

import java.util.logging.Logger;

/**
 * Each getter returns the same shared logger every time.
 */
public class LoggerProvider {

    private static final Logger BROWSER = Logger.getLogger("chromium.browser");
    private static final Logger IPC = Logger.getLogger("chromium.ipc");
    private static final Logger PROCESS = Logger.getLogger("chromium.process");

    public static Logger getBrowserLogger() {
        return BROWSER;
    }

    public static Logger getIPCLogger() {
        return IPC;
    }

    public static Logger getChromiumProcessLogger() {
        return PROCESS;
    }
}
