package com.wellenor.android.entity;

/**
 * Body of the video upload: the file's name, type and local path, and the chosen category id.
 */
public class UploadVideoRequest {
    private String filename;
    private String fileType;
    private String filePath;
    private String category;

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

    public void setCategory(String category) {
        this.category = category;
    }
}
