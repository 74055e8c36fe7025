package com.taldevik.script;

import android.content.Context;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.text.ParseException;
import java.util.Date;

/**
 * Dates as the server and the database keep them (ScriptApplication.getUtcDateFormat), and as the
 * lists show them.
 */
public class CXDateUtil {

    public static String dateToISO8601String(Date date) {
        return ScriptApplication.getUtcDateFormat().format(date);
    }

    public static Date parseISO8601Date(String dateString) throws ParseException {
        return ScriptApplication.getUtcDateFormat().parse(dateString);
    }

    /**
     * The labels of ViewComments.formattedDate: "Today 3:05 PM", "Yesterday 9:10 AM", "3 days ago"
     * for 2 days 3 hours (2 whole days plus 1), then "March 4", with ", 2015" when it isn't the
     * current year. Days are compared in device local time.
     */
    public static String getRelativeDateString(Context context, long millis) {
        LocalDateTime currentDate = new LocalDateTime();
        LocalDateTime yesterday = currentDate.minusDays(1);
        Interval pastWeek = new Interval(currentDate.minusDays(7).toDateTime(), currentDate.toDateTime());
        DateTime dateObj = new DateTime(millis);
        LocalDateTime date = dateObj.toLocalDateTime();

        DateTimeFormatter timeFormat = DateTimeFormat.forPattern("h:mm aa");
        DateTimeFormatter monthDate = DateTimeFormat.forPattern("MMMM d");
        DateTimeFormatter fullDate = DateTimeFormat.forPattern("MMMM d, yyyy");

        if ((date.getYear() == currentDate.getYear()) && (date.getDayOfYear() == currentDate.getDayOfYear())) {
            return "Today " + timeFormat.print(date);
        } else if ((date.getYear() == yesterday.getYear()) && (date.getDayOfYear() == yesterday.getDayOfYear())) {
            return "Yesterday " + timeFormat.print(date);
        } else if (pastWeek.contains(dateObj)) {
            Period period = new Interval(dateObj, currentDate.toDateTime()).toPeriod();
            return period.getDays() + 1 + " days ago";
        } else if (currentDate.getYear() == date.getYear()) {
            return monthDate.print(date);
        }
        return fullDate.print(date);
    }
}
