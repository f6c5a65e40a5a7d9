package com.mellevo.wonderpublish.Views.Activity;

/**
 * One card of MonthCardViewAdapter's date strip: the date text and the day text shown on it.
 */
public class CustomDates {
    private final String date;
    private final String day;

    public CustomDates(String date, String day) {
        this.date = date;
        this.day = day;
    }

    public String getDate() {
        return date;
    }

    public String getDay() {
        return day;
    }
}
