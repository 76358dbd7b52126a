// Stand-in for the engine library (see README): a Java function that page script calls.
package com.teamdev.jxbrowser.chromium;

public interface BrowserFunction {

    JSValue invoke(JSValue... args);
}
