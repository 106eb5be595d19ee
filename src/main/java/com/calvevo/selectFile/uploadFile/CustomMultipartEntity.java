/* SKELETON (helper fills). */
package com.calvevo.selectFile.uploadFile;

import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultipartEntity extends MultipartEntity {
    public interface ProgressListener {
        void transferred(long num);
    }

    public CustomMultipartEntity(ProgressListener listener) {
    }
}
