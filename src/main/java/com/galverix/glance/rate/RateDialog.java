/*
 * Decides on each showIfNeeded call whether to show a rate prompt, keeping its counters in the
 * private preferences file rate_dialog. total_launches feeds the message, and launches with since
 * count toward the next prompt. asked marks that a first prompt has been shown, and done stops
 * everything for good. The setters only store thresholds and texts, so they must be called before
 * showIfNeeded.
 */
package com.galverix.glance.rate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.galverix.glance.util.GlanceUtils;

/**
 * Asks the user to rate the app on the store once it has been opened often enough, and for long
 * enough, since the first launch (or since the last time it asked). Each showIfNeeded call counts
 * one launch. "%totalLaunchCount%" in the message becomes the number of launches so far.
 */
public class RateDialog {
    private static final String PREFS_NAME = "rate_dialog";
    /**
     * An int day count times this long is computed as a long, so large day counts do not overflow.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Context context;
    private int minLaunches;
    private int minDays;
    private int minLaunchesAgain;
    private int minDaysAgain;
    private boolean cancelable;
    private RateDialogListener listener;
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private String neutralText;

    public RateDialog(Context context) {
        this.context = context;
    }

    /**
     * Launches and days before the first prompt, then launches and days before each later one.
     */
    public void setConditions(int minLaunches, int minDays, int minLaunchesAgain, int minDaysAgain) {
        this.minLaunches = minLaunches;
        this.minDays = minDays;
        this.minLaunchesAgain = minLaunchesAgain;
        this.minDaysAgain = minDaysAgain;
    }

    public void setCancelable(Boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setListener(RateDialogListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setNeutralText(String neutralText) {
        this.neutralText = neutralText;
    }

    public void showIfNeeded() {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // After the user rated or declined, launches are no longer counted either.
        if (prefs.getBoolean("done", false)) {
            return;
        }
        long now = System.currentTimeMillis();
        // This call counts itself, so the very first launch reads 1.
        int totalLaunches = prefs.getInt("total_launches", 0) + 1;
        int launches = prefs.getInt("launches", 0) + 1;
        // A missing since marks the first counted launch; the clock starts now and is saved with
        // the counters.
        long since = prefs.getLong("since", now);
        boolean asked = prefs.getBoolean("asked", false);
        prefs.edit().putInt("total_launches", totalLaunches).putInt("launches", launches).putLong("since", since).apply();

        // Both thresholds must be met. Example before the first prompt with minLaunches 5 and
        // minDays 3: a fifth launch two days after the first still returns, and a sixth launch a
        // day later shows the prompt.
        if (launches < (asked ? minLaunchesAgain : minLaunches)
                || now - since < (asked ? minDaysAgain : minDays) * DAY_MILLIS) {
            return;
        }
        // The counters restart before the dialog is built, so later launches count toward
        // minLaunchesAgain and minDaysAgain whatever the user picks; only the positive and
        // negative buttons set done.
        prefs.edit().putBoolean("asked", true).putInt("launches", 0).putLong("since", now).apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // message must be set by now; the placeholder gets the count that includes this launch.
        builder.setMessage(message.replace("%totalLaunchCount%", String.valueOf(totalLaunches)));
        builder.setCancelable(cancelable);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean("done", true).apply();
                GlanceUtils.openMarketLink(context, context.getPackageName());
            }
        });
        builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The preferences are left as they are, so the prompt comes back once the later
                // thresholds are met.
                listener.onRateLater();
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean("done", true).apply();
                listener.onRateDeclined();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onRateDismissed();
            }
        });
        builder.show();
    }
}
