/* SKELETON (helper fills). */
package com.calvevo.selectFile.uploadFile;

import org.apache.http.entity.mime.content.AbstractContentBody;

import java.io.IOException;
import java.io.OutputStream;

public class CustomFileBody extends AbstractContentBody {
    public CustomFileBody(ChunkInfo chunkInfo) {
        super("application/octet-stream");
    }

    public String getFilename() { return null; }
    public void writeTo(OutputStream out) throws IOException { }
    public String getCharset() { return null; }
    public String getTransferEncoding() { return "binary"; }
    public long getContentLength() { return 0; }
}
