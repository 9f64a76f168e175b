/*
 * Creates a new account or edits an existing one, chosen by whether it has an id, and reports a
 * ResponseStatus. If no listener is attached when the task ends, the status is held and delivered
 * by setListener. Retrofit errors are mapped through parseErrorMessage.
 */
package com.wellenor.android.task;

import android.content.Context;
import android.text.TextUtils;

import com.wellenor.android.entity.ResponseStatus;
import com.wellenor.android.entity.UploadAvatarResponse;
import com.wellenor.android.entity.UserAccount;
import com.wellenor.android.request.AccountRequest;

import java.io.File;

import retrofit.RetrofitError;

public class UserAccountTask extends BaseTask<UserAccount, Integer, ResponseStatus> {

    private UserAccountListener listener;
    // A result that came while no listener was set, kept for the next one.
    private ResponseStatus pendingResult;

    public UserAccountTask(Context context, UserAccountListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected ResponseStatus doInBackground(UserAccount... params) {
        ResponseStatus status = ResponseStatus.FAIL;
        try {
            AccountRequest accountRequest = new AccountRequest(context);
            UserAccount account = params[0];
            // An empty or null id means sign-up. Only signUp runs, and no avatar is uploaded.
            if (TextUtils.isEmpty(account.getId())) {
                if (accountRequest.signUp(account)) {
                    status = ResponseStatus.SUCCESS;
                }
            } else {
                // The edit result alone sets the status. The avatar step still runs when edit
                // returns false.
                if (accountRequest.edit(account)) {
                    status = ResponseStatus.SUCCESS;
                }

                // First a signed request is obtained for this account id, then the file is sent
                // with it, and the send's return value is ignored. A Retrofit error here replaces
                // an earlier SUCCESS with the mapped status. Any other exception leaves the edit's
                // status in place.
                if (account.getUploadAvatarRequest() != null) {
                    UploadAvatarResponse uploadAvatarResponse = new AccountRequest(context).uploadAvatar(account.getId(), account.getUploadAvatarRequest());
                    AccountRequest request = new AccountRequest(context);
                    request.uploadAvatar(uploadAvatarResponse.getData().getSignedRequest(), new File(account.getUploadAvatarRequest().getFilePath()));
                }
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
            listener.onUserAccountFinish(result);
        } else {
            pendingResult = result;
        }
    }

    public void setListener(UserAccountListener listener) {
        this.listener = listener;
        // The held result is not cleared, so every later non-null listener receives it.
        if (listener != null && pendingResult != null) {
            listener.onUserAccountFinish(pendingResult);
        }
    }

    public interface UserAccountListener {
        void onUserAccountFinish(ResponseStatus result);
    }
}
