package com.garbevan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Base Activity of a game: sets the SDK up from getGameConfig(), starts the login system and hosts
 * the in-app notification bar.
 */
public abstract class GarbevanActivity extends Activity {

    /**
     * The game's configuration (game key and secret, match settings).
     */
    protected abstract Config getGameConfig();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize keeps the first controller, so a later activity's config is ignored;
        // getGameConfig runs here, before the subclass's own onCreate body.
        GarbevanController.initialize(this, getGameConfig());
        GarbevanController.setMainActivity(this);
        GarbevanCore.getInstance().startLoginSystem(getMainLooper());
    }

    /**
     * Runs after the subclass's onCreate, so the bar lies above the content it set.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        addNotificationBarView();
    }

    /**
     * Adds the container the NotificationManager shows its banners in, on top of the screen.
     */
    protected void addNotificationBarView() {
        FrameLayout container = new FrameLayout(this);
        // addContentView places the container after the existing content, so it draws on top;
        // WRAP_CONTENT keeps it only as tall as its banners.
        addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        GarbevanController.getInstance().getNotificationManager().setup(this, container);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GarbevanController.setMainActivity(this);
    }

    @Override
    protected void onPause() {
        // Clears the slot only if this activity still holds it, so it never removes another
        // activity that set itself.
        if (GarbevanController.getMainActivity() == this) {
            GarbevanController.setMainActivity(null);
        }
        super.onPause();
    }

    /**
     * Hands the result of the Facebook login, started on this activity, to the FacebookManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on, whatever its requestCode.
        GarbevanController.getInstance().getFacebookManager().onFacebookAuthorize(requestCode, resultCode, data);
    }
}
