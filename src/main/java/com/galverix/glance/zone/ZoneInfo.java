package com.galverix.glance.zone;

import java.util.Date;

/**
 * Filled from calendar events by CalendarReader. ZoneInfoTask shows startDate and endDate as the
 * start and end of a time range, and location as the secondary line.
 */
public class ZoneInfo {
    private String title;
    private String calendarId;
    private String description;
    private String location;
    private Date startDate;
    private Date endDate;
    private String allDay;

    public String getTitle() {
        return title;
    }
    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
    public Date getStartDate() {
        return startDate;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
    public Date getEndDate() {
        return this.endDate;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getAllDay() {
        return allDay;
    }
    public void setAllDay(String allDay) {
        this.allDay = allDay;
    }
    public String getLocation() {
        return location;
    }
    public void setLocation(String location) {
        this.location = location;
    }
}
