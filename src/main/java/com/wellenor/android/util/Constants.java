package com.wellenor.android.util;

/**
 * Base addresses for the API server and for stored video files.
 */
public class Constants {

    public static final String SERVER_URL = "https://api.example";

    public static final String VIDEO_URL = "https://s3.amazonaws.com/example-videos";
}
