/*
 * Uploads a video in two requests and reports success as a boolean. If no listener is attached
 * when the task ends, the result is held and delivered by setListener.
 */
package com.wellenor.android.task;

import android.content.Context;

import com.wellenor.android.entity.UploadVideoRequest;
import com.wellenor.android.entity.UploadVideoResponse;
import com.wellenor.android.request.VideoRequest;

import java.io.File;

import retrofit.RetrofitError;

public class UploadVideoTask extends BaseTask<UploadVideoRequest, Integer, Boolean> {

    private UploadVideoListener listener;
    // A result that came while no listener was set, kept for the next one.
    private Boolean pendingResult;

    public UploadVideoTask(Context context, UploadVideoListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(UploadVideoRequest... params) {
        boolean success = false;
        try {
            VideoRequest request = new VideoRequest(context);
            UploadVideoResponse response = request.upload(params[0]);
            // The first call returns a signed request, and the second sends the file at the
            // request's path with it. Success reflects only this second call. A failure in either
            // call, or a null file path, leaves false.
            success = request.upload(response.getData().getSignedRequest(), new File(params[0].getFilePath()));
        } catch (RetrofitError error) {
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (listener != null) {
            listener.onUploadVideoFinish(result);
        } else {
            pendingResult = result;
        }
    }

    public void setListener(UploadVideoListener listener) {
        this.listener = listener;
        // The held result is not cleared, so every later non-null listener receives it too.
        if (listener != null && pendingResult != null) {
            listener.onUploadVideoFinish(pendingResult);
        }
    }

    public interface UploadVideoListener {
        void onUploadVideoFinish(boolean success);
    }
}
