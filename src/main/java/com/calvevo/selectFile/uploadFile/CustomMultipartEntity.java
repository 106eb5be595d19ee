/*
 * Wraps the stream that a MultipartEntity writes to, so every byte of the multipart body is
 * counted on its way out and the listener gets the running total after each write.
 */
package com.calvevo.selectFile.uploadFile;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A multipart entity that reports the running count of bytes written to its listener. */
public class CustomMultipartEntity extends MultipartEntity {
    private final ProgressListener listener;

    public interface ProgressListener {
        void transferred(long num);
    }

    public CustomMultipartEntity(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new FilterOutputStream(out) {
            // Starts at zero on each writeTo call, so a repeated send counts from the beginning
            // again.
            private long transferred;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                count(len);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                count(1);
            }

            private void count(long n) {
                transferred += n;
                if (listener != null) {
                    listener.transferred(transferred);
                }
            }
        });
    }
}
