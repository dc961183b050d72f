/*
 * Builds the mail from string resources and the dialog's text and hands it to
 * SettingActivity.sendFeedbackEmail; any failure is logged and the dialog is still dismissed.
 */
package com.galverix.glance;

import android.content.DialogInterface;

import com.galverix.glance.util.Logger;

/**
 * OK button of SettingActivity's feedback dialog: mails the text written in the dialog.
 */
class SendFeedbackListener implements DialogInterface.OnClickListener {
    private final SettingActivity activity;
    private final FeedbackView feedbackView;

    SendFeedbackListener(SettingActivity activity, FeedbackView feedbackView) {
        this.activity = activity;
        this.feedbackView = feedbackView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // The recipient resource may hold several addresses separated by semicolons; split
            // gives one array entry per address.
            activity.sendFeedbackEmail(activity.getString(R.string.author_mail).split(";"),
                    activity.getString(R.string.feedback_dialog_title), activity.getString(R.string.mail_chooser_title),
                    feedbackView.getContent());
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        dialog.dismiss();
    }
}
