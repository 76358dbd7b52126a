// Stand-in for the engine library (see README): a value of page script.
package com.teamdev.jxbrowser.chromium;

import org.mozilla.javascript.Context;

public class JSValue {

    final Object value;

    public JSValue(Object value) {
        this.value = value;
    }

    public boolean isString() {
        return value instanceof CharSequence;
    }

    public String getString() {
        return value.toString();
    }

    @Override
    public String toString() {
        return Context.toString(value);
    }
}
