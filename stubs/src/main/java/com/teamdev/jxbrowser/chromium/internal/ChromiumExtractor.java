// Stand-in for the engine library (see README): "extraction" writes a marker file naming the version.
package com.teamdev.jxbrowser.chromium.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Any marker file, whatever version it holds, skips extraction, and a folder that cannot be
 * created raises IOException.
 */
public class ChromiumExtractor {

    private static final String MARKER = "chromium.version";

    public static ChromiumExtractor create() {
        return new ChromiumExtractor();
    }

    public boolean shouldExtract(String path) {
        return !new File(path, MARKER).isFile();
    }

    public void extract(String path) throws IOException {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + path);
        }
        OutputStream out = new FileOutputStream(new File(dir, MARKER));
        try {
            out.write(ChromiumBuild.version().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
