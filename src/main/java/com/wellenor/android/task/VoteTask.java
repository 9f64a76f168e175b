/*
 * Sends one vote request through VideoRequest and reports the outcome. doInBackground records the
 * vote value from the request and reads the new total from the server's response, and
 * onPostExecute passes both to the listener and broadcasts UPDATE_VOTE. The vote field carries the
 * request's value from the first method to the second.
 */
package com.wellenor.android.task;

import android.content.Context;
import android.content.Intent;

import com.wellenor.android.entity.VoteRequest;
import com.wellenor.android.entity.VoteResponse;
import com.wellenor.android.request.VideoRequest;

import retrofit.RetrofitError;

public class VoteTask extends BaseTask<VoteRequest, Integer, Integer> {

    public static final String UPDATE_VOTE = "UPDATE_VOTE";

    public interface VoteListener {
        void onVoteFinish(int vote, int total);
    }

    private VoteListener listener;
    private int vote;

    public VoteTask(Context context, VoteListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(VoteRequest... params) {
        int total = 0;
        try {
            // Recorded before the network call, so the listener still gets the requested vote when
            // the call fails.
            vote = params[0].getShamars();
            VoteResponse response = new VideoRequest(context).vote(params[0]);
            total = response.getData().getShamars();
        } catch (RetrofitError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception leaves total at 0, so a failed vote is reported as a total of 0 and the
        // broadcast is still sent.
        return total;
    }

    @Override
    protected void onPostExecute(Integer total) {
        if (listener != null) {
            listener.onVoteFinish(vote, total);
        }
        context.sendBroadcast(new Intent(UPDATE_VOTE));
    }

    public void setListener(VoteListener listener) {
        this.listener = listener;
    }
}
