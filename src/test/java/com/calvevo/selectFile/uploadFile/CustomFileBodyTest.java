/*
 * Checks that CustomFileBody, given a ChunkInfo for chunk i of n of a file, writes only that
 * chunk's bytes and reports a content length equal to what it writes.
 */
package com.calvevo.selectFile.uploadFile;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CustomFileBodyTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void chunksCoverTheFileInOrderWithTheRemainderLast() throws Exception {
        File file = tmp.newFile("v.mp4");
        Files.write(file.toPath(), "0123456789".getBytes());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        long[] lengths = new long[3];
        for (int i = 0; i < 3; i++) {
            ChunkInfo c = new ChunkInfo();
            c.setName("v.mp4");
            c.setChunk(i);
            c.setChunks(3);
            c.setFilePath(file.getPath());
            c.setSize(10);
            CustomFileBody body = new CustomFileBody(c);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            body.writeTo(out);
            lengths[i] = body.getContentLength();
            assertEquals(lengths[i], out.size());
            all.write(out.toByteArray());
        }
        // With 10 bytes in 3 chunks, each full chunk is 4 bytes (10/3 rounded up) and the last
        // gets the 10 - 8 = 2 left over; concatenated, the chunks must give the file back.
        assertArrayEquals(new long[]{4, 4, 2}, lengths);
        assertEquals("0123456789", all.toString());
    }
}
