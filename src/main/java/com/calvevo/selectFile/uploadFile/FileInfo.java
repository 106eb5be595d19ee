/* A file to upload: its path, name, size, and whether it goes in chunks. */
package com.calvevo.selectFile.uploadFile;

import java.io.Serializable;

public class FileInfo implements Serializable {
    private String filePath;
    private String name;
    private long size;
    private boolean isChunk;

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public void setIsChunk(boolean isChunk) { this.isChunk = isChunk; }
}
