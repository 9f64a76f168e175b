/*
 * Signs in with the credentials in the given UserAccount. It then stores the returned account and
 * header token through PreferencesUtil before reporting a ResponseStatus. If no listener is
 * attached when the task ends, the status is held and delivered by setListener.
 */
package com.wellenor.android.task;

import android.content.Context;

import com.wellenor.android.entity.LoginResponse;
import com.wellenor.android.entity.ResponseStatus;
import com.wellenor.android.entity.UserAccount;
import com.wellenor.android.request.AccountRequest;
import com.wellenor.android.util.PreferencesUtil;

import retrofit.RetrofitError;

public class LoginTask extends BaseTask<UserAccount, Integer, ResponseStatus> {

    private LoginListener listener;
    // A result that came while no listener was set, kept for the next one.
    private ResponseStatus pendingResult;

    public LoginTask(Context context, LoginListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected ResponseStatus doInBackground(UserAccount... params) {
        ResponseStatus status = ResponseStatus.FAIL;
        try {
            AccountRequest accountRequest = new AccountRequest(context);
            LoginResponse response = accountRequest.login(params[0]);
            // The account is stored before the token. If parsing throws, nothing is stored and the
            // result is FAIL. If the token step throws, the account is already stored but the
            // result is still FAIL.
            UserAccount account = parseResponse(response.getData());
            PreferencesUtil.getInstance(context).setUserAccount(account);
            PreferencesUtil.getInstance(context).setHeaderToken(response.getData().getToken());
            // Reached only after both values are stored, so a listener told SUCCESS can read them
            // from PreferencesUtil.
            status = ResponseStatus.SUCCESS;
        } catch (RetrofitError error) {
            error.printStackTrace();
            status = parseErrorMessage(error);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    @Override
    protected void onPostExecute(final ResponseStatus status) {
        if (listener != null) {
            listener.onLoginFinish(status);
        } else {
            pendingResult = status;
        }
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
        // pendingResult is not cleared, so each later non-null listener receives the same status
        // again.
        if (listener != null && pendingResult != null) {
            listener.onLoginFinish(pendingResult);
        }
    }

    public interface LoginListener {
        void onLoginFinish(ResponseStatus status);
    }
}
