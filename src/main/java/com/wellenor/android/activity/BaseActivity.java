/*
 * Gives every screen shared helpers for dialogs, toasts, the soft keyboard, screen width and
 * logging off. The progress dialog lives in one field: showProgress creates it on first use and
 * reuses it while it stays open, and cancelProgress dismisses it and clears the field. The login
 * alert can lead to performLogoff, which wipes the stored preferences and restarts the app at the
 * login screen in a fresh task.
 */
package com.wellenor.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.wellenor.android.R;
import com.wellenor.android.util.PreferencesUtil;

/**
 * Base of every screen: alerts, one blocking progress dialog at a time, toasts, the keyboard, and
 * logging off.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Null when no progress dialog is open; only showProgress sets it and only cancelProgress
     * clears it.
     */
    private ProgressDialog progressDialog;

    /**
     * Callback for showAlert(int, DialogClickListener), which calls onButtonOKClick when OK is
     * pressed.
     */
    public interface DialogClickListener {
        void onButtonOKClick();

        void onButtonCancelClick();
    }

    public void showAlert(String message) {
        // A null button listener means OK only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * OK calls the listener's onButtonOKClick; the dialog can't be dismissed otherwise.
     */
    public void showAlert(int messageId, final DialogClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener must not be null, or pressing OK throws a
                        // NullPointerException.
                        listener.onButtonOKClick();
                    }
                })
                .show();
    }

    public void showProgress() {
        showProgress(getString(R.string.wait));
    }

    /**
     * Replaces the message of the dialog already showing, if any.
     */
    public void showProgress(String message) {
        // Calling showProgress twice without cancelProgress changes the text of the open dialog
        // instead of stacking a second one.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            // Back cannot hide it, so it stays until cancelProgress is called.
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void cancelProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes the next showProgress build a new dialog, and makes a
            // second cancelProgress do nothing.
            progressDialog = null;
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token tells the input method which window's keyboard to hide.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Option 1 only closes the dialog; option 2 logs off and opens the login screen.
     */
    public void showLoginAlert() {
        View dialog = LayoutInflater.from(this).inflate(R.layout.alert_two_options, null);
        ((TextView) dialog.findViewById(R.id.tv_dialog_message)).setText(R.string.you_need_login);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialog);
        final AlertDialog alertDialog = dialogBuilder.create();
        // The transparent window background lets the custom layout draw its own shape in place of
        // the default dialog frame; getWindow is used only after create.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // The click listeners go on views inside the inflated layout, so setting them after show
        // still works.
        dialog.findViewById(R.id.tv_dialog_option_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        dialog.findViewById(R.id.tv_dialog_option_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is closed before the login screen replaces this task.
                alertDialog.dismiss();
                performLogoff();
            }
        });
    }

    /**
     * Tells the user that this account type has no profile or recordings.
     */
    public void showAccountAlert() {
        showAlert(getString(R.string.account_type_alert));
    }

    /**
     * Clears the preferences, keeps the tutorial from showing again, and makes the login screen
     * the only one.
     */
    public void performLogoff() {
        PreferencesUtil.getInstance(this).clear();
        // This runs after clear, because clear would otherwise erase the tutorial flag again.
        PreferencesUtil.getInstance(this).setShowTutorial(false);

        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the current task and makes
        // LoginActivity its root, so Back cannot return to a logged-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public int getScreenWidth() {
        // Read from the current display metrics, so the value follows the orientation.
        return getResources().getDisplayMetrics().widthPixels;
    }
}
