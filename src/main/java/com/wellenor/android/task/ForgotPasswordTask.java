/*
 * Requests a password reset in the background and reports a ResponseStatus. SUCCESS needs
 * forgotPassword to return true. Retrofit errors go through parseErrorMessage, and a false reply
 * or any other exception gives FAIL. If no listener is attached when the task ends, the result is
 * held and delivered by setListener.
 */
package com.wellenor.android.task;

import android.content.Context;

import com.wellenor.android.entity.ForgotPasswordRequest;
import com.wellenor.android.entity.ResponseStatus;
import com.wellenor.android.request.AccountRequest;

import retrofit.RetrofitError;

public class ForgotPasswordTask extends BaseTask<ForgotPasswordRequest, Integer, ResponseStatus> {

    private ForgotPasswordListener listener;
    // A result that came while no listener was set, kept for the next one.
    private ResponseStatus pendingResult;

    public ForgotPasswordTask(Context context, ForgotPasswordListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected ResponseStatus doInBackground(ForgotPasswordRequest... params) {
        ResponseStatus status = ResponseStatus.FAIL;
        try {
            AccountRequest accountRequest = new AccountRequest(context);
            // Only params[0] is read. An empty params array throws here and ends as FAIL.
            if(accountRequest.forgotPassword(params[0])){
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
        // With no listener set, the result waits for setListener.
        if (listener != null) {
            listener.onForgotPasswordFinish(result);
        } else {
            pendingResult = result;
        }
    }

    public void setListener(ForgotPasswordListener listener) {
        this.listener = listener;
        // The held result is delivered without being cleared. So each later call with a non-null
        // listener hands the same result again, and a setListener(null) in between does not
        // discard it.
        if (listener != null && pendingResult != null) {
            listener.onForgotPasswordFinish(pendingResult);
        }
    }

    public interface ForgotPasswordListener {
        void onForgotPasswordFinish(ResponseStatus result);
    }
}
