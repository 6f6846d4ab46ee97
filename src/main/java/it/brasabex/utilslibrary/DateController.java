/*
 * Formats, parses and converts date and time strings between fixed day-first and year-first
 * patterns and a pattern built from the device locale, and does calendar arithmetic on
 * java.util.Date values. A lazily created single instance holds the locale-derived date, time and
 * combined patterns, which the constructor computes once. Instance methods read those patterns,
 * while static ones use the fixed constants or patterns the caller passes in. Each call builds a
 * new formatter, and most conversions parse with one pattern and format with another, returning
 * the input unchanged when parsing fails. Helpers that take no Date read the current clock in the
 * default time zone.
 */
package it.brasabex.utilslibrary;

import android.content.Context;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class DateController {
    /**
     * Created on the first getInstance call and then reused, so the patterns below reflect the
     * locale and the Utils.isItalianFormat() result at that moment only.
     */
    private static DateController instance;
    private final Context mContext;
    /**
     * True when the combined pattern contains no 'a' (am/pm marker) letter; set once in the
     * constructor.
     */
    private final boolean is24Hour;
    /**
     * Locale date pattern, a space, then the locale time pattern; the base for every instance
     * conversion that carries both date and time.
     */
    private final String currentPattern;
    private final String currentPatternData;
    private final String currentPatternHour;
    private static final String italianPattern = "dd/MM/yyyy HH:mm:ss";
    private static final String italianPatternData = "dd/MM/yyyy";
    private static final String italianPatternNoSec = "dd/MM/yyyy HH:mm";
    private static final String InternationalPattern = "yyyy-MM-dd HH:mm:ss";
    private static final String InternationalPatternWithMills = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String InternationalPatternNoSec = "yyyy-MM-dd HH:mm";
    private static final String InternationalPatternData = "yyyy-MM-dd";
    private static final String InternationalPatterHour = "HH:mm:ss";
    private static final String InternationalPatterHourNoSec = "HH:mm";

    private DateController(Context context) {
        this.mContext = context;
        // DateFormat.SHORT in the default locale gives a compact date pattern; the cast requires
        // the returned formatter to be a SimpleDateFormat, otherwise a ClassCastException is
        // thrown.
        SimpleDateFormat data = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        // getTimeInstance() without arguments uses the default style and the default locale.
        SimpleDateFormat hour = (SimpleDateFormat) SimpleDateFormat.getTimeInstance();
        // When Utils.isItalianFormat() is true, the date part is forced to dd/MM/yyyy whatever the
        // locale; the time part always comes from the locale.
        this.currentPattern = ((Utils.isItalianFormat() ? "dd/MM/yyyy" : data.toPattern()) + " " + hour.toLocalizedPattern());
        this.currentPatternData = Utils.isItalianFormat() ? "dd/MM/yyyy" : data.toPattern();
        this.currentPatternHour = hour.toLocalizedPattern();
        // Searches the combined pattern, date part included, for the am/pm letter.
        this.is24Hour = !currentPattern.contains("a");
        Log.e("DATA CONTROLLER", this.currentPattern);
    }

    public boolean is24Hour() {
        return is24Hour;
    }

    public String getStrCurrPatternData() {
        return currentPatternData;
    }

    public String getStrCurrPatternHour() {
        return  currentPatternHour;
    }

    public String getStrCurrPattern() {
        return currentPattern;
    }

    /**
     * Lazy singleton: only the first call's context is stored, and the context passed on any later
     * call is ignored.
     */
    public static DateController getInstance(Context context) {
        if (instance == null) {
            instance = new DateController(context);
        }
        return instance;
    }

    /**
     * Maps Calendar's Sunday-first constants to a Monday-based index, Monday 0 through Sunday 6;
     * for example Calendar.WEDNESDAY gives 2. -1 is returned only if none of the seven cases
     * matches.
     */
    public static int getDayOfWeek(){
        Calendar calendar = Calendar.getInstance();
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                return 0;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;
            case Calendar.SUNDAY:
                return 6;
        }
        return -1;
    }
    /**
     * Counts from the current moment, so the time of day is kept; a negative number goes back in
     * time.
     */
    public static Date todayAppendsDay(int days) {
        return appendsDay(Calendar.getInstance().getTime(), days);
    }

    public static Date todayAppendsMoth(int moth) {
        return appendsMoth(Calendar.getInstance().getTime(), moth);
    }

    public static String internTodayDate() {
        return new SimpleDateFormat(InternationalPatternData, Locale.getDefault()).format(GregorianCalendar.getInstance().getTime()
        );
    }

    /**
     * Removing ':ss' from the full international pattern gives yyyy-MM-dd HH:mm.
     */
    public static String internTodayNoSec() {
        return new SimpleDateFormat(InternationalPattern.replace(":ss", ""), Locale.getDefault()).format(GregorianCalendar.getInstance().getTime()
        );
    }

    public static String internToday() {
        return new SimpleDateFormat(InternationalPattern, Locale.getDefault()).format(GregorianCalendar.getInstance().getTime()
        );
    }

    public static String timeLog() {
        return new SimpleDateFormat(InternationalPatternWithMills, Locale.getDefault()).format(GregorianCalendar.getInstance().getTime()
        );
    }


    /**
     * Parses with oldPattern and reformats with newPattern, both in the default locale. A
     * ParseException is printed and the input is returned unchanged, so callers cannot tell a
     * failed conversion from an already converted string. An invalid pattern throws
     * IllegalArgumentException, which is not caught.
     */
    public static String traduceDate(String date, String oldPattern, String newPattern) {
        try {
            return new SimpleDateFormat(newPattern).format(new SimpleDateFormat(oldPattern).parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    /**
     * Accepts ISO 8601 text ending in Z or in a ±HH:MM offset, such as …T10:15:30+02:00.
     * Normalization turns that offset into +0200, which the Z letter in SimpleDateFormat can
     * parse. A '.' anywhere selects the pattern with milliseconds, and parse errors propagate to
     * the caller.
     */
    public static Date parseIsoDate(String date) throws ParseException {
        date = normalizeIsoTimeZone(date);
        String pattern = date.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ";
        return new SimpleDateFormat(pattern, Locale.getDefault()).parse(date);
    }

    /**
     * Replaces a trailing Z with +0000; otherwise it removes the third-from-last character, which
     * is the colon of a ±HH:MM offset, so +02:00 becomes +0200. No other check is made, so the
     * input must end in one of those two forms.
     */
    private static String normalizeIsoTimeZone(String date) {
        if (date.endsWith("Z")) {
            date = date.substring(0, date.length() - 1) + "+0000";
        } else {
            // replace 11:00 to 1100
            date = date.substring(0, date.length() - 3)
                    + date.substring(date.length() - 2);
        }
        return date;
    }

    /**
     * The longs are read as epoch milliseconds.
     */
    public static boolean sameDay(long d1, long d2) {
        return sameDay(new Date(d1), new Date(d2));
    }

    /**
     * Formats both dates as yyyyMMdd in the default time zone and compares the strings, so the
     * result depends on the device time zone; any exception is printed and gives false.
     */
    public static boolean sameDay(Date d1, Date d2) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            String date = format.format(d1);
            return (date.equals(format.format(d2)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Compares only the hour of day, 00 to 23, so two dates on different days at the same hour
     * also give true.
     */
    public static boolean sameHour(Date d1, Date d2) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH");
            String date = format.format(d1);
            return (date.equals(format.format(d2)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss and reformats it in the locale pattern; text that does not parse
     * is returned as given. Parsing reads from the start and ignores trailing characters, so extra
     * text after the seconds is accepted.
     */
    public String toCurrentPattern(String dateInter) {
        SimpleDateFormat formatter = new SimpleDateFormat(currentPattern, Locale.getDefault());
        try {
            formatter = new SimpleDateFormat(currentPattern, Locale.getDefault());
            return formatter.format(new SimpleDateFormat(InternationalPattern).parse(dateInter));
        } catch (ParseException e) {
            return dateInter;
        }
    }

    /**
     * Removes ':ss' from the locale pattern and parses yyyy-MM-dd HH:mm. Because trailing text is
     * ignored, an input with seconds also parses, and the seconds are dropped.
     */
    public String toCurrentPatternNoSec(String dateInter) {
        SimpleDateFormat formatter = new SimpleDateFormat(currentPattern.replace(":ss", ""), Locale.getDefault());
        try {
            formatter = new SimpleDateFormat(currentPattern.replace(":ss", ""), Locale.getDefault());
            return formatter.format(new SimpleDateFormat(InternationalPatternNoSec).parse(dateInter));
        } catch (ParseException e) {
            return dateInter;
        }
    }

    /**
     * Static, so it writes the fixed dd/MM/yyyy rather than the locale pattern: a yyyy-MM-dd input
     * comes back day-first with slashes.
     */
    public static String toItalianPatternData(String dateInter) {
        SimpleDateFormat formatter = new SimpleDateFormat(italianPatternData, Locale.getDefault());
        try {
            return formatter.format(new SimpleDateFormat(InternationalPatternData).parse(dateInter));
        } catch (ParseException e) {
            return dateInter;
        }
    }

    /**
     * Reverse of toCurrentPatternData: parses the locale date pattern and writes yyyy-MM-dd. The
     * parser is lenient by default, so an out-of-range field such as month 13 rolls into the next
     * year instead of failing.
     */
    public String toInternationalData(String dateIta) {
        SimpleDateFormat formatter = new SimpleDateFormat(InternationalPatternData, Locale.getDefault());
        try {
            formatter = new SimpleDateFormat(InternationalPatternData, Locale.getDefault());
            return formatter.format(new SimpleDateFormat(currentPatternData).parse(dateIta));
        } catch (ParseException e) {
            return dateIta;
        }
    }

    /**
     * First tries the full locale pattern. If the input lacks seconds, that parse fails and a
     * second attempt uses the pattern without ':ss'. The input is returned as given only when both
     * attempts fail.
     */
    public String toInternational(String dateIta) {
        SimpleDateFormat formatter = new SimpleDateFormat(InternationalPattern, Locale.getDefault());
        try {
            formatter = new SimpleDateFormat(InternationalPattern, Locale.getDefault());
            return formatter.format(new SimpleDateFormat(currentPattern).parse(dateIta));
        } catch (ParseException e) {
            try {
                formatter = new SimpleDateFormat(InternationalPattern, Locale.getDefault());
                return formatter.format(new SimpleDateFormat(currentPattern.replace(":ss", "")).parse(dateIta));
            } catch (ParseException er) {
                return dateIta;
            }
        }
    }

    /**
     * Uses the same two-step parse as toInternational, but for the time alone, writing HH:mm:ss
     * with seconds 00 when the input had none.
     */
    public String toInternationalTime(String dateIta) {
        SimpleDateFormat formatter = new SimpleDateFormat(InternationalPatterHour, Locale.getDefault());
        try {
            formatter = new SimpleDateFormat(InternationalPatterHour, Locale.getDefault());
            return formatter.format(new SimpleDateFormat(currentPatternHour).parse(dateIta));
        } catch (ParseException e) {
            try {
                formatter = new SimpleDateFormat(InternationalPatterHour, Locale.getDefault());
                return formatter.format(new SimpleDateFormat(currentPatternHour.replace(":ss", "")).parse(dateIta));
            } catch (ParseException er) {
                return dateIta;
            }
        }
    }

    /**
     * Date-only counterpart of toCurrentPattern: yyyy-MM-dd in, locale date pattern out.
     */
    public String toCurrentPatternData(String dateInter) {
        SimpleDateFormat formatter = new SimpleDateFormat(currentPatternData, Locale.getDefault());
        try {
            formatter = new SimpleDateFormat(currentPatternData, Locale.getDefault());
            return formatter.format(new SimpleDateFormat(InternationalPatternData).parse(dateInter));
        } catch (ParseException e) {
            return dateInter;
        }
    }

    /**
     * Removes the year and its slash from either end of the locale date pattern, so dd/MM/yyyy
     * becomes dd/MM. A pattern whose year uses another separator, or is the two-letter yy, keeps
     * its year.
     */
    public String toCurrentPatternDataNoYear(String dateInter) {
        String noYearPattern = currentPatternData.replace("/yyyy", "").replace("yyyy/", "");
        SimpleDateFormat formatter = new SimpleDateFormat(noYearPattern, Locale.getDefault());
        try {
            formatter = new SimpleDateFormat(noYearPattern, Locale.getDefault());
            return formatter.format(new SimpleDateFormat(InternationalPatternData).parse(dateInter));
        } catch (ParseException e) {
            return dateInter;
        }
    }

    /**
     * Accepts HH:mm:ss or, failing that, HH:mm, and writes the locale time pattern, which may be
     * 12-hour with an am/pm marker.
     */
    public String toCurrentPatternHour(String req) {
        SimpleDateFormat formatter2 = new SimpleDateFormat(currentPatternHour, Locale.getDefault());
        try {
            formatter2 = new SimpleDateFormat(currentPatternHour, Locale.getDefault());
            return formatter2.format(new SimpleDateFormat(InternationalPatterHour).parse(req));
        } catch (ParseException e) {
            try {
                formatter2 = new SimpleDateFormat(currentPatternHour, Locale.getDefault());
                return formatter2.format(new SimpleDateFormat(InternationalPatterHourNoSec).parse(req));
            } catch (ParseException ep) {
                return req;
            }
        }
    }
    /**
     * Only HH:mm is tried here. Removing ':ss' leaves the locale time pattern unchanged when that
     * pattern has no seconds.
     */
    public String toCurrentPatternHourNoSec(String req) {
        SimpleDateFormat formatter2 = new SimpleDateFormat(currentPatternHour.replace(":ss", ""), Locale.getDefault());
        try {
            return formatter2.format(new SimpleDateFormat(InternationalPatterHourNoSec).parse(req));
        } catch (ParseException e) {
            return req;
        }
    }

    /**
     * Current time with the same layout as the HH:mm:ss constant.
     */
    public static String internTime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(
                GregorianCalendar.getInstance().getTime()
        );
    }

    /**
     * Uses the locale combined pattern with the default locale and default time zone.
     */
    public String todayAndHourAddMin(int minutes) {
        return todayAndHourAddMin(minutes, currentPattern);
    }

    public static String todayAndHourAddMin(int minutes, String pattern) {
        return todayAndHourAddMin(minutes, pattern, Locale.getDefault());
    }

    public static String todayAndHourAddMin(int minutes, String pattern, TimeZone timeZone) {
        return todayAndHourAddMin(minutes, pattern, Locale.getDefault(), timeZone);
    }

    /**
     * Every other todayAndHourAddMin overload ends here. It adds the signed number of minutes to
     * now, letting Calendar carry into hours and days, then formats in the given time zone; for
     * example -90 at 10:15 gives 08:45.
     */
    public static String todayAndHourAddMin(int minutes, String pattern, Locale locale, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();

        calendar.add(Calendar.MINUTE, minutes);

        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        sdf.setTimeZone(timeZone);
        return sdf.format(calendar.getTime());
    }

    public static String todayAndHourAddMin(int minutes, String pattern, Locale locale) {
        return todayAndHourAddMin(minutes, pattern, locale, TimeZone.getDefault());
    }

    /**
     * Each formatToInternational method builds a new formatter through the matching getter and
     * formats in the default time zone.
     */
    public static String formatToInternational(Date date) {
        return getInternationalPattern().format(date);
    }
    public static String formatToInternationalHour(Date date) {
        return getInternationalPatterHour().format(date);
    }

    public static String formatToInternationalHourNoSec(Date date) {
        return getInternationalPatterHourNoSec().format(date);
    }
    public static String formatToInternationalData(Date date) {
        return getInternationalPatternData().format(date);
    }
    public static String formatToInternationalNoSec(Date date) {
        return getInternationalPatterNoSec().format(date);
    }

    /**
     * Each no-argument current* helper reads the clock once and delegates to its Date overload.
     */
    public static int currentYear() {
        return currentYear(GregorianCalendar.getInstance().getTime());
    }

    public static int currentMoth() {
        return currentMoth(GregorianCalendar.getInstance().getTime());
    }

    public static int currentDay() {
        return currentDay(GregorianCalendar.getInstance().getTime());
    }

    public static int currentHours() {
        return currentHours(GregorianCalendar.getInstance().getTime());
    }

    public static int currentMinutes() {
        return currentMinutes(GregorianCalendar.getInstance().getTime());
    }

    public static int currentSeconds() {
        return currentSeconds(GregorianCalendar.getInstance().getTime());
    }


    /**
     * The year is formatted as text and parsed back; on any exception the trace is printed and a
     * fixed fallback year is returned instead of failing.
     */
    public static int currentYear(Date date) {
        try {
            return Integer.parseInt(new SimpleDateFormat("yyyy", Locale.getDefault()).format(date));
        } catch (Exception e) {
            e.printStackTrace();
            return 2020;
        }
    }

    /**
     * Gives 1 to 12, unlike Calendar.MONTH, which counts from 0; unlike currentYear, exceptions
     * here are not caught.
     */
    public static int currentMoth(Date date) {
        return Integer.parseInt(new SimpleDateFormat("MM", Locale.getDefault()).format(date));
    }

    public static int currentDay(Date date) {
        return Integer.parseInt(new SimpleDateFormat("dd", Locale.getDefault()).format(date));
    }


    /**
     * HH always gives the 0 to 23 hour, regardless of is24Hour.
     */
    public static int currentHours(Date date) {
        return Integer.parseInt(new SimpleDateFormat("HH", Locale.getDefault()).format(date));
    }

    public static int currentMinutes(Date date) {
        return Integer.parseInt(new SimpleDateFormat("mm", Locale.getDefault()).format(date));
    }

    public static int currentSeconds(Date date) {
        return Integer.parseInt(new SimpleDateFormat("ss", Locale.getDefault()).format(date));
    }

    /**
     * Day of month and hour, such as 07_14; month and year are left out, so the same value comes
     * back every month.
     */
    public static String todayBackup() {
        return new SimpleDateFormat("dd_HH", Locale.getDefault()).format(
                GregorianCalendar.getInstance().getTime());
    }


    /**
     * Each todayCurrentPattern method formats now with a new formatter from the matching getter,
     * so it follows the patterns fixed when the singleton was built.
     */
    public String todayCurrentPattern() {
        return getCurrentPattern().format(
                GregorianCalendar.getInstance().getTime());
    }

    public String todayCurrentPatternData() {
        return getCurrentPatternData().format(
                GregorianCalendar.getInstance().getTime());
    }

    public String todayCurrentPatternHour() {
        return getCurrentPatternHour().format(
                GregorianCalendar.getInstance().getTime());
    }

    public String todayCurrentPatternNoSec() {
        return getCurrentPatternNoSec().format(
                GregorianCalendar.getInstance().getTime());
    }

    public String todayCurrentPatternHourNoSec() {
        return getCurrentPatternHourNoSec().format(
                GregorianCalendar.getInstance().getTime());
    }

    public static String toDayName() {
        return toDayName(GregorianCalendar.getInstance().getTime());
    }

    public static String toDayNameShort() {
        return toDayNameShort(GregorianCalendar.getInstance().getTime());
    }

    public static String todayMothName() {
        return todayMothName(GregorianCalendar.getInstance().getTime());
    }

    public static String todayMothNameShort() {
        return todayMothNameShort(GregorianCalendar.getInstance().getTime());
    }

    /**
     * Full weekday name in the default locale, with only its first character upper-cased by
     * StringUtils.capitalize. The Date is passed as its millisecond value, which DateFormat.format
     * accepts as a Number.
     */
    public static String toDayName(Date data) {
        return StringUtils.capitalize(new SimpleDateFormat("EEEE", Locale.getDefault()).format(data.getTime()));
    }

    /**
     * EE gives the abbreviated weekday name.
     */
    public static String toDayNameShort(Date data) {
        return StringUtils.capitalize(new SimpleDateFormat("EE", Locale.getDefault()).format(data.getTime()));
    }


    /**
     * MMMM gives the full month name; MMM in the next method gives the abbreviation.
     */
    public static String todayMothName(Date data) {
        return StringUtils.capitalize(new SimpleDateFormat("MMMM", Locale.getDefault()).format(data.getTime()));
    }

    public static String todayMothNameShort(Date data) {
        return StringUtils.capitalize(new SimpleDateFormat("MMM", Locale.getDefault()).format(data.getTime()));
    }


    /**
     * Calendar.add carries over month and year ends, so adding 1 to the last day of a month gives
     * the first day of the next; the time of day is kept.
     */
    public static Date appendsDay(Date today, int daysAppends) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        cal.add(Calendar.DATE, daysAppends);
        return cal.getTime();
    }

    /**
     * Adding months keeps the day where possible and otherwise clamps it to the last day of the
     * target month, so the 31st plus one month lands on the 30th of a 30-day month.
     */
    public static Date appendsMoth(Date today, int mothAppends) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        cal.add(Calendar.MONTH, mothAppends);
        return cal.getTime();
    }

    /**
     * Formats now with any pattern the caller gives; an invalid pattern throws
     * IllegalArgumentException.
     */
    public static String todayFile(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(
                GregorianCalendar.getInstance().getTime());
    }

    /**
     * Produces ddMMyy. Null gives today. Text with '/' must match dd/MM/yyyy HH:mm:ss and other
     * text yyyy-MM-dd HH:mm:ss, both including seconds. An empty string takes the second branch
     * and fails, and parse errors go to the caller rather than being caught.
     */
    public static String RCHDate(String data) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyy", Locale.getDefault());
        if (data == null)
            return formatter.format(GregorianCalendar.getInstance().getTime());
        else if (data.contains("/")) {
            return formatter.format(
                    new SimpleDateFormat(italianPattern).
                            parse(data)
            );
        } else {
            return formatter.format(
                    new SimpleDateFormat(InternationalPattern).
                            parse(data)
            );
        }

    }

    /**
     * Reorders a day-first slashed date into year-first dashes and keeps at most one following
     * token, so d/m/y hh:mm becomes y-m-d hh:mm. Text whose first token has no '/' is only
     * trimmed, and tokens after the second are dropped.
     */
    public static String internationalDateTime(String data) {
        boolean more = false;
        try {
            String[] split = data.split(" ");
            // Set before anything that can throw, so the fallback below knows whether to add a
            // time.
            more = split.length > 1;
            if (split[0].contains("/")) {
                String[] sp = split[0].split("/");
                data =
                    sp[2] + "-" +
                    sp[1] + "-" +
                    sp[0] + (more ? " " + split[1] : "");
            }
            return data.trim();
        } catch (Exception e) {
            // Reached on null input or fewer than three slash parts; returns the current date,
            // plus HH:mm when the input had a second token.
            e.printStackTrace();
            return new SimpleDateFormat(InternationalPatternData + (more ? " " + InternationalPatterHourNoSec : ""))
                    .format(GregorianCalendar.getInstance().getTime()).trim();
        }
    }

    /**
     * Produces ddMMyyyy. Null or empty input gives today. Otherwise '/' selects the day-first
     * patterns and anything else the year-first ones, and parse errors propagate.
     */
    public static String SF20Date(String data) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
        if (data == null || data.isEmpty()) {
            return formatter.format(GregorianCalendar.getInstance().getTime());
        } else if (data.length() > 10) {
            if (data.contains("/"))
                data = formatter.format(new SimpleDateFormat(italianPattern).parse(data));
            else
                data = formatter.format(new SimpleDateFormat(InternationalPattern).parse(data));
        } else {
            if (data.contains("/"))
                data = formatter.format(new SimpleDateFormat(italianPatternData).parse(data));
            else
                data = formatter.format(new SimpleDateFormat(InternationalPatternData).parse(data));
        }
        return data;
    }

    /**
     * Takes the part after the second '/' for day-first text, or the part before the first '-' for
     * year-first text; other text is returned whole. A failing split, such as fewer than three
     * slash parts or null input, gives an empty string.
     */
    public static String getYearFromDate(String data){
        try {
            if (data.contains("/")) {
                return data.split("/")[2];
            } else if (data.contains("-")) {
                return data.split("-")[0];
            } else {
                return data;
            }
        }catch (Exception e){
            return "";
        }
    }

    public static String todayFile() {
        return todayFile("yyyy_MM_dd");
    }


    /**
     * Swaps the first and third parts around '-' or '/', keeping the separator, so dd-MM-yyyy and
     * yyyy-MM-dd turn into each other; '-' is checked first. Parts after the third are dropped,
     * and input with fewer than three parts is returned as is.
     */
    public String reverseDate(String date) {
        try {
            if (date.contains("-")) {
                String[] split = date.split("-");
                return split[2] + "-" + split[1] + "-" + split[0];
            } else if (date.contains("/")) {
                String[] split = date.split("/");
                return split[2] + "/" + split[1] + "/" + split[0];
            } else {
                return date;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return date;
        }
    }

    /**
     * Returns d2 minus d1 in the given Calendar unit, negative when d2 is earlier. Fixed-length
     * units divide the millisecond difference and truncate toward zero, so 90 minutes in HOUR
     * gives 1. Any unit not listed below makes the final division throw ArithmeticException.
     */
    public static int timesBetween(Date d1, Date d2, int unit){
        long diffInTime = d2.getTime() - d1.getTime();
        // unsupported units leave this at 0
        long unitSecond = 0;
        switch (unit){
            case Calendar.MILLISECOND:
                unitSecond = 1;
                break;
            case Calendar.SECOND:
                unitSecond = 1000;
                break;
            case Calendar.MINUTE:
                unitSecond = 1000 * 60;
                break;
            case Calendar.HOUR_OF_DAY:
            case Calendar.HOUR:
                unitSecond = 1000 * 60 * 60;
                break;
            case Calendar.DATE:
            case Calendar.DAY_OF_WEEK_IN_MONTH:
            case Calendar.DAY_OF_WEEK:
            case Calendar.DAY_OF_YEAR:
                // Every day-like constant counts 24-hour blocks of 86,400,000 ms, not calendar
                // days.
                unitSecond = 1000 * 60 * 60 * 24;
                break;
            case Calendar.WEEK_OF_MONTH:
                unitSecond = 1000L * 60 * 60 * 24 * 7;
                break;
            // Compares calendar months rather than elapsed time: the last day of one month to the
            // first of the next counts as 1.
            case Calendar.MONTH:
                Calendar cA = Calendar.getInstance();
                Calendar cB = Calendar.getInstance();
                cA.setTime(d1);
                cB.setTime(d2);
                // Month count from year zero; for example year 1, month 0 gives 12, so differences
                // carry across year boundaries.
                int monthA = cA.get(Calendar.YEAR) * 12 + cA.get(Calendar.MONTH);
                int monthB = cB.get(Calendar.YEAR) * 12 + cB.get(Calendar.MONTH);
                return monthB - monthA;
            // Subtracts only the year fields, so the last day of one year to the first of the next
            // gives 1.
            case Calendar.YEAR:
                Calendar cAY = Calendar.getInstance();
                Calendar cBY = Calendar.getInstance();
                cAY.setTime(d1);
                cBY.setTime(d2);
                int yearA = cAY.get(Calendar.YEAR);
                int yearB = cBY.get(Calendar.YEAR);
                return yearB - yearA;
        }
        return (int) (diffInTime / unitSecond);
    }

    /**
     * Each getter returns a new SimpleDateFormat in the default locale, so a caller may change it,
     * for example its time zone, without affecting other callers.
     */
    public SimpleDateFormat getCurrentPattern() {
        return new SimpleDateFormat(currentPattern);
    }

    public SimpleDateFormat getCurrentPatternNoSec() {
        return new SimpleDateFormat(currentPattern.replace(":ss", ""));
    }

    public SimpleDateFormat getCurrentPatternHourNoSec() {
        return new SimpleDateFormat(currentPatternHour.replace(":ss", ""));
    }

    public SimpleDateFormat getCurrentPatternData() {
        return new SimpleDateFormat(currentPatternData);
    }

    public SimpleDateFormat getCurrentPatternHour() {
        return new SimpleDateFormat(currentPatternHour);
    }

    public static SimpleDateFormat getItalianPattern() {
        return new SimpleDateFormat(italianPattern);
    }

    public static SimpleDateFormat getItalianPatternData() {
        return new SimpleDateFormat(italianPatternData);
    }

    public static SimpleDateFormat getInternationalPattern() {
        return new SimpleDateFormat(InternationalPattern);
    }
    public static SimpleDateFormat getInternationalPatternData() {
        return new SimpleDateFormat(InternationalPatternData);
    }

    public static SimpleDateFormat getInternationalPatterHour() {
        return new SimpleDateFormat(InternationalPatterHour);
    }
    public static SimpleDateFormat getInternationalPatterHourNoSec() {
        return new SimpleDateFormat(InternationalPatterHourNoSec);
    }

    public static SimpleDateFormat getInternationalPatterNoSec() {
        return new SimpleDateFormat(InternationalPatternNoSec);
    }

    public static SimpleDateFormat getItalianPatternNoSec() {
        return new SimpleDateFormat(italianPatternNoSec);
    }

    /**
     * The year is written as is. Month and day are right-aligned to width two by %2s and the
     * padding spaces turned into zeros, so (y, 3, 7) gives y-03-07, while 12 stays 12.
     */
    public static String traduceToInternationFormat(int year, int moth, int day){
        return year + "-"
                + String.format("%2s", moth).replace(' ', '0') + "-"
                + String.format("%2s", day).replace(' ', '0');
    }

    /**
     * Adds a leading zero only to one-character values: (7, 5) gives 07:05, and (14, 30) gives
     * 14:30.
     */
    public static String traduceTimeToInternationFormat(int hour, int minutes){
        String varH = String.valueOf(hour);
        String varM = String.valueOf(minutes);
        return ((varH.trim().length() == 1) ? "0" + varH : varH) + ":"
                + ((varM.trim().length() == 1) ? "0" + varM : varM);
    }

    public static String traduceTimeToInternationFormat(int hour, int minutes, int second){
        String varH = String.valueOf(hour);
        String varM = String.valueOf(minutes);
        String varS = String.valueOf(second);
        // An hour of 0 is written as 00: (0, 5, 7) gives 00:05:07, while (9, 5, 7)
        // gives 09:05:07.
        varH = (hour == 0) ? "0" : varH;
        varH = (varH.trim().length() == 1) ? "0" + varH : varH;
        varM = (varM.trim().length() == 1) ? "0" + varM : varM;
        varS = (varS.trim().length() == 1) ? "0" + varS : varS;
        // The result has the form HH:MM:SS; values with two or more digits are kept whole, so
        // (123, 4, 5) gives 123:04:05.
        return varH + (!varH.isEmpty() ? ":" : "") + varM + ":" + varS;
    }
}
