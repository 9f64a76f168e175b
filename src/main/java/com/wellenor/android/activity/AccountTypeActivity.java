/*
 * Lets the user choose a fan or artist account from a dropdown popup, then opens
 * UserAccountActivity with that type after clearing the stored user account. The popupWindow field
 * is the only shared state: tapping the selector opens the popup when the field is null and closes
 * and clears it otherwise. The terms button opens a read-only dialog, and sign-in simply closes
 * this screen.
 */
package com.wellenor.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;

import com.wellenor.android.R;
import com.wellenor.android.util.PreferencesUtil;

public class AccountTypeActivity extends BaseActivity {

    private PopupWindow popupWindow;
    private Dialog termsDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_type);
    }

    public void onSelectTypeClick(View view) {
        // A popup closed by an outside touch leaves the field set, so the next tap on the selector
        // only clears it and the tap after that opens a new popup.
        if (popupWindow != null){
            popupWindow.dismiss();
            popupWindow = null;
        } else {
            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.popup_view,null);

            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            //Make outside clickable
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);

            Button fanButton = (Button)popupView.findViewById(R.id.fan_btn);
            Button artistButton = (Button)popupView.findViewById(R.id.artist_btn);

            fanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserAccountActivity("fan");
                }
            });
            artistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserAccountActivity("artist");
                }
            });

            // The popup is anchored just below the selector view that was tapped.
            popupWindow.showAsDropDown(view);
        }
    }

    /**
     * Shows the terms read-only: accept, decline and the divider are hidden, and only OK stays to
     * dismiss. Each tap builds a new dialog, and the field keeps the latest one; each OK closes its
     * own dialog.
     */
    public void onTermsClick(View view) {
        termsDialog = new Dialog(this);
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
        final Dialog dialog = termsDialog;
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        termsDialog.show();
    }

    public void onSignInClick(View view) {
        // Closing this screen returns to whichever screen opened it.
        finish();
    }

    /**
     * Only the popup's two buttons call this, so popupWindow is non-null here; the type passed is
     * "fan" or "artist".
     */
    private void showUserAccountActivity(String type){
        popupWindow.dismiss();
        // The stored account is reset before the next screen starts, so that screen finds none.
        PreferencesUtil.getInstance(this).setUserAccount(null);
        startActivity(new Intent(this, UserAccountActivity.class).putExtra("type",type));
        // A zero animation pair makes the switch instant, and finish() keeps Back from returning
        // to the type choice.
        overridePendingTransition(0,0);
        finish();
    }
}
