/*
 * Queues in-app notifications and shows them one at a time in a panel that slides down, rests, and
 * slides back up. show() adds a Message and posts a delayed flush(). flush() takes the head of the
 * queue only when the manager is started, the views exist and no animation is running. It then
 * fills the title, message, label and icon views and starts the animation. When the animation
 * ends, the panel is hidden and flush() runs again 500 ms later, so the queue drains one message
 * per cycle; nothing appears until setup() has supplied the views.
 */
package com.garbevan.api.manager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.api.util.StringUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.LinkedList;

public class NotificationManager {

	public View mNotificationView;
	public View mNotificationPanel;
    /**
     * Gates flush(); stop() leaves queued messages in place and a later start() resumes showing
     * them.
     */
    private boolean mStarted;
    /**
     * True from the moment flush() starts an animation until onAnimationEnd, which keeps a second
     * message off the screen while one is showing.
     */
    private boolean isAnimationRunning;

    /**
     * Not synchronized itself: show() adds and flush() polls under the instance lock.
     */
    private LinkedList<Message> queue = new LinkedList<Message>();

    /**
     * Shared by all instances; -1 means not measured yet, and resize() fills both from the width
     * of the pn_icon drawable on first use.
     */
    private static int mIconWidth = -1;
    private static int mIconHeight = -1;

    /**
     * One queued notification; message is a format pattern that is combined with args only when it
     * is displayed.
     */
    private class Message {
        final Drawable image;
        final String title;
        final String message;
        final String extLabel;
        final View.OnClickListener listener;
		final Object[] args;

        Message(Drawable image, String title, String extLabel, String message, View.OnClickListener listener, Object... args) {
            this.image = image;
            this.title = title;
            this.message = message;
            this.extLabel = extLabel;
            this.listener = listener;
            this.args = args;
        }

        /**
         * Returns an empty string if any text field or args is null, so a message queued through
         * the four-argument show(), whose extLabel is null, prints as empty.
         */
        public String toString() {
    		if (args == null || message == null || extLabel == null || title == null ) return "";

    		return String.format("Message(title=%s, extLabel=%s, message=%s, args=[%s])", title, extLabel, message, StringUtil.join(args));
        }
    }

    /**
     * Synchronized so the value written by the animation listener on the UI thread is seen by the
     * synchronized flush().
     */
    private synchronized void setAnimationRunning(boolean isRunning) {
        isAnimationRunning = isRunning;
    }

