/*
 * Turns a broadcast carrying a splash id into an auto-cancelling notification that opens
 * SplashActivity with the splash id, game key and game secret copied from the broadcast. A
 * broadcast without a splash id only logs a warning and posts nothing.
 */
package com.garbevan.api.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbevan.R;
import com.garbevan.SplashActivity;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

public class SplashBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{
		PNLog.d( LogFilter.SPLASH, "Start" );
		
        Intent splashIntent = new Intent( context, SplashActivity.class );
		
		// -1 is the default when the extra is absent, so it marks a broadcast with no splash id; a
		// real id must therefore differ from -1.
		int splash_id = intent.getIntExtra( "splash_id", -1 );
		String notif_text = intent.getStringExtra( "text" );
		
		if( -1 != splash_id )
		{
			splashIntent.putExtra( "splash_id", splash_id );
			splashIntent.putExtra( "game_key", intent.getStringExtra( "game_key" ) );
			splashIntent.putExtra( "game_secret", intent.getStringExtra( "game_secret" ) );
			
			// One pending intent per splash, carrying this splash's extras.
			PendingIntent pendingIntent = PendingIntent.getActivity( context, splash_id, splashIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
			Notification notify = new Notification();
			// Auto-cancel removes the notification once the user taps it.
			notify.flags = Notification.FLAG_AUTO_CANCEL;
			notify.icon = R.drawable.pn_notification_garbevan_icon;
			notify.tickerText = notif_text;
			// The text extra serves as both the ticker and the title, with an empty body line; a
			// missing text extra leaves both null.
			notify.setLatestEventInfo( context, notif_text, "", pendingIntent );
			NotificationManager manager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
            // The splash id is also the notification id, so a second broadcast for the same splash
            // replaces the visible notification instead of adding one.
            manager.notify( splash_id, notify );
		}
		else
		{
			PNLog.w( LogFilter.SPLASH, "Splash id doesn't specify." );
		}

		PNLog.d( LogFilter.SPLASH, "End" );
	}
}
