/*
 * Loads the profile for the id in params[0] and passes the response to the listener, or null if
 * the request itself throws. When the profile belongs to the signed-in user stored in
 * PreferencesUtil, it is also converted through parseResponse and saved as the stored account.
 * Other users' profiles are returned without touching local storage.
 */
package com.wellenor.android.task;

import android.content.Context;

import com.wellenor.android.entity.ProfileResponse;
import com.wellenor.android.entity.UserAccount;
import com.wellenor.android.request.AccountRequest;
import com.wellenor.android.util.PreferencesUtil;

public class GetProfileTask extends BaseTask<String, Integer, ProfileResponse> {

    private GetProfileListener listener;

    public GetProfileTask(Context context, GetProfileListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected ProfileResponse doInBackground(String... params) {
        ProfileResponse response = null;
        try {
            AccountRequest accountRequest = new AccountRequest(context);
            response = accountRequest.getProfile(params[0]);
            // The ids are compared with equals on the stored user's id. If there is no stored
            // user, or the response has no data, this throws. The exception is caught, and the
            // listener still gets the response already fetched.
            if (response != null && PreferencesUtil.getInstance(context).getUser().getId().equals(response.getData().getId())) {
                UserAccount userAccount = parseResponse(response.getData());
                PreferencesUtil.getInstance(context).setUserAccount(userAccount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(final ProfileResponse result) {
        if (listener != null) {
            listener.onGetProfileFinish(result);
        }
    }

    public void setListener(GetProfileListener listener) {
        this.listener = listener;
    }

    public interface GetProfileListener {
        void onGetProfileFinish(ProfileResponse result);
    }
}
