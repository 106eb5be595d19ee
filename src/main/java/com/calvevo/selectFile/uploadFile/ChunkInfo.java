/* One chunk of a file upload: chunk of chunks of the file at filePath (size bytes in all), and its progress. */
package com.calvevo.selectFile.uploadFile;

public class ChunkInfo {
    private String name;
    private int chunk;
    private int chunks;
    private String filePath;
    private long size;
    private int progress;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getChunk() { return chunk; }
    public void setChunk(int chunk) { this.chunk = chunk; }
    public int getChunks() { return chunks; }
    public void setChunks(int chunks) { this.chunks = chunks; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public void setProgress(int progress) { this.progress = progress; }
}
