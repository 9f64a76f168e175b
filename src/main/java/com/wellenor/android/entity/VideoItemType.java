/*
 * Marks which kind of entry a VideoItem is: uploaded video or content.
 */
package com.wellenor.android.entity;

public enum VideoItemType {
    VIDEO, CONTENT
}