	/**
	 * Builds one 3.5 s cycle: slide in over 0–500 ms, rest until 3000 ms, slide out over 3000–3500
	 * ms. Passing false lets each child keep its own interpolator.
	 */
	AnimationSet createAnimation(){

		AnimationSet animationSet = new AnimationSet(false);

		// A Y delta of -1 relative to self starts the panel one full panel height above its
		// resting place.
		TranslateAnimation slideIn = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
		slideIn.setDuration(500);

		TranslateAnimation slideOut = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
		slideOut.setDuration(500);
		slideOut.setStartOffset(3000);

		animationSet.addAnimation(slideIn);
		animationSet.addAnimation(slideOut);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                setAnimationRunning(true);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // The flag is cleared before the next flush is posted, otherwise that flush would find
            // the animation still running and skip. The set does not fill after, so the panel
            // would snap back into view; hiding it prevents that.
            public void onAnimationEnd(Animation animation) {
                setAnimationRunning(false);
                if (mNotificationPanel != null) {
                	mNotificationPanel.setVisibility(View.INVISIBLE);

                	// Leaves a 500 ms gap between consecutive notifications.
                	mNotificationPanel.postDelayed(new Runnable() {

						public void run() {
		                	flush();
						}
					}, 500);
                }
                else {
                    PNLog.e(LogFilter.NOTIFICATION,"onAnimationEnd. mNotificationPanel is null");
                }
            }
        });

		return animationSet;
	}

    public void setup(Context context, ViewGroup container) {
        // View.inflate attaches the layout to a non-null container and returns the container
        // itself, so later findViewById calls search the whole container.
        mNotificationView = View.inflate(context, R.layout.pn_notification, container);
        mNotificationView.setDrawingCacheEnabled(true);
        
        mNotificationPanel = mNotificationView.findViewById(R.id.FrameLayout02);
        // The panel stays hidden until the first flush() shows a message.
        mNotificationPanel.setVisibility(View.INVISIBLE);
        setAnimationRunning(false);

        // Shows anything queued by show() before the views existed.
        start();
    }

    /**
     * The views are dropped first, so any flush already posted finds nothing to draw into; the
     * queue is kept.
     */
    public void finish() {
        mNotificationView = null;
        mNotificationPanel = null;
        stop();
    }

    public void start() {
        mStarted = true;
        flush();
    }

    public void stop() {
        mStarted = false;
    }

    /**
     * Shares the instance lock with show(), which serializes access to the queue. Each call shows
     * at most one message.
     */
    synchronized void flush() {
        if (!mStarted) {
            return;
        }

        if (!queue.isEmpty() && mNotificationView != null && !isAnimationRunning) {
            // The message is removed before the view lookups, so if any lookup below returns null
            // the message is lost rather than requeued.
            Message msg = queue.poll();
            // message must be a valid format pattern for args, because it is formatted here and
            // again for display.
            PNLog.i(LogFilter.NOTIFICATION,msg.message == null ? "" : String.format(msg.message, msg.args));
            TextView titleText = (TextView)mNotificationView.findViewById(R.id.TextView01);
            if (titleText == null) {
                return;
            }

            TextView messageText =  (TextView)mNotificationView.findViewById(R.id.TextView02);
            if (messageText == null) {
                return;
            }

            TextView extLabelText = (TextView)mNotificationView.findViewById(R.id.TextView03);
            if (extLabelText == null) {
            	return;
            }

            ImageView imageView = (ImageView)mNotificationView.findViewById(R.id.ImageView02);
            if (imageView == null) {
                return;
            }

            // Raises the notification view above its siblings so the panel is not drawn underneath
            // them.
            mNotificationView.bringToFront();


            titleText.setText(msg.title);
            extLabelText.setText(msg.extLabel);
            messageText.setText(msg.message == null ? "" : String.format(msg.message, msg.args));
            if (msg.image != null) {
            	// The image must be a BitmapDrawable; any other Drawable type throws
            	// ClassCastException here.
            	BitmapDrawable bd = (BitmapDrawable) msg.image;
            	Bitmap bmp = resize(bd.getBitmap());
                imageView.setImageBitmap(bmp);
            } else {
                imageView.setImageBitmap(null);
            }
            // A null listener is set explicitly so the click handler of the previous message does
            // not carry over.
            if (msg.listener != null) {
            	mNotificationPanel.setOnClickListener(msg.listener);
            }
            else {
            	mNotificationPanel.setOnClickListener(null);
            }

            mNotificationPanel.setVisibility(View.VISIBLE);
            // The flag is set now rather than in onAnimationStart, so a flush posted in the
            // meantime cannot start a second message.
            setAnimationRunning(true);
            mNotificationPanel.startAnimation(createAnimation());

        }
    }

	/**
	 * Always enqueues. A flush is posted 100 ms later only when the panel exists; otherwise the
	 * message waits for start(). If an animation is running, that flush does nothing and the
	 * message waits for the end-of-animation flush.
	 */
	public synchronized void show(final Drawable image, final String title, final String extLabel, final String message, View.OnClickListener listener, Object... args) {
        queue.add(new Message(image, title, extLabel, message, listener, args));
        if (mNotificationPanel != null) {
        		mNotificationPanel.postDelayed(new Runnable() {

					public void run() {
						flush();
					}
				}, 100);
        }
    }
	
	public void show(final Drawable image, final String title, final String message, View.OnClickListener listener, Object... args) {
		show(image, title, null, message, listener, args);
	}

    /**
     * Loads image, title and message from resource ids; these notifications have no click
     * listener.
     */
    public void show(Resources resources, int imageId, int titleId, int messageId, Object... args) {
    	show(resources.getDrawable(imageId), resources.getString(titleId), resources.getString(messageId), null, args);

    }

    public void show(Resources resources, Drawable image, int titleId, int messageId, Object... args) {
    	show(image, resources.getString(titleId), resources.getString(messageId), null, args);

    }

    public void show(Resources resources, int imageId, String title, String message, View.OnClickListener listener, Object... args) {
    	show(resources.getDrawable(imageId), title, message, listener, args);

    }
    
    /**
     * Scales any bitmap to a square of 60% of the pn_icon width, ignoring the source aspect ratio.
     * For example, with an 80 px icon the target is 48×48, so a 96×64 source gets scale factors
     * 0.5 and 0.75.
     */
    private static Bitmap resize(Bitmap bmp) {
    	if (mIconHeight == -1 || mIconWidth == -1) {
        	Context context = GarbevanController.getInstance().getConfig().getGameContext();
    		// The height is set to the width as well, which is why the target is always square.
    		mIconHeight = mIconWidth = BitmapFactory.decodeResource(context.getResources(), R.drawable.pn_icon).getWidth();
    	}
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        
        // The cast truncates, so a 75 px icon gives 45 and a 76 px icon gives 45 as well (45.6
        // truncated).
        int newWidth = (int) (mIconWidth * 0.6);
        int newHeight = (int) (mIconHeight * 0.6);
        
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        
        // The final true enables bilinear filtering while scaling.
        return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
    }
}
