/*
 * Loads calendar events off the main thread and shows the first one in a given view's event group,
 * or hides the group when there is none. doInBackground calls loadZone, and AsyncTask passes its
 * result to onPostExecute, which calls showZone on the main thread. Build the task with the View
 * constructor: the no-argument one leaves view null, so both steps fail into their catch blocks.
 */
package com.galverix.glance.zone;

import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galverix.glance.R;
import com.galverix.glance.util.CalendarReader;
import com.galverix.glance.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ZoneInfoTask extends AsyncTask {

    View view;
    public ZoneInfoTask(){}

    /**
     * Returns the first entry of the reader's list; a null or empty list, or any exception, gives
     * null.
     */
    protected ZoneInfo loadZone(Object... args){
        try {
            ArrayList<ZoneInfo> zoneInfoArray = CalendarReader.getUpcomingEvents(view.getContext());
            if( zoneInfoArray != null && zoneInfoArray.size() >0 )
            return zoneInfoArray.get(0);
        }catch(Exception ex){
            Logger.error(ex.getMessage());
        }
        return null;
    }

    protected void showZone(ZoneInfo zoneInfo){
        try{
            LinearLayout zoneTimeGroup = (LinearLayout) view.findViewById(R.id.zoneTimeGroup);
            if(zoneInfo != null) {
                TextView zoneTimeTextView = (TextView) view.findViewById(R.id.zone_time);
                TextView countryTextView = (TextView) view.findViewById(R.id.country);
                TextView zoneNameTextView = (TextView) view.findViewById(R.id.zone_name);


                Date startDate = zoneInfo.getStartDate();
                Date endDate = zoneInfo.getEndDate();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                // Follows the device's 12/24-hour setting, e.g. 14:05 shows as 14:05 or as 02:05
                // PM.
                if(DateFormat.is24HourFormat(view.getContext())) {
                    sdf = new SimpleDateFormat("HH:mm");;
                }else {
                    sdf = new SimpleDateFormat("hh:mm a");
                }

                String timeRange;
                zoneNameTextView.setText(zoneInfo.getTitle());
                // All-day flag "1", or UTC with the same formatted start and end, is shown as all
                // day.
                if(zoneInfo.getAllDay().equals("1") ||
                        (zoneInfo.getAllDay().equals("UTC") && sdf.format(startDate).equals(sdf.format(endDate)))){
                    zoneTimeTextView.setText(R.string.all_day);
                }else{
                    // E.g. an event from 09:00 to 10:30 shows as 09:00-10:30.
                    timeRange = sdf.format(startDate) +"-"+sdf.format(endDate);
                    zoneTimeTextView.setText(timeRange);
                }

                // A null or empty location hides the secondary line, so no blank row is left.
                if(zoneInfo.getLocation() == null || zoneInfo.getLocation().equals("")) {
                    countryTextView.setVisibility(View.GONE);
                }else {
                    countryTextView.setVisibility(View.VISIBLE);
                    countryTextView.setText(zoneInfo.getLocation());
                }

                zoneTimeGroup.setVisibility(View.VISIBLE);
            }else{
                // Null, from no events or a failed load, hides the whole time group.
                zoneTimeGroup.setVisibility(View.GONE);
            }

        }catch(Exception ex){
            Logger.error(ex.getMessage());
        }
    }

    public ZoneInfoTask(View view){
        this.view = view;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return loadZone(args);
    }

    @Override
    protected void onPostExecute(Object zoneInfo) {
        showZone((ZoneInfo)zoneInfo);
    }
}
