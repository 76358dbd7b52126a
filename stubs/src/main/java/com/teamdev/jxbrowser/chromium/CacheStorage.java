// Stand-in for the engine library (see README): a plain object; the stand-in keeps no cache.
package com.teamdev.jxbrowser.chromium;

public class CacheStorage {
}
