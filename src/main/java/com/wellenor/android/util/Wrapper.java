package com.wellenor.android.util;

import android.graphics.Bitmap;

import com.wellenor.android.entity.Category;
import com.wellenor.android.entity.VideoOwner;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder for what screens hand to each other: the downloaded categories, the video
 * owner whose profile opens next, and that owner's image.
 */
public class Wrapper {

    private static Wrapper instance;

    private List<Category> categories = new ArrayList<>();
    private VideoOwner videoOwner;
    private Bitmap userImage;

    private Wrapper() {
    }

    public static synchronized Wrapper getInstance() {
        if (instance == null) {
            instance = new Wrapper();
        }
        return instance;
    }

    /**
     * Never null: an empty list until categories are downloaded.
     */
    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public VideoOwner getVideoOwner() {
        return videoOwner;
    }

    public void setVideoOwner(VideoOwner videoOwner) {
        this.videoOwner = videoOwner;
    }

    public void setUserImage(Bitmap userImage) {
        this.userImage = userImage;
    }
}
