/*
 * Wraps one posted status-bar notification as an icon tile for a grid of notifications. The
 * constructor loads the posting app's small icon and rejects the notification if none loads, then
 * works out an unread count. createView inflates the tile, sizes it from the icon_size preference,
 * and wires a long-press drag and a double tap that opens and dismisses the notification.
 * createView reads the view field, so setView must be called first with a view that has a context.
 * Items sort by notification post time through compareTo.
 */
package com.galverix.glance.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.GestureDetectorCompat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.R;
import com.galverix.glance.service.NotificationListener;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationItem implements Comparable{
	
	private StatusBarNotification statusBarNotification;
	/**
	 * Host view whose context and resources createView and the double-tap handler use, and which
	 * the double tap hides; it comes only from setView.
	 */
	private View view; 
	String packageName;
	Drawable icon;
	/**
	 * Badge number on the tile; it stays 0, and the badge stays hidden, when no count is found or
	 * on releases before KitKat.
	 */
	int count; 
	
	/**
	 * Throws when the package context can't be created or the small icon can't be loaded, so
	 * callers must drop the notification on any exception.
	 */
	@SuppressLint("NewApi")
	public NotificationItem(Context context, StatusBarNotification statusBarNotification, String packageName, Notification notification) throws Exception {
		this.statusBarNotification = statusBarNotification; 
		Context packageContext = context.createPackageContext(packageName, 0);
        try {
        	icon = GlanceUtils.getDrawableCompat(packageContext, notification.icon);
        } catch (Resources.NotFoundException e) {
        }
        // A missing icon resource is treated like a null icon: both end in the plain exception
        // below.
        if (icon != null) {
            this.packageName = packageName;
        } else {
       		throw new Exception();
        }
        try {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	            // For these two apps the count comes from the summary text. For example, "5
	            // messages from 2 chats" gives 2, because the loop keeps the last match. Other
	            // apps use Notification.number. The first test checks the packageName argument and
	            // the second checks the notification's own package.
	            if (packageName.equals("com.whatsapp") || statusBarNotification.getPackageName().equals("com.facebook.orca")) {
	            	// the count is read from the summary text
	            	Bundle extras = notification.extras;
	            	
	            	// A missing summary becomes the empty string, which has no match and leaves
	            	// count at 0.
	            	String summary = extras.get(Notification.EXTRA_SUMMARY_TEXT) == null ? "" : extras.get(Notification.EXTRA_SUMMARY_TEXT).toString();
	            	// keep the last number found in the summary
					Pattern p = Pattern.compile("-?\\d+"); 
					Matcher m = p.matcher(summary);
			        while (m.find()) {
			        	count = Integer.parseInt(m.group());
			        }
	            }

	            else {
	            	count = notification.number;
	            }
        	}
        }
        catch(Exception e) {
        	// A number too large for an int makes parseInt throw, and the count then falls back to
        	// Notification.number.
        	Logger.error(e.getMessage());
        	count = notification.number;
        }
        setNotification(statusBarNotification);
    }
	
    /**
     * Orders by the notification's when time, so an ascending sort puts the oldest first; equal
     * times compare as 0.
     */
    public int compareByWhen(NotificationItem item) {
    	if(this.getNotification().getNotification().when > item.getNotification().getNotification().when) {
    		return 1;
    	}
    	else if(this.getNotification().getNotification().when < item.getNotification().getNotification().when) {
    		return -1;
    	}
    	else {
    		return 0;
    	}
    } 
    
	/**
	 * Returns null instead of throwing when anything fails, including a non-numeric icon_size
	 * preference or an unset view field, so callers must check the result.
	 */
	@SuppressLint("NewApi")
	public View createView(final Context context) {
		View itemView = null;
		try {
			PrefsManager sharedPref = GlanceApp.getSharedPrefWrapper(context);
			int iconSize = Integer.parseInt(sharedPref.getString("icon_size", "100")); 
			// Sets the static NotificationLayout.iconsPerRow as a side effect: sizes above 100
			// give 4 icons per row, and 100 or less give 5.
			if(iconSize > 100) NotificationLayout.iconsPerRow = 4;
			else NotificationLayout.iconsPerRow = 5;
			
			itemView = RelativeLayout.inflate(context, R.layout.notification_item, null);
        	
			ImageView largeIcon = (ImageView)itemView.findViewById(R.id.imageNotificationLargeIcon);
        	ImageView img = (ImageView)itemView.findViewById(R.id.imageNotification);
        	TextView textCount = (TextView)itemView.findViewById(R.id.textNotificationCount);
        	
        	boolean visibleOnLockScreen = GlanceUtils.isNotificationVisibleOnLockScreen(view.getContext(), statusBarNotification);
        	Bitmap bmp = statusBarNotification.getNotification().largeIcon;
        	String style = sharedPref.getString("notify_detail_style", "compact");
        	// The app's small icon fills the tile when there is no large icon, when the
        	// notification is hidden on the lock screen, or when the style is not compact. Only
        	// otherwise is the large bitmap shown as a circle, with the small icon as a badge.
        	if(bmp == null || !visibleOnLockScreen || !style.equals("compact")) {
        		Context remoteContext = this.view.getContext().createPackageContext(statusBarNotification.getPackageName(), 0);
                Drawable icon = GlanceUtils.getDrawableCompat(remoteContext, statusBarNotification.getNotification().icon);
            	icon.setBounds(0, 0, iconSize / 2, iconSize / 2);
            	img.setBackground(icon);
            	largeIcon.setVisibility(View.GONE);
        	}
        	else {
        		android.support.v4.graphics.drawable.RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(this.view.getResources(), bmp);
        		drawable.setCircular(true);
        		img.setBackground(drawable);
				
				Drawable icon = GlanceUtils.getDrawableCompat(this.view.getContext().createPackageContext(statusBarNotification.getPackageName(), 0), statusBarNotification.getNotification().icon);
            	largeIcon.setImageDrawable(icon);
                
                // Notification.color only exists from Lollipop, so older releases get a white
                // badge background.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                	largeIcon.setBackgroundColor(statusBarNotification.getNotification().color);
                }
                else {
                	largeIcon.setBackgroundColor(Color.WHITE);
                }
                largeIcon.setVisibility(View.VISIBLE);
        	}
        	
        	// Sizes are percentages of the preference value taken as dp. With 100 the main image
        	// is 40 dp and the badge 12 dp, both converted to pixels.
        	int iconSizePx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iconSize, this.view.getResources().getDisplayMetrics());
        	
        	img.getLayoutParams().width = (iconSizePx * 40) / 100;
        	img.getLayoutParams().height = (iconSizePx * 40) / 100;
        	
        	largeIcon.getLayoutParams().width = (iconSizePx * 12) / 100;
        	largeIcon.getLayoutParams().height = (iconSizePx * 12) / 100;
        	
        	if(count > 0) {
        		textCount.setTypeface(Typeface.SANS_SERIF);
        		textCount.setText(String.valueOf(count));
        		// setTextSize takes sp, so an icon_size of 100 gives 100 / 8 = 12 sp count text.
        		textCount.setTextSize(iconSize / 8);
        		textCount.setVisibility(TextView.VISIBLE);
        	}
        	else {
        		textCount.setVisibility(TextView.GONE);
        	}
        	
        	// The package-name tag becomes the ClipData label when DragStarter starts a drag.
        	itemView.setTag(R.id.notificationTag, getNotification());
        	itemView.setTag(R.id.TAG_NOTIFICATION_PACKAGE_NAME, getPackageName());
        	
        	itemView.setOnLongClickListener(new DragStarter());
        	
        	final GestureDetectorCompat gDetector;
            
            gDetector = new GestureDetectorCompat(itemView.getContext(), new GestureDetector.OnGestureListener()
            {

                // onDown must return true, or the detector stops tracking the gesture and never
                // reports a double tap.
                @Override
                public boolean onDown(MotionEvent e)
                {
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
                {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e)
                {
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
                {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e)
                {
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    return false;
                }

            });

            itemView.setOnTouchListener(new View.OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
				@Override
                public boolean onTouch(final View v, final MotionEvent evt)
                {
                	// Returning false leaves the event unconsumed, so the long-click listener
                	// still fires and starts a drag.
                	gDetector.onTouchEvent(evt);
               	
                	return false;
                }
            });

            gDetector.setIsLongpressEnabled(true);
            gDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
            {
                @Override
                public boolean onDoubleTap(MotionEvent e)
                {
                    try {
                    	// Acts on the stored view, not the inflated tile. Only when the content
                    	// intent is sent is that view hidden, a refresh broadcast sent and the
                    	// notification dismissed through the listener service; failures are only
                    	// logged.
                    	if(GlanceUtils.sendNotificationIntent(NotificationItem.this.view.getContext(), NotificationItem.this.getNotification())) {
                    		NotificationItem.this.view.setVisibility(View.GONE);
                    		GlanceUtils.sendRefreshBroadcast(NotificationItem.this.view.getContext());
                        	NotificationListener.instance.dismissNotification(NotificationItem.this.getNotification(), NotificationItem.this.view);
                    	}
                    }
                    catch (Exception e1) {
                    	Logger.error(e1.getMessage());
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent evt)
                {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent evt)
                {
                    return false;
                }
            });
		} 
		catch (Exception e) {
		    Logger.error(e.getMessage());
		    itemView = null;
		}
		return itemView;
	}
	
	/**
	 * Drags the tile as plain-text ClipData with the tile itself as local state, hides the tile
	 * during the drag, and returns true to consume the long click.
	 */
	private final class DragStarter implements View.OnLongClickListener 
	{
		@Override
		public boolean onLongClick (View view) 
		{
		    // Create a new ClipData.
			ClipData.Item item = new ClipData.Item((CharSequence)view.getTag());
			
			String[] mimeTypes = { ClipDescription.MIMETYPE_TEXT_PLAIN };
			
			ClipData dragData = new ClipData( view.getTag(R.id.TAG_NOTIFICATION_PACKAGE_NAME).toString(), mimeTypes, item);

			// Instantiates the drag shadow builder.
		    View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);

		    // Starts the drag
		    view.startDrag(dragData,  // the data to be dragged
		                    myShadow,  // the drag shadow builder
		                    view,      // the dragged view as local state
		                    0          // flags (not currently used, set to 0)
		    );
		    view.setVisibility(View.GONE);
		    return true;
		}
	}

	public String getPackageName() {
		return packageName;
	}

	public StatusBarNotification getNotification() {
		return statusBarNotification;
	}
	
	public void setNotification(StatusBarNotification notification) {
		this.statusBarNotification = notification;
	}
	
	public void setView(View view) {
		this.view = view;
	}
	
	/**
	 * Any object that is not a NotificationItem causes a ClassCastException.
	 */
	@Override
	public int compareTo(Object other) {
		return compareByWhen((NotificationItem)other);
	}

}
