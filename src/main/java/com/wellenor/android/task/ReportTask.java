/*
 * Reports the item whose id is params[0] through VideoRequest and passes the boolean reply to the
 * listener. Any exception, Retrofit or other, gives false. Error details are only printed and are
 * not mapped to a ResponseStatus. A result that arrives with no listener is dropped.
 */
package com.wellenor.android.task;

import android.content.Context;

import com.wellenor.android.request.VideoRequest;

import retrofit.RetrofitError;

public class ReportTask extends BaseTask<String, Integer, Boolean> {

    private ReportListener listener;
    private int vote;

    public ReportTask(Context context, ReportListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean success = false;
        try {
            VideoRequest request = new VideoRequest(context);
            success = request.report(params[0]);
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
            listener.onSendReportFinish(result);
        }
    }

    public void setListener(ReportListener listener) {
        this.listener = listener;
    }

    public interface ReportListener {
        void onSendReportFinish(boolean success);
    }
}
