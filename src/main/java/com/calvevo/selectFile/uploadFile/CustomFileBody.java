package com.calvevo.selectFile.uploadFile;

import org.apache.http.entity.mime.content.AbstractContentBody;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * The bytes of one chunk of a file: chunk i of n covers [i * len, (i + 1) * len) with
 * len = size / n rounded up (as UploadService counts chunks), so the last chunk is the remainder.
 */
public class CustomFileBody extends AbstractContentBody {
    private final ChunkInfo chunkInfo;
    private final long offset;
    private final long length;

    public CustomFileBody(ChunkInfo chunkInfo) {
        super("application/octet-stream");
        this.chunkInfo = chunkInfo;
        long chunks = Math.max(1, chunkInfo.getChunks());
        long len = chunkInfo.getSize() / chunks + (chunkInfo.getSize() % chunks > 0 ? 1 : 0);
        offset = Math.min(chunkInfo.getSize(), chunkInfo.getChunk() * len);
        length = chunkInfo.getChunk() == chunks - 1 ? chunkInfo.getSize() - offset
                : Math.min(len, chunkInfo.getSize() - offset);
    }

    public String getFilename() { return chunkInfo.getName(); }

    public void writeTo(OutputStream out) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(chunkInfo.getFilePath(), "r")) {
            file.seek(offset);
            byte[] buf = new byte[64 * 1024];
            long left = length;
            while (left > 0) {
                int n = file.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    throw new IOException("file shorter than its chunk");
                }
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    public String getCharset() { return null; }
    public String getTransferEncoding() { return "binary"; }
    public long getContentLength() { return length; }
}
