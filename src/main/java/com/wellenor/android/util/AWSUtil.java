/*
 * Holds lazily created, process-wide AWS objects and formats byte counts. getTransferUtility
 * builds on getS3Client, which builds on getCredProvider, so the first call to any of them creates
 * what it depends on. Later calls reuse the cached static instances, and each is given the
 * application context.
 */
package com.wellenor.android.util;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

public class AWSUtil {

    private static String COGNITO_POOL_ID = "COGNITO_POOL_ID_PLACEHOLDER";
    public static String BUCKET = "example-uploads";

    private static CognitoCachingCredentialsProvider mCredProvider;
    private static TransferUtility mTransferUtility;
    private static AmazonS3Client mS3Client;

    private static CognitoCachingCredentialsProvider getCredProvider(Context context) {
        if (mCredProvider == null) {
            mCredProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(),
                    COGNITO_POOL_ID,
                    Regions.US_EAST_1);
        }
        return mCredProvider;
    }

    public static AmazonS3Client getS3Client(Context context) {
        if (mS3Client == null) {
            mS3Client = new AmazonS3Client(getCredProvider(context.getApplicationContext()));
        }
        return mS3Client;
    }

    public static TransferUtility getTransferUtility(Context context) {
        if (mTransferUtility == null) {
            mTransferUtility = new TransferUtility(getS3Client(context.getApplicationContext()),
                    context.getApplicationContext());
        }
        return mTransferUtility;
    }

    /**
     * Divides by 1024 before the first check, so the smallest unit is KB. For example, 1,048,576
     * bytes gives 1024 after one division, which is not below 512, and 1.00 after the second,
     * giving "1.00 MB". 300 bytes gives "0.29 KB".
     */
    public static String getBytesString(long bytes) {
        final String[] units = new String[] {
                "KB", "MB", "GB", "TB"
            };
        double size = bytes;
        for (int i = 0; i < units.length; i++) {
            size /= 1024;
            if (size < 512) {
                return String.format("%.2f", size) + " " + units[i];
            }
        }
        // Reached only when the size is still 512 or more after dividing down to TB.
        return "";
    }
}
