package com.wellenor.android.entity;

import android.graphics.Bitmap;

/**
 * An avatar's location on the server. The bitmap is kept only in memory and never sent.
 */
public class Avatar {
    private String location;
    private transient Bitmap file;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Bitmap getFile() {
        return file;
    }

    public void setFile(Bitmap file) {
        this.file = file;
    }
}
