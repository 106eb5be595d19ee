package com.calvevo.selectFile.model;

import java.io.Serializable;

/**
 * Parameters of the recorder: picture scale "1", "2" or "3" and the link the stream is pushed to.
 */
public class UploadBean implements Serializable {
    private String scale;
    private String ffpemgLink;

    public String getScale() {
        return scale;
    }

    public String getFfpemgLink() {
        return ffpemgLink;
    }
}
