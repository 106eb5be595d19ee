/*
 * Started, unbound service that uploads files in chunks on background threads. START_UPLOAD
 * carries one FileInfo and START_UPLOAD_IMG carries a list, each with a server path. Every file
 * gets its own UpChunksThread, which works out the chunk count and sends the chunks in order
 * through UpFileToServer.
 */
package com.calvevo.selectFile.uploadFile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.ArrayList;

/**
 * 通过Intent接收fileInfo（Serializable类型对象）和serverPath，按分块上传文件
 */
public class UploadService extends Service {

    private static String START_UPLOAD = "START_UPLOAD";
    private static String START_UPLOAD_IMG = "START_UPLOAD_IMG";
    /**
     * Overwritten by each start command. A thread reads it when it is constructed, just after the
     * assignment, so later commands don't redirect uploads already running.
     */
    private String serverPath;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent, which the default sticky return can bring on a restart, throws here
            // and is swallowed by the catch.
            if (START_UPLOAD.equals(intent.getAction())) {
                FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
                serverPath = intent.getStringExtra("serverPath");
                new UpChunksThread(fileInfo).start();
            }else if(START_UPLOAD_IMG.equals(intent.getAction())){
                ArrayList<FileInfo> fileInfoArrayList = (ArrayList<FileInfo>) intent.getSerializableExtra("fileInfo");
               serverPath = intent.getStringExtra("serverPath");
                for(FileInfo fileInfo : fileInfoArrayList){
                    new UpChunksThread(fileInfo).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public class UpChunksThread extends Thread {
        private FileInfo fileInfo;
        // the server path of the start command that made this thread
        private String serverPath = UploadService.this.serverPath;

        public UpChunksThread(FileInfo fileInfo) {
            this.fileInfo = fileInfo;
        }

        @Override
        public void run() {
            /**
             * 文件上传方式
             */
            //1.把文件总长度除以分块大小chunkSize然后向上取整得到分块数chunks，用于循环上传
            long fileLength = fileInfo.getSize();
            // 500 MiB, or 524,288,000 bytes; the int product fits before it is widened to long.
            long chunkSize = 1024*1024*500;
            // Ceiling division: a 600 MiB file gives 1 + 1 = 2 chunks. An empty file gives 0, so
            // nothing is sent.
            long numChunksLong = fileLength/chunkSize+(fileLength%chunkSize > 0?1:0);
            int chunks = (int)numChunksLong;
            /**
             * 2.根据分块数逐个上传文件片段
             */
            for(int i = 0; i < chunks; i++){
                ChunkInfo chunkInfo = new ChunkInfo();
                chunkInfo.setName(fileInfo.getName());
                chunkInfo.setChunk(i);
                chunkInfo.setChunks(chunks);
                chunkInfo.setFilePath(fileInfo.getFilePath());
                chunkInfo.setSize(fileLength);
                // Chunks go one at a time on this thread, and a failed chunk does not stop the
                // loop.
                String upResult = new UpFileToServer(UploadService.this).upToServer(chunkInfo, "upchunks", serverPath);
                System.err.print(upResult);
            }
        }
    }
}
