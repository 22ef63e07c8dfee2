/*
 * Picks and shows promotional splashes from the cached list, and schedules alarms for the ones not
 * yet started. getAliveSplashes is the shared filter behind isAliveSplash and showSplashAtRandom.
 * showSplash builds the dialog on the UI thread and fills in its image from a background thread.
 * Times pass through millis, so a bad start_at or end_at changes which splashes count as alive or
 * get scheduled, rather than throwing.
 */
package com.garbevan.api.manager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import com.garbevan.Config;
import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.Splash;
import com.garbevan.api.util.Aes256;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Promotional splashes cached from the session answer (Preferences). start_at / end_at are epoch
 * seconds; a splash is alive between them. Splashes that start later are announced in the status
 * bar at their start (SplashBroadcastReceiver, which opens SplashActivity).
 */
public class SplashManager {

    /**
     * Converts seconds to milliseconds, so "90" becomes 90000; null or non-numeric text becomes 0
     * instead of raising an exception.
     */
    private static long millis(String epochSeconds) {
        try {
            return Long.parseLong(epochSeconds) * 1000;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Rebuilt from Preferences on every call, so it reflects the current cache and clock.
     */
    private List<Splash> getAliveSplashes() {
        List<Splash> alive = new ArrayList<Splash>();
        long now = System.currentTimeMillis();
        for (Splash splash : Preferences.getAllSplashes(GarbevanController.getInstance().getAppContext())) {
            // Start is inclusive and end exclusive: with start "100" and end "200", a splash is
            // alive from 100000 through 199999 ms. A null end_at means no end. An unreadable
            // start_at counts as 0, so the splash has already started, while an unreadable end_at
            // also counts as 0 and hides the splash.
            if (millis(splash.getStartAt()) <= now && (splash.getEndAt() == null || now < millis(splash.getEndAt()))) {
                alive.add(splash);
            }
        }
        return alive;
    }

    public boolean isAliveSplash() {
        return !getAliveSplashes().isEmpty();
    }

    public void showSplashAtRandom(Context context, Activity activity) {
        List<Splash> alive = getAliveSplashes();
        // An alive splash is required because nextInt needs a positive bound, and a non-null
        // activity is required because showSplash uses it without a check.
        if (!alive.isEmpty() && activity != null) {
            // Each alive splash is equally likely, and no listener is attached.
            showSplash(context, activity, alive.get(new Random().nextInt(alive.size())), null);
        }
    }

    /**
     * Schedules a status-bar notice for each cached splash starting after utcMillis. The game key
     * and secret travel encrypted with the splash's start_at (SplashActivity decrypts them).
     */
    public void setSubmarineSplashesAtTime(long utcMillis) {
        Context context = GarbevanController.getInstance().getAppContext();
        Config config = GarbevanController.getInstance().getConfig();
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (Splash splash : Preferences.getAllSplashes(context)) {
            long start = millis(splash.getStartAt());
            // Only strictly later starts qualify: a splash starting exactly at utcMillis, or one
            // with an unreadable start_at (read as 0), is not scheduled.
            if (start > utcMillis) {
                Intent intent = new Intent(context, SplashBroadcastReceiver.class);
                intent.putExtra("splash_id", splash.getSplashId());
                intent.putExtra("text", splash.getText());
                intent.putExtra("game_key", Aes256.encryptString(splash.getStartAt(), config.getGameKey()));
                intent.putExtra("game_secret", Aes256.encryptString(splash.getStartAt(), config.getGameSecret()));
                // The splash id is the PendingIntent request code, so calling again for the same
                // splash updates its extras and replaces its alarm instead of adding a second one.
                // RTC fires at wall-clock time without waking the device.
                alarm.set(AlarmManager.RTC, start, PendingIntent.getBroadcast(context, splash.getSplashId(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                PNLog.d(LogFilter.SPLASH, "splash " + splash.getSplashId() + " at " + start);
            }
        }
    }

    /**
     * Dialog (R.layout.pn_alert_splash) with the splash image; a touch on it opens the splash's
     * link. listener may be null.
     */
    public void showSplash(Context context, final Activity activity, final Splash splash, final SplashManagerListener listener) {
        // Dialogs and views must be created on the UI thread, whichever thread calls this.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(activity);
                dialog.setContentView(R.layout.pn_alert_splash);
                // The layout must provide splash_imageButton as an ImageButton, or this cast
                // fails.
                final ImageButton image = (ImageButton) dialog.findViewById(R.id.splash_imageButton);
                image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The dialog is dismissed before the link opens; with no link URL, a tap
                        // only closes it.
                        dialog.dismiss();
                        if (splash.getLinkUrl() != null) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(splash.getLinkUrl())));
                        }
                        if (listener != null) listener.onTouchSplash();
                    }
                });
                dialog.findViewById(R.id.splash_dissmissButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (listener != null) listener.onTouchDismissSplash();
                    }
                });
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface d) {
                        if (listener != null) listener.onShowDialog();
                    }
                });
                // The dialog is shown before the image is fetched, so it first appears without the
                // picture.
                dialog.show();
                // The image is fetched off the UI thread and handed back to it to set, since views
                // may only be changed there.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            final Bitmap bitmap = MiscUtil.createBitmap(Uri.parse(splash.getImageUrl()));
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    image.setImageBitmap(bitmap);
                                }
                            });
                        } catch (Exception e) {
                            // On failure the dialog stays open without the image, and the listener
                            // is not told.
                            PNLog.w(LogFilter.SPLASH, "Splash image not loaded: " + e);
                        }
                    }
                }).start();
            }
        });
    }
}
