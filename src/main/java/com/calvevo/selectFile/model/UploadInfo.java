package com.calvevo.selectFile.model;

import java.io.Serializable;

/**
 * Parameters of the launcher and the upload pickers, read from the plug-in's JSON.
 */
public class UploadInfo implements Serializable {
    private String quality;
    private String imgUrl;
    private String themeImgUrl;
    private String serverPath;

    public String getQuality() {
        return quality;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getThemeImgUrl() {
        return themeImgUrl;
    }

    public String getServerPath() {
        return serverPath;
    }
}
