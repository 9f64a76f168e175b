/*
 * Creates or edits the user's account through a form. The stored account is used if there is one;
 * otherwise a new account is built with the type from the intent. UserAccountHelper fills the
 * screen, validates it and holds the edited account. Save runs UserAccountTask, whose listener is
 * attached only while the activity is resumed. The result status chooses the alert, and the birth
 * date is picked between 1 January 1900 and now.
 */
package com.wellenor.android.activity;

import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;

import com.wellenor.android.R;
import com.wellenor.android.entity.ResponseStatus;
import com.wellenor.android.entity.UserAccount;
import com.wellenor.android.helper.UserAccountHelper;
import com.wellenor.android.task.UserAccountTask;
import com.wellenor.android.util.PreferencesUtil;

import java.util.Calendar;
import java.util.Date;

public class UserAccountActivity extends PictureActivity implements UserAccountTask.UserAccountListener {

    /**
     * Dialog id passed to showDialog in onBirthDateClick.
     */
    private static final int DATE_DIALOG_ID = 1;

    private UserAccountTask userAccountTask;
    private UserAccountHelper helper;
    /**
     * Today's date, used as the picker's initial selection.
     */
    private int year, month, day;
    private DatePickerDialog datedialog = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);

        // get the account from preferences
        UserAccount account = PreferencesUtil.getInstance(this).getUser();
        // No stored user means a new registration. An empty type extra gives "", and with no
        // extras at all the type is not set.
        if (account == null) {
            account = new UserAccount();
            // account type passed in the intent
            if (getIntent().getExtras() != null) {
                String type = getIntent().getStringExtra("type");
                if (!TextUtils.isEmpty(type)) {
                    account.setAccountType(type);
                } else {
                    account.setAccountType("");
                }
            }
        }

        // the helper will load the account info to the screen
        helper = new UserAccountHelper(this, account);
        helper.showMandatoryIndicator();
    }

    @Override
    protected void setImage(Bitmap image, String path) {
        // Image chosen through PictureActivity goes to the helper, which holds it with its path.
        helper.setImage(image, path);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reattaches the listener, so a save that ran or ended while paused still reports here.
        if (userAccountTask != null) {
            // Reattaching on resume lets a save that finished while paused still report here.
            userAccountTask.setListener(this);
        }
    }

    @Override
    protected void onPause() {
        // Detached before super.onPause, so a result arriving while paused is not handled until
        // the next resume.
        if (userAccountTask != null) {
            userAccountTask.setListener(null);
        }
        super.onPause();
    }

    @Override
    public void onUserAccountFinish(ResponseStatus response) {
        // Cleared first so onResume does not reattach a finished task.
        userAccountTask = null;
        cancelProgress();

        switch (response) {
            case SUCCESS:
                // it is a new account
                if (TextUtils.isEmpty(helper.getAccount().getId())) {
                    showInfoAlert(R.string.account_created_info);
                } else {
                    // updating the account on the preferences
                    PreferencesUtil.getInstance(this).setUserAccount(helper.getAccount());
                    showInfoAlert(R.string.account_update);
                }
                break;
            case EMAIL_ALREADY_USED:
                showAlert(getString(R.string.alert_email_in_use));
                break;
            case COUNTRY_INVALID:
                showAlert(getString(R.string.alert_country_invalid));
                break;
            case STATE_INVALID:
                showAlert(getString(R.string.alert_state_invalid));
                break;
            default:
                // Unhandled statuses pick the register or edit error message by whether the
                // account has an id.
                if (TextUtils.isEmpty(helper.getAccount().getId())) {
                    showAlert(getString(R.string.register_error));
                } else {
                    showAlert(getString(R.string.edit_error));
                }
                break;
        }
    }

    /**
     * Shows a info alert with only the button ok
     *
     * @param message
     */
    private void showInfoAlert(int message) {
        // OK closes the screen; cancel does nothing.
        showAlert(message, new DialogClickListener() {
            @Override
            public void onButtonOKClick() {
                finish();
            }

            @Override
            public void onButtonCancelClick() {
            }
        });
    }

    /**
     * button callback
     *
     * @param view
     */
    public void onSaveAccountClick(View view) {
        closeKeyboard(view);

        // validate form
        String error = helper.validate();
        // validate returns an empty string when the form is valid; otherwise its message is shown
        // and no task starts.
        if (TextUtils.isEmpty(error)) {
            showProgress();
            userAccountTask = new UserAccountTask(this, this);
            userAccountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, helper.getAccount());
        } else {
            showAlert(error);
        }
    }

    public void onCancelClick(View view) {
        finish();
    }

    public void onBirthDateClick(View view) {
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        showDialog(DATE_DIALOG_ID);

        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedYear,
                                  int selectedMonth, int selectedDay) {
                helper.setYear(selectedYear);
                // DatePicker months are 0-based, so January (0) is stored as 1.
                helper.setMonth(selectedMonth + 1);
                helper.setDay(selectedDay);
                helper.showBirthDate();
            }
        };

        // set the minimum date selectable in the dialog
        Calendar calendar = Calendar.getInstance();
        // 1 January 1900, with the current time of day kept, becomes the picker's minimum; the
        // maximum is now, so future dates are refused.
        calendar.set(Calendar.YEAR, 1900);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DATE, 1);
        datedialog = new DatePickerDialog(this, datePickerListener, year, month, day);
        datedialog.getDatePicker().setMaxDate(new Date().getTime());
        datedialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        datedialog.show();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides any keyboard still open over the dialog.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
