/*
 * Sends a change-password request off the main thread and hands a ResponseStatus to the listener.
 * The result is SUCCESS only when changePassword returns true. A Retrofit error is mapped through
 * parseErrorMessage, and a false reply or any other exception gives FAIL.
 */
package com.wellenor.android.task;

import android.content.Context;

import com.wellenor.android.entity.ChangePasswordRequest;
import com.wellenor.android.entity.ResponseStatus;
import com.wellenor.android.request.AccountRequest;

import retrofit.RetrofitError;

public class ChangePasswordTask extends BaseTask<ChangePasswordRequest, Integer, ResponseStatus> {

    private ChangePasswordListener listener;

    public ChangePasswordTask(Context context, ChangePasswordListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected ResponseStatus doInBackground(ChangePasswordRequest... params) {
        ResponseStatus status = ResponseStatus.FAIL;
        try {
            AccountRequest accountRequest = new AccountRequest(context);
            // Only the first element of params is sent. With none, the index throws and the result
            // is FAIL.
            if (accountRequest.changePassword(params[0])) {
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
        // A result that arrives with no listener is dropped. A listener set later is not told.
        if (listener != null) {
            listener.onChangePasswordFinish(result);
        }
    }

    public void setListener(ChangePasswordListener listener) {
        this.listener = listener;
    }

    public interface ChangePasswordListener {
        void onChangePasswordFinish(ResponseStatus result);
    }
}
