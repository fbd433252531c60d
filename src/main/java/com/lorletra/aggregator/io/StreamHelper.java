package com.lorletra.aggregator.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamHelper {

    private StreamHelper() {
    }

    /**
     * Copies everything from input to output, then closes both, also when the copy fails.
     */
    public static void copyAndClose(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } finally {
            try {
                input.close();
            } finally {
                output.close();
            }
        }
    }

}
