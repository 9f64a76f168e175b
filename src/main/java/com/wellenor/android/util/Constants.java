package com.wellenor.android.util;

/**
 * Base addresses for the API server and for stored video files. A run may point them elsewhere with
 * the system properties wellenor.server_url and wellenor.video_url.
 */
public class Constants {

    public static final String SERVER_URL = System.getProperty("wellenor.server_url", "https://api.example");

    public static final String VIDEO_URL = System.getProperty("wellenor.video_url", "https://s3.amazonaws.com/example-videos");
}
