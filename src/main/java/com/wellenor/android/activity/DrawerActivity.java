/*
 * Base for screens with a navigation drawer: each resume reloads the stored user, syncs the push
 * subscription with OneSignal and fills the drawer header with the name and avatar, or with
 * defaults when no one is signed in. initDrawer wires the toggle, marks the current screen and
 * binds the notifications checkbox, whose callback writes the choice back to preferences and
 * OneSignal. The click handlers route to the feed, profile, upload, email and log-off actions, and
 * profile and upload require a signed-in account that is not a fan account. Subclasses supply
 * initDrawerComponents, which must set userName and userImage before onResume uses them.
 */
package com.wellenor.android.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.onesignal.OneSignal;
import com.wellenor.android.R;
import com.wellenor.android.entity.Avatar;
import com.wellenor.android.entity.UserAccount;
import com.wellenor.android.entity.VideoOwner;
import com.wellenor.android.task.GetImagesTask;
import com.wellenor.android.util.PreferencesUtil;
import com.wellenor.android.util.Wrapper;

public abstract class DrawerActivity extends VideoActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Reloaded from preferences on every resume; null means no one is signed in, and each handler
     * below branches on it.
     */
    protected UserAccount account;
    protected TextView userName;
    protected SelectableRoundedImageView userImage;
    private CheckBox notifications;
    private MediaPlayer playerOut;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs first because userName and userImage are dereferenced right after.
        initDrawerComponents();

        account = PreferencesUtil.getInstance(this).getUser();

        if ((account != null)) {

            OneSignal.syncHashedEmail(account.getEmail());
            // The subscription follows the stored flag, so a change made on another screen takes
            // effect on return.
            OneSignal.setSubscription(PreferencesUtil.getInstance(this).enableNotifications());

            userName.setText(account.getName());
            if (!TextUtils.isEmpty(account.getAvatarPath())) {
                // The fetch runs only for a non-empty path; otherwise the image view is left as it
                // was.
                new GetImagesTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, account.getAvatarPath());
            }

        } else {
            userName.setText(R.string.app_name);
            userImage.setImageResource(R.drawable.ic_user);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // A signed-in user's choice is saved and sent to OneSignal in the same step; a signed-out
        // user cannot keep the box checked.
        if (account != null) {
            PreferencesUtil.getInstance(this).enableNotifications(checked);
            OneSignal.setSubscription(checked);

        } else if (checked) {
            // Unchecking the box calls back here unchecked, which shows the alert once.
            notifications.setChecked(false);
        } else {
            showLoginAlert();
        }
    }

    protected void initDrawer(){
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, (Toolbar) findViewById(R.id.toolbar),
                R.string.app_name, R.string.app_name);
        // Syncs the toolbar's drawer indicator with the drawer's current open or closed state.
        mDrawerToggle.syncState();

        // All three markers are hidden and then only the current screen's is shown, so a screen
        // that is none of these three shows none.
        findViewById(R.id.iv_drawer_videos).setVisibility(View.GONE);
        findViewById(R.id.iv_drawer_profile).setVisibility(View.GONE);
        findViewById(R.id.iv_drawer_record).setVisibility(View.GONE);

        // isInstance also matches subclasses of these screens.
        if (MainActivity.class.isInstance(this)) {
            findViewById(R.id.iv_drawer_videos).setVisibility(View.VISIBLE);

        } else if (ProfileActivity.class.isInstance(this)) {
            findViewById(R.id.iv_drawer_profile).setVisibility(View.VISIBLE);

        } else if (UploadVideoActivity.class.isInstance(this)) {
            findViewById(R.id.iv_drawer_record).setVisibility(View.VISIBLE);
        }

        notifications = (CheckBox) findViewById(R.id.cb_drawer_notification);
        boolean enablePush = PreferencesUtil.getInstance(this).enableNotifications();
        // The saved value is set before the listener is attached, so this initial check does not
        // trigger onCheckedChanged.
        notifications.setChecked(enablePush);
        notifications.setOnCheckedChangeListener(this);
    }

    protected void closeDrawer(){
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.closeDrawers();
    }

    protected abstract void initDrawerComponents();

    public void onDrawerVideosClick(View view) {
        closeDrawer();

        // On the feed screen the tap only closes the drawer; elsewhere this screen is finished and
        // the feed is started.
        if (!MainActivity.class.isInstance(this)) {
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    public void onDrawerProfileClick(View view) {
        closeDrawer();

        if (!ProfileActivity.class.isInstance(this)) {
            if (account != null) {
                // The comparison ignores case, so "fan" and "Fan" both get the account alert here
                // and in the record handler.
                if (!account.getAccountType().equalsIgnoreCase("fan")){
                    VideoOwner owner = new VideoOwner();
                    owner.setFirstName(account.getFirstName());
                    owner.setLastName(account.getLastName());
                    owner.setId(account.getId());
                    owner.setShamars(account.getShamars());

                    Avatar avatar = new Avatar();
                    avatar.setLocation(account.getAvatarPath());
                    owner.setAvatar(avatar);
                    // The owner is handed over through the Wrapper singleton rather than as an
                    // intent extra, so it must be set before the profile screen starts.
                    Wrapper.getInstance().setVideoOwner(owner);
                    startActivity(new Intent(this, ProfileActivity.class).putExtra("tag","edit"));
                }else{
                    showAccountAlert();
                }
            } else {
                showLoginAlert();
            }
        }
    }

    public void onDrawerRecordClick(View view) {
        closeDrawer();

        if (!UploadVideoActivity.class.isInstance(this)) {
            if (account != null) {
                if (!account.getAccountType().equalsIgnoreCase("Fan")){
                    startActivity(new Intent(this, UploadVideoActivity.class));
                    // Unlike the profile handler, this one finishes the current screen, which
                    // leaves it out of the back stack.
                    finish();
                }else{
                    showAccountAlert();
                }
            } else {
                showLoginAlert();
            }
        }
    }

    public void onDrawerContactClick(View view) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@mail.example"));
        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email)));
    }

    public void onDrawerLogOffClick(View view) {
        // Each tap creates a new player and the field keeps only the latest; every player releases
        // itself when its sound completes.
        playerOut = MediaPlayer.create(this,R.raw.shamar_out_audio);
        playerOut.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        playerOut.start();
        // The sound is started before log-off runs, so it can play on while log-off proceeds.
        performLogoff();
    }
}
