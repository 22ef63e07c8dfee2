/*
 * Handles game updates. checkUpdateState reads the stored update-required flag, and
 * updateRecommendation shows a dialog on the main activity whose OK button opens the market URL
 * from the stored game information. The controller's updating-dialog flag is cleared when the
 * dialog closes, or at once when there is no activity to show it on.
 */
package com.garbevan.api.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.garbevan.Game;
import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.api.util.Preferences;

/**
 * Update of the game: the persisted "update required" flag (forced update) and the recommendation
 * dialog that opens the game's market URL.
 */
public class ForceUpdateManager {

    public boolean checkUpdateState() {
        return Preferences.getUpdateStateFlag(GarbevanController.getInstance().getAppContext());
    }

    /**
     * Shows the "new version" dialog on the main activity; OK opens the market page. The updating
     * dialog flag is cleared when it closes.
     */
    public void updateRecommendation() {
        final GarbevanController garbevan = GarbevanController.getInstance();
        final Activity activity = GarbevanController.getMainActivity();
        // With no main activity there is nothing to show the dialog on, so the flag is cleared
        // here, as the dismiss listener would otherwise do.
        if (activity == null) {
            garbevan.setShowUpdatingDialog(false);
            return;
        }
        // Dialogs must be built on the UI thread, so the work is posted there whatever thread
        // calls this.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                DialogInterface.OnClickListener open = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Game information is read at click time, so a missing record or market
                        // URL gives a toast instead of an intent.
                        Game game = Preferences.getGameInformation(activity);
                        String url = game == null ? null : game.getMarketURL();
                        if (url == null) {
                            Toast.makeText(activity, R.string.PN_UI_Market_URL_not_found, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // When no app can open the URL, startActivity throws
                        // ActivityNotFoundException, which is shown as a toast instead of a crash.
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, R.string.PN_UI_Market_not_found, Toast.LENGTH_LONG).show();
                        }
                    }
                };
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.PN_UI_New_version_available)
                        .setMessage(R.string.PN_UI_Click_here_to_get_new_version)
                        .setPositiveButton(R.string.PN_OK, open)
                        .setNegativeButton(R.string.PN_CANCEL, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                // Runs for OK, Cancel and back alike, so the flag is cleared
                                // however the dialog ends.
                                garbevan.setShowUpdatingDialog(false);
                            }
                        })
                        .show();
            }
        });
    }
}
