/*
 * Shares the item whose id is params[0] through VideoRequest and reports a ResponseStatus. SUCCESS
 * needs share to return true. A Retrofit error is decoded by parseErrorMessage, so a 401 becomes
 * UNAUTHORIZED. A false reply or any other exception gives FAIL. With no listener attached, the
 * result is dropped.
 */
package com.wellenor.android.task;

import android.content.Context;

import com.wellenor.android.entity.ResponseStatus;
import com.wellenor.android.request.VideoRequest;

import retrofit.RetrofitError;

public class ShareTask extends BaseTask<String, Integer, ResponseStatus> {

    private ShareListener listener;

    public ShareTask(Context context, ShareListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected ResponseStatus doInBackground(String... params) {
        ResponseStatus status = ResponseStatus.FAIL;
        try {
            VideoRequest request = new VideoRequest(context);
            if (request.share(params[0])) {
                status = ResponseStatus.SUCCESS;
            }
        } catch (RetrofitError error) {
            error.printStackTrace();
            status = parseErrorMessage(error);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    @Override
    protected void onPostExecute(final ResponseStatus result) {
        if (listener != null) {
            listener.onShareFinish(result);
        }
    }

    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    public interface ShareListener {
        void onShareFinish(ResponseStatus status);
    }
}
