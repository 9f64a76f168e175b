package com.wellenor.android.entity;

/**
 * Body of the avatar upload: the image file's name, type and local path.
 */
public class UploadAvatarRequest {
    private String filename;
    private String fileType;
    private String filePath;

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
