// Stand-in for the B4J runtime: dates as ticks (milliseconds since 1970) in the local time zone.
package anywheresoftware.b4a.keywords;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTime {
    private String dateFormat = "MM/dd/yyyy", timeFormat = "HH:mm:ss";

    public void setDateFormat(String pattern) {
        dateFormat = pattern;
    }

    public void setTimeFormat(String pattern) {
        timeFormat = pattern;
    }

    public String Date(long ticks) {
        return new SimpleDateFormat(dateFormat).format(ticks);
    }

    public String Time(long ticks) {
        return new SimpleDateFormat(timeFormat).format(ticks);
    }

    public long getNow() {
        return System.currentTimeMillis();
    }

    public long DateParse(String date) throws ParseException {
        return new SimpleDateFormat(dateFormat).parse(date).getTime();
    }

    public int GetYear(long ticks) {
        return get(ticks, Calendar.YEAR);
    }

    public int GetMonth(long ticks) {
        return get(ticks, Calendar.MONTH) + 1;
    }

    private static int get(long ticks, int field) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ticks);
        return c.get(field);
    }
}
