/*
 * Runs a first-launch wizard of slides: a welcome slide, an overlay grant, a write-settings grant
 * on API 23 and later, notification-listener access, a location and phone-state permission slide
 * on API 23 and later, and a done slide that starts the overlay. Each grant slide blocks forward
 * navigation until its grant is held. Tapping its button, or trying to move on, launches the
 * matching request. onActivityResult, onRequestPermissionsResult or onResume then rechecks the
 * grant, rebuilds the slide from its stored builder with forward navigation allowed, swaps it in
 * at the current position and advances.
 */
package com.galverix.glance.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.app.OnNavigationBlockedListener;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;
import com.heinrichreimersoftware.materialintro.slide.Slide;
import com.galverix.glance.GlanceApp;
import com.galverix.glance.R;
import com.galverix.glance.rom.RomCompat;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.service.NotificationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Setup wizard for the grants the app relies on. Each grant slide records whether its grant was
 * already held when built. The builders and slides are kept in fields so the result callbacks can
 * update them after a grant.
 */
public class SetupActivity extends IntroActivity {
    /**
     * Builders are kept so a later grant can rebuild the same slide with canGoForward(true) and a
     * Next label. writeSettingsPage and permissionPage stay null below API 23 because they are
     * only assigned inside the version checks.
     */
    SimpleSlide.Builder writeSettingsPage;
    SimpleSlide.Builder notificationAccessPage;
    SimpleSlide.Builder permissionPage;
    SimpleSlide.Builder overlayPage;

    /**
     * The navigation-blocked listener compares these slides by reference, so each rebuild must
     * store the new instance here as well as pass it to setSlide.
     */
    SimpleSlide writeSettingsSlide;
    SimpleSlide notificationAccessSlide;
    SimpleSlide permissionSlide;
    SimpleSlide overlaySlide;

    /**
     * Position of the notification slide. It is 3 on API 23 and later (welcome 0, overlay 1, write
     * settings 2, notification 3) and 2 below that, where there is no write-settings slide.
     * onResume uses it to detect a return to the notification slide.
     */
    private int notificationPageIndex;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back is hidden, so the wizard moves only through Next and the slide buttons.
        setButtonBackVisible(false);
        setButtonNextVisible(true);
        setFullscreen(true);

        setButtonBackFunction(BUTTON_BACK_FUNCTION_SKIP);
        setButtonNextFunction(BUTTON_NEXT_FUNCTION_NEXT_FINISH);

