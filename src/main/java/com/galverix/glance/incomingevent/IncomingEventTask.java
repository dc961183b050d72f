/*
 * Fetches calendar events off the UI thread and keeps only the first. Back on the UI thread, it
 * writes that event's title and time range into the view's calendar TextView, and hides the
 * TextView when there is nothing to show.
 */
package com.galverix.glance.incomingevent;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.galverix.glance.R;
import com.galverix.glance.utils.IncomingEventUtils;
import com.galverix.glance.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class IncomingEventTask extends AsyncTask<Object, Integer, IncomingEventInfo> {
	View mContentView;

	public IncomingEventTask() {
		super();
	}

	public IncomingEventTask(View _contentView) {
		super();
		mContentView = _contentView;
	}

	@Override
	protected IncomingEventInfo doInBackground(Object... params) {
		try {
			// Exceptions are logged and give a null result, which onPostExecute turns into a
			// hidden field.
			ArrayList<IncomingEventInfo> events = IncomingEventUtils.getCalendars(mContentView.getContext());
			if (events!=null && events.size()>0)
				return events.get(0);
		} catch (Exception e) {
            LogUtils.e(e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(IncomingEventInfo result) {
		try {
			TextView vCal = (TextView) mContentView.findViewById(R.id.calendar);
			String content = "";
			if (result!=null) {
				Date dtStart = result.getDtStart();
				Date dtEnd = result.getDtEnd();
				SimpleDateFormat timeFormatter = new SimpleDateFormat( "HH:mm" );
				content = result.getTitle();
				// The time range is skipped only when getAllDay is "UTC" and start and end format
				// to the same HH:mm; for example "Standup" from 09:00 to 09:30 becomes "Standup
				// 09:00-09:30".
				if(!result.getAllDay().equals("UTC") || !timeFormatter.format(dtStart).equals(timeFormatter.format(dtEnd))) {
					content += " " + timeFormatter.format(dtStart) + "-" + timeFormatter.format(dtEnd);
				}
			}
			vCal.setText(content);
			if (content!=null && !content.equals(""))
				vCal.setVisibility(View.VISIBLE);
			else
				vCal.setVisibility(View.GONE);
		} catch (Exception e) {
            LogUtils.e(e.getMessage());
		}
	}
}
