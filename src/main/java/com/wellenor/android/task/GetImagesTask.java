/*
 * Downloads one image by URL through MediaRequest. On success it broadcasts an UPDATE_IMAGE intent
 * whose extra, under the same key, carries that URL. The task returns true in every case, so the
 * broadcast is the only sign of success.
 */
package com.wellenor.android.task;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.wellenor.android.request.MediaRequest;

public class GetImagesTask extends BaseTask<String, Void, Boolean> {

    public static final String UPDATE_IMAGE = "UPDATE_IMAGE";

    public GetImagesTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean success = false;
        String url = params[0];
        try {
            MediaRequest mediaRequest = new MediaRequest(context);
            // Success needs a non-empty URL and a non-null result from getImage. An exception
            // counts as no success, and then no broadcast is sent.
            if (!TextUtils.isEmpty(url) && mediaRequest.getImage(url) != null) {
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (success) {
            Intent intent = new Intent(UPDATE_IMAGE);
            intent.putExtra(UPDATE_IMAGE, url);
            context.sendBroadcast(intent);
        }
        return true;
    }
}