        // The welcome slide asks for no grant. Its button just advances, and it cannot go back.
        addSlide(new SimpleSlide.Builder()
                .title(R.string.setup_welcome_title)
                .description(R.string.setup_welcome_description)
                .background(R.color.card_item_title)
                .backgroundDark(R.color.card_item_description)
                .canGoBackward(false)
                .buttonCtaLabel(R.string.setup_welcome_button)
                .buttonCtaClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextSlide();
                    }
                })
                .build());

        // The grant state is read once here. Forward navigation and the button label both start
        // from it, and onActivityResult updates them after a grant.
        boolean canDrawOverlays = RomCompat.hasOverlayPermission(getApplicationContext());
        overlayPage = new SimpleSlide.Builder()
                .title(R.string.setup_overlay_title)
                .description(R.string.setup_overlay_description)
                .background(R.color.card_item_title)
                .backgroundDark(R.color.card_item_description)
                .canGoForward(canDrawOverlays)
                .canGoBackward(true)
                .buttonCtaLabel(R.string.s_grant)
                .buttonCtaClickListener(new View.OnClickListener() {
                            @Override public void onClick(View view) {
                                requestOverlayPermission();
                            }
                        });

        // The label chosen here replaces the Grant label set on the builder, so a held grant shows
        // Next. The button still calls requestOverlayPermission, which then only advances.
        if (canDrawOverlays) {
            overlayPage.buttonCtaLabel(R.string.s_next);
        }
        else {
            overlayPage.buttonCtaLabel(R.string.s_grant);
        }

        overlaySlide = overlayPage.build();
        addSlide(overlaySlide);

        // Settings.System.canWrite exists only from API 23, so the slide is added only there. This
        // also decides notificationPageIndex.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isCanWriteSettings = Settings.System.canWrite(this);
            writeSettingsPage = new SimpleSlide.Builder()
                    .title(R.string.setup_write_settings_title)
                    .description(R.string.setup_write_settings_description)
                    .background(R.color.card_item_title)
                    .backgroundDark(R.color.card_item_description)
                    .canGoForward(isCanWriteSettings)
                    .canGoBackward(true)
                    .buttonCtaLabel(R.string.s_grant)
                    .buttonCtaClickListener(new View.OnClickListener() {
                                @Override public void onClick(View view) {
                                    requestWriteSettings();
                                }
                            });

            if (isCanWriteSettings) {
                writeSettingsPage.buttonCtaLabel(R.string.s_next);
            }
            else {
                writeSettingsPage.buttonCtaLabel(R.string.s_grant);
            }

            writeSettingsSlide = writeSettingsPage.build();
            addSlide(writeSettingsSlide);

            notificationPageIndex = 3;
        }
        else {
            // Without a write-settings slide, the notification slide moves up one position.
            writeSettingsSlide = null;
            notificationPageIndex = 2;
        }

        // Notification access is checked on every API level, so this slide is added on all
        // versions.
        boolean isNotificationEnabled = GlanceUtils.isNotificationListenerEnabled(getApplicationContext(), NotificationListener.class);
        notificationAccessPage = new SimpleSlide.Builder()
                .title(R.string.setup_notification_title)
                .description(R.string.setup_notification_description)
                .background(R.color.card_item_title)
                .backgroundDark(R.color.card_item_description)
                .canGoForward(isNotificationEnabled)
                .canGoBackward(true)
                .buttonCtaLabel(R.string.setup_notification_button)
                .buttonCtaClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {requestNotificationAccess();}
                });

        if(isNotificationEnabled) notificationAccessPage.buttonCtaLabel(R.string.s_next);
        else notificationAccessPage.buttonCtaLabel(R.string.s_grant);

        notificationAccessSlide = notificationAccessPage.build();
        addSlide(notificationAccessSlide);

        // Both ACCESS_COARSE_LOCATION and READ_PHONE_STATE must be granted before the slide lets
        // the user move on. Below API 23 this slide is not added and permissionSlide stays null.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean isPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

            permissionPage = new SimpleSlide.Builder()
                    .title(R.string.setup_permission_title)
                    .description(R.string.setup_permission_description)
                    .background(R.color.card_item_title)
                    .backgroundDark(R.color.card_item_description)
                    .canGoBackward(true)
                    .canGoForward(isPermissionGranted)
                    .buttonCtaLabel(R.string.s_grant)
                    .buttonCtaClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPhonePermissions();
                        }
                    });

            if(isPermissionGranted) permissionPage.buttonCtaLabel(R.string.s_next);
            else permissionPage.buttonCtaLabel(R.string.s_grant);

            permissionSlide = permissionPage.build();
            addSlide(permissionSlide);
        }

        // The overlay permission is rechecked when the button is tapped, and the overlay is
        // started with an empty option map only if it is held.
        addSlide(new SimpleSlide.Builder()
                .title(R.string.setup_done_title)
                .description(R.string.setup_done_description)
                .background(R.color.card_item_title)
                .backgroundDark(R.color.card_item_description)
                .canGoBackward(true)
                .buttonCtaLabel(R.string.s_done)
                .buttonCtaClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.debug("Start service from setup");

                        if(RomCompat.hasOverlayPermission(getApplicationContext())) {
                            GlanceApp.startOverlay(getApplicationContext(), new HashMap<String, Boolean>());
                        }

                        nextSlide();
                    }
                })
                .build());

        // Ask for the matching permission whenever a permission slide blocks navigation
        addOnNavigationBlockedListener(new OnNavigationBlockedListener() {
            @Override
            public void onNavigationBlocked(int currentPosition, int previousPosition) {
                // Returns early when the content view is absent, so no settings screen or
                // permission dialog is launched then.
                if(findViewById(android.R.id.content) == null) return;

                // A blocked move on a slide that matches none of the stored grant slides is
                // ignored.
                Slide currentSlide = getSlide(currentPosition);

                if(currentSlide == writeSettingsSlide)
                    requestWriteSettings();
                else if(currentSlide == overlaySlide) {
                    requestOverlayPermission();
                }
                else if(currentSlide == permissionSlide) {
                    requestPhonePermissions();
                }
                else if(currentSlide == notificationAccessSlide) {
                    requestNotificationAccess();
                }
            }
        });
    }

    /**
     * Request codes must match the request methods: OVERLAY_PERMISSION_REQUEST_CODE for requestOverlayPermission, 100
     * for write settings, 113 for notification access. resultCode is ignored and the grant itself
     * is rechecked. Any exception is only logged.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        try {
            // Each branch acts only if the grant is now held. Otherwise the slide stays blocked
            // and the user can tap Grant again.
            if (requestCode == AppConstants.OVERLAY_PERMISSION_REQUEST_CODE) {
                if (RomCompat.hasOverlayPermission(getApplicationContext())) {
                    overlayPage.canGoForward(true);
                    overlayPage.buttonCtaLabel(R.string.s_next);
                    overlaySlide = overlayPage.build();
                    // setSlide replaces whatever slide is at the current position, so the wizard
                    // must still be on the overlay slide when the result arrives.
                    setSlide(getCurrentSlidePosition(), overlaySlide);

                    // Advances on its own once the grant is in place, so the user does not have to
                    // tap Next.
                    nextSlide();
                }
            }
            else if(requestCode == 100) {
                if (Settings.System.canWrite(this)) {
                    writeSettingsPage.canGoForward(true);
                    writeSettingsPage.buttonCtaLabel(R.string.s_next);

                    writeSettingsSlide = writeSettingsPage.build();
                    setSlide(getCurrentSlidePosition(), writeSettingsSlide);

                    nextSlide();
                }
            }
            else if(requestCode == 113) {
                if (GlanceUtils.isNotificationListenerEnabled(getApplicationContext(), NotificationListener.class)) {
                    notificationAccessPage.canGoForward(true);
                    notificationAccessPage.buttonCtaLabel(R.string.s_next);

                    notificationAccessSlide = notificationAccessPage.build();
                    setSlide(getCurrentSlidePosition(), notificationAccessSlide);

                    nextSlide();
                }
            }
        }
        catch(Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * When the permission is missing, opens the overlay settings screen that RomCompat returns for
     * this device, with the result coming back under OVERLAY_PERMISSION_REQUEST_CODE. If the
     * permission is already held, it only advances.
     */
    private void requestOverlayPermission() {
        if (!RomCompat.hasOverlayPermission(getApplicationContext())) {
            Intent intent = RomCompat.getSettingsIntent(getApplicationContext(), getPackageName());
            startActivityForResult(intent, AppConstants.OVERLAY_PERMISSION_REQUEST_CODE);
        }
        else {
            nextSlide();
        }
    }

    /**
     * Does nothing below API 23. The result comes back to onActivityResult under code 100.
     */
    private void requestWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasSelfPermission = Settings.System.canWrite(this);
            Logger.debug("hasSelfPermission " + hasSelfPermission);

            if(!hasSelfPermission) {
                // The package: URI opens the write-settings page for this app directly.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 100);
            }
            else {
                nextSlide();
            }
        }
    }

    /**
     * The result comes back under code 113. onResume also rechecks access whenever the wizard is
     * on the notification slide.
     */
    private void requestNotificationAccess() {
        if(!GlanceUtils.isNotificationListenerEnabled(getApplicationContext(), NotificationListener.class)) {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, 113);
        }
        else {
            nextSlide();
        }
    }

    /**
     * Requests only the permissions still missing, under code 101. If both are already granted,
     * nothing is requested and the slide is not advanced from here.
     */
    private void requestPhonePermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissionsNeeded = new ArrayList<String>();

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                permissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            if (!permissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 101);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // grantResults is not read. Both permissions are checked again, so granting only one
        // leaves the slide blocked.
        switch (requestCode) {
            case 101:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){

                    permissionPage.canGoForward(true);
                    permissionPage.buttonCtaLabel(R.string.s_next);
                    permissionSlide = permissionPage.build();
                    setSlide(getCurrentSlidePosition(), permissionSlide);

                    nextSlide();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the wizard resumes on the notification slide (position 3 on API 23 and later),
        // access is rechecked and the wizard advances once it is on.
        if(getCurrentSlidePosition() == notificationPageIndex) {
            if (GlanceUtils.isNotificationListenerEnabled(getApplicationContext(), NotificationListener.class)) {
                notificationAccessPage.canGoForward(true);
                notificationAccessPage.buttonCtaLabel(R.string.s_next);

                notificationAccessSlide = notificationAccessPage.build();
                setSlide(getCurrentSlidePosition(), notificationAccessSlide);

                nextSlide();
            }
        }
    }
}
