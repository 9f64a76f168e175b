/*
 * Password-reset screen: the helper validates the form, and if valid, a ForgotPasswordTask runs on
 * the thread pool behind a progress dialog and reports through onForgotPasswordFinish. The task's
 * listener is cleared in onPause and set again in onResume, and the task field is non-null only
 * while a request is pending. The remaining buttons open sign-up, close the screen or show the
 * terms read-only.
 */
package com.wellenor.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.wellenor.android.R;
import com.wellenor.android.entity.ForgotPasswordRequest;
import com.wellenor.android.entity.ResponseStatus;
import com.wellenor.android.helper.ForgotPasswordHelper;
import com.wellenor.android.task.ForgotPasswordTask;

public class ForgotActivity extends BaseActivity implements ForgotPasswordTask.ForgotPasswordListener {

    /**
     * Set when a request starts and cleared in the finish callback; onResume and onPause touch the
     * listener only while it is set.
     */
    private ForgotPasswordTask forgotPasswordTask;
    private ForgotPasswordHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        // Built once here and used by onSendClick both to validate and to build the request.
        helper = new ForgotPasswordHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reattaches the listener, so a reset that ran or ended while paused still reports here.
        if (forgotPasswordTask != null) {
            forgotPasswordTask.setListener(this);
        }
    }

    @Override
    protected void onPause() {
        if (forgotPasswordTask != null) {
            // While paused the task holds no listener to this screen; onResume sets it again.
            forgotPasswordTask.setListener(null);
        }
        super.onPause();
    }

    public void onSendClick(View view){
        // The keyboard is hidden before any alert or progress dialog appears.
        closeKeyboard(view);

        String error = helper.validate();
        // A null or empty error means the form is valid; any other text is shown as the alert.
        if (TextUtils.isEmpty(error)){
            showProgress(getString(R.string.wait));
            forgotPasswordTask = new ForgotPasswordTask(this, this);
            // Runs on the thread pool, so it does not wait behind work queued on the serial
            // executor.
            forgotPasswordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ForgotPasswordRequest[]{helper.getRequest()});
        }else{
            showAlert(error);
        }
    }

    public void onSingUpClick(View view){
        // This screen is finished and the account-type screen opens in its place, so Back skips
        // the reset form.
        finish();
        startActivity(new Intent(this,AccountTypeActivity.class));
    }

    public void onCancelClick(View view){
        finish();
    }

    public void onTermsClick(View view) {
        // A final local lets the OK listener dismiss this exact dialog; each tap builds a new one.
        final Dialog termsDialog = new Dialog(this);
        termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        termsDialog.setContentView(R.layout.dialog_terms);
        termsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button acceptBtn = (Button)termsDialog.findViewById(R.id.acceptBtn);
        Button okBtn = (Button)termsDialog.findViewById(R.id.okBtn);
        View dialog_divider = termsDialog.findViewById(R.id.dialog_divider);
        Button declinedBtn = (Button)termsDialog.findViewById(R.id.declinedBtn);

        acceptBtn.setVisibility(View.GONE);
        dialog_divider.setVisibility(View.GONE);
        declinedBtn.setVisibility(View.GONE);

        okBtn.setVisibility(View.VISIBLE);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsDialog.dismiss();
            }
        });

        termsDialog.show();
    }

    @Override
    public void onForgotPasswordFinish(ResponseStatus response) {
        // Cleared first, so a later onResume does not reattach a finished task.
        forgotPasswordTask = null;
        cancelProgress();

        // Only SUCCESS closes the screen, and only after OK is tapped; every other status shows
        // the email error and keeps the form open.
        switch (response){
            case SUCCESS:
                showAlert(R.string.success, new DialogClickListener() {
                    @Override
                    public void onButtonOKClick() {
                        finish();
                    }

                    @Override
                    public void onButtonCancelClick() {

                    }
                });
                break;

            default:
                showAlert(getString(R.string.email_error));
                break;
        }
    }
}
