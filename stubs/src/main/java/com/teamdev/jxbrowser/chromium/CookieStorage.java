// Stand-in for the engine library (see README): a plain object; the stand-in keeps no cookies.
package com.teamdev.jxbrowser.chromium;

public class CookieStorage {
}
