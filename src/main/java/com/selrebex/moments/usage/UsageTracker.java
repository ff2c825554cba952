/*
 * Decides whether an app's standby period is over, using values from the manifest meta-data and a
 * usage counter kept in shared preferences. isStandbyOver passes only when two gates are both
 * open. The calendar gate opens on the later of two dates: the install date plus the configured
 * calendar days, or an optional wake-up date. The usage gate opens when the stored usage time plus
 * the time since boot exceeds the configured usage days. saveUsageTime writes that same sum back
 * to the preferences.
 */
package com.selrebex.moments.usage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class UsageTracker {
    
    /**
     * Parses the wake-up meta-data value, which must be in year-month-day form; the parsed date is
     * midnight of that day in the default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    
    public static boolean isStandbyOver(Context context) {
        
        // Today is cut to midnight, so the comparison with the standby date is by whole days.
        Date today = resetToMidnight(Calendar.getInstance()).getTime();
        
        // Get the wake-up date.
        Date wakeUpDate = getWakeUpDate(context);
        
        // Get the calendar standby period.
        Date installDate = getInstallDate(context);
        int calendarStandbyDays = getCalendarStandbyDays(context);
        Calendar calendarStandbyCalendar = toCalendar(installDate);
        calendarStandbyCalendar.add(Calendar.DATE, calendarStandbyDays);
        // Example: an app installed on day D with 7 calendar days gives D+7; a wake-up date of D+3
        // is earlier, so D+7 stays the standby date.
        Date standbyDate = calendarStandbyCalendar.getTime();
        
        // Use the later of the two standby dates.
        standbyDate = (wakeUpDate.before(standbyDate)) ? standbyDate : wakeUpDate;
        
        // Get the usage standby period.
        int standbyDays = getStandbyDays(context);
        
        // The standby date may be today or earlier, and usage must be strictly longer than the
        // usage days. With 2 days the threshold is 172,800,000 ms; with 0 days any positive usage
        // time passes.
        return (!standbyDate.after(today) &&
                getUsageTime(context) > TimeUnit.DAYS.toMillis(standbyDays));
    }
    
    private static Calendar resetToMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
    
    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
    
    private static Date getInstallDate(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // firstInstallTime is cut to midnight, so install and wake-up dates compare on the
            // same footing.
            return resetToMidnight(toCalendar(new Date(pInfo.firstInstallTime))).getTime();
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure for the app's own package is rethrown unchecked, which ends the
            // standby check.
            throw new RuntimeException(e);
        }
    }
    
    public static void saveUsageTime(Context context) {
        long usageTime = getUsageTime(context);
        
        SharedPreferences sharedPref = context.getSharedPreferences("usageTime.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putString("usageTime", String.valueOf(usageTime));
        // commit writes synchronously, so the value is stored by the time this method returns.
        sharedPrefEditor.commit();
    }
    
    private static long getUsageTime(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("usageTime.prefs", Context.MODE_PRIVATE);
        // The counter is stored as a string; a missing entry reads as 0.
        long savedUsageTime = Long.valueOf(sharedPref.getString("usageTime", "0"));
        
        // elapsedRealtime counts milliseconds since boot, including deep sleep, and is added to
        // the saved total.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        return savedUsageTime + elapsedRealtime;
    }
    
    private static int getStandbyDays(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            
            int usageDaysInStandby = ai.metaData != null ? ai.metaData.getInt("com.selrebex.moments.USAGE_DAYS_IN_STANDBY", 0) : 0;
            // A missing key, or no meta-data, gives 0, and negative values are clamped to 0.
            return (usageDaysInStandby < 0) ? 0 : usageDaysInStandby;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
    
    private static Date getWakeUpDate(Context context) {
        try {
            Date wakeUpDate = getInstallDate(context);
            
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            
            // Without this key the wake-up date stays the install date, so only the calendar days
            // decide the calendar gate.
            String wakeUpDateStr = ai.metaData != null ? ai.metaData.getString("com.selrebex.moments.WAKE_UP_DATE") : null;
            if (wakeUpDateStr != null) {
                try {
                    // Non-lenient parsing rejects impossible values such as month 13 instead of
                    // rolling them over; a string that fails to parse falls back to the install
                    // date.
                    DATE_FORMAT.setLenient(false);
                    wakeUpDate = DATE_FORMAT.parse(wakeUpDateStr);
                } catch (ParseException e) {
                    // Wake-up date badly formatted so we ignore it.
                }
            }
            
            return wakeUpDate;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
    
    private static int getCalendarStandbyDays(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            
            int calendarDaysInStandby = ai.metaData != null ? ai.metaData.getInt("com.selrebex.moments.CALENDAR_DAYS_IN_STANDBY", 0) : 0;
            // A missing key, or no meta-data, gives 0, and negative values are clamped to 0.
            return (calendarDaysInStandby < 0) ? 0 : calendarDaysInStandby;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
    
    
}
