/*
 * Downloads images by URL, decodes them scaled down in relation to 512 pixels, and keeps each
 * decoded bitmap in a static map shared by all instances and keyed by the exact URL string.
 * getImage fills the map, while getLocalImage only reads it and never touches the network.
 */
package com.wellenor.android.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class MediaRequest extends BaseRequest {

    /**
     * Never evicts entries, so each distinct URL keeps its bitmap for as long as the class stays
     * loaded.
     */
    private static Map<String, Bitmap> mapImages = new HashMap<String, Bitmap>();

    public MediaRequest(Context context) {
        super(context);
    }

    /**
     * On a cache miss, any status other than 200 returns null without caching, so the next call
     * for that URL tries the network again.
     */
    public Bitmap getImage(String imageUrl) throws IOException {
        Bitmap image = mapImages.get(imageUrl);

        if (image == null) {
            URL url = new URL(imageUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            try {
                switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    byte[] imageBytes = IOUtils.toByteArray(conn.getInputStream());
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // This first decode only fills outWidth and outHeight, without allocating
                    // pixels. The second decode below uses the computed sample size.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

                    options.inSampleSize = calculateInSampleSize(options, 512);

                    options.inJustDecodeBounds = false;

                    image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

                    // Stores the decoded bitmap under the URL; a null result stored here reads
                    // back as a miss, so that URL is fetched again next time.
                    mapImages.put(imageUrl, image);
                    break;
                }
            } finally {
                conn.disconnect();
            }
        }

        return image;
    }

    public static Bitmap getLocalImage(String imageUrl) {
        return mapImages.get(imageUrl);
    }

    /**
     * Integer division rounds down: a 1600x1200 image gives 1600/512 = 3. Both sides at or below
     * 512 give 1. BitmapFactory rounds the sample size down to a power of two, so 3 acts as 2 and
     * yields 800x600.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int maxSize) {
        final int imageHeight = options.outHeight;
        final int imageWidth = options.outWidth;
        int inSampleSize = 1;

        if (imageHeight > maxSize || imageWidth > maxSize) {
            inSampleSize = Math.max(imageHeight, imageWidth) / maxSize;
        }

        return inSampleSize;
    }
}
