/*
 * Sign-in screen: it plays an intro sound unless the "no_play" extra is true, runs a LoginTask
 * with the helper's credentials and routes on the result. onResume checks in order: show the
 * tutorial once, reattach a pending login, or go straight to the feed when a header token is
 * stored. The task listener is cleared in onPause, and the player is released in onDestroy.
 */
package com.wellenor.android.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.wellenor.android.R;
import com.wellenor.android.entity.ResponseStatus;
import com.wellenor.android.entity.UserAccount;
import com.wellenor.android.helper.LoginHelper;
import com.wellenor.android.task.LoginTask;
import com.wellenor.android.util.PreferencesUtil;

public class LoginActivity extends BaseActivity implements LoginTask.LoginListener {

    private LoginHelper helper;
    private LoginTask loginTask;
    private MediaPlayer player;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // With no extras, or with "no_play" absent or false, the sound plays; player stays null
        // otherwise.
        if (getIntent().getExtras() == null || !getIntent().getExtras().getBoolean("no_play")){
            player = MediaPlayer.create(this,R.raw.shamar_in_audio);
            player.start();
        }

        helper = new LoginHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the guide starts, so it appears only once; returning from the
        // guide resumes here again and reaches the later branches.
        if (PreferencesUtil.getInstance(this).showTutorial()) {
            PreferencesUtil.getInstance(this).setShowTutorial(false);
            startActivity(new Intent(this, GuideActivity.class));

        }else if (loginTask != null) {
            // A login that ran or ended while paused reports here again, and opens the feed itself.
            loginTask.setListener(this);
        }else if (!TextUtils.isEmpty(PreferencesUtil.getInstance(this).getHeaderToken())) {
            // A stored header token counts as signed in, and the flags clear the task so Back from
            // the feed does not return to this screen.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        if (loginTask != null){
            // The task holds no listener while this screen is paused.
            loginTask.setListener(null);
        }
        super.onPause();
    }

    @Override
    public void onLoginFinish(ResponseStatus response) {
        // Cleared first, so a later resume goes on to the token check rather than reattaching.
        loginTask = null;
        cancelProgress();

        switch (response){
            case SUCCESS:
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;

            // An inactive account gets its own message; every other failure shares the generic
            // sign-in error.
            case ACCOUNT_NOT_ACTIVE:
                showAlert(getString(R.string.alert_account_not_active));
                break;

            default:
                showAlert(getString(R.string.sign_in_error));
                break;
        }
    }

    public void onSkipClick(View view) {
        // Opens the feed with no one signed in, and this screen is finished.
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    public void onForgotPasswordClick(View view) {
        startActivity(new Intent(this, ForgotActivity.class));
    }

    public void onSignUpClick(View view) {
        startActivity(new Intent(this, AccountTypeActivity.class));
    }

    public void onLoginClick(View view) {
        String error = helper.validate();

        if (TextUtils.isEmpty(error)) {
            showProgress(getString(R.string.wait));
            loginTask = new LoginTask(this, this);
            // Runs on the thread pool behind a progress dialog that onLoginFinish cancels.
            loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UserAccount[]{helper.getAccount()});

        }else {
            showAlert(error);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // player exists only when the sound was played; it is stopped if still playing and then
        // released.
        if(player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
    }
}
