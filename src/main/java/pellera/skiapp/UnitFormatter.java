/*
 * Turns stored metric values (metres, m/s, kg, degrees, bytes, milliseconds) into display text.
 * Units are chosen on every call from the AppSettings unit flags, so a changed setting applies at
 * once. Most methods append to a caller-supplied StringBuffer, letting callers chain several
 * pieces into one line. The decimal separator, date and time formats and resource labels follow
 * the locale current at construction and do not change afterwards.
 */
package pellera.skiapp;

import android.content.Context;
import android.content.res.Resources;

import pellera.skiapp.lite.R;

import java.text.DateFormat;
import java.util.Locale;

import static pellera.skiapp.AppSettings.UNITS_MASK_FEET;
import static pellera.skiapp.AppSettings.UNITS_MASK_MILES;
import static pellera.skiapp.AppSettings.UNITS_MASK_POUNDS;

public final class UnitFormatter {

    private final char decimalSeparator;
    private final Locale locale;
    private final String heightRangeLabel;
    private final String averageLabel;
    private final String maxLabel;
    private final String toLabel;
    private final String inLabel;
    private final AppSettings settings;
    private final Context context;

    private final DateFormat timeFormat;
    private final DateFormat dateFormat;
    private final DateFormat timeFormatAmPm;
    /**
     * TimeZone.getRawOffset excludes daylight saving.
     */
    private final long timeZoneOffset;

    UnitFormatter(Context context, AppSettings settings) {
        this.context = context;
        this.settings = settings;
        locale = Locale.getDefault();

        final Resources resources = context.getResources();
        final java.text.DecimalFormatSymbols fmtSymbols = new java.text.DecimalFormatSymbols(locale);
        decimalSeparator = fmtSymbols.getDecimalSeparator();
        dateFormat = java.text.DateFormat.getDateInstance (java.text.DateFormat.MEDIUM, locale);
        timeFormat = java.text.DateFormat.getTimeInstance (java.text.DateFormat.MEDIUM, locale);
        timeFormatAmPm = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, locale);

        final java.util.TimeZone timeZone = dateFormat.getTimeZone();
        timeZoneOffset = timeZone.getRawOffset();

        inLabel = resources.getString(R.string.in);
        averageLabel = resources.getString(R.string.average);
        maxLabel = resources.getString(R.string.max);
        heightRangeLabel = resources.getString(R.string.height_range);
        toLabel = resources.getString(R.string.to);
    }

    /**
     * Formats the time of day with the MEDIUM time style. Subtracting the raw offset cancels the
     * formatter's own zone outside daylight saving, so the caller's offset in ms decides the zone
     * shown; for example, 3600000 shows UTC+1.
     */
    public final String formatDate(long time, int offset) {
        return timeFormat.format(new java.util.Date(time - timeZoneOffset + offset));
    }

    public final String formatDateShort(long time, int offset) {
        return dateFormat.format(new java.util.Date(time - timeZoneOffset + offset));
    }

    /**
     * Truncates rather than rounds, emitting one digit per step; 2.57 with one decimal becomes
     * "2", the separator, then 0.57 × 10 = 5.7 gives "5". With zero decimals the separator is
     * still appended.
     */
    private void appendFixedDecimal(StringBuffer sb, float value, int decimals) {
        if (value < 0) {
            sb.append('-');
            value = -value;
        }
        int digit = (int) value;
        sb.append(digit);
        sb.append(decimalSeparator);
        for (int i = 0; i < decimals; ++i) {
            value = (value - digit) * 10.0f;
            digit = (int) value;
            sb.append((char) (int) ('0' + value));
        }
    }

    /**
     * Speeds are truncated to whole units; for example, 10 m/s shows as 36kmh.
     */
    public final void appendSpeedRange(StringBuffer sb, float avgSpeed, float maxSpeed) {
        sb.append((int)(avgSpeed * getSpeedFactor()));
        sb.append(getSpeedUnit());
        sb.append(' ');
        sb.append(averageLabel);
        sb.append(", ");
        sb.append((int)(maxSpeed * getSpeedFactor()));
        sb.append(getSpeedUnit());
        sb.append(' ');
        sb.append(maxLabel);
    }

    public final void appendSpeed(StringBuffer sb, float speed) {
        sb.append((int)(speed * getSpeedFactor()));
        sb.append(getSpeedUnit());
    }

    /**
     * Converts m/s to mph or km/h.
     */
    public final float getSpeedFactor() {
        return settings.hasUnitFlag(UNITS_MASK_MILES) ? 2.236936f : 3.6f;
    }

    public final String getSpeedUnit() {
        return settings.hasUnitFlag(UNITS_MASK_MILES) ? "mph" : "kmh";
    }

    public final float getAltitudeFactor() {
        return settings.hasUnitFlag(UNITS_MASK_FEET) ? 3.280839f : 1.0f;
    }

    public final String getAltitudeUnit() {
        return settings.hasUnitFlag(UNITS_MASK_FEET) ? "ft" : "m";
    }

    public final float getDistanceFactor() {
        return settings.hasUnitFlag(UNITS_MASK_MILES) ? 0.0006213712f : 1.0f;
    }

    /**
     * With the miles flag, distance is always shown in miles with two truncated decimals, so 1609
     * m gives 0.9997… and shows "0.99mi". In metric, 6999.9 m shows "6999m" and 12345 m shows
     * "12.3km"; the appended 'k' joins the "m" unit.
     */
    public final void appendDistance(StringBuffer sb, float distance) {
        if (settings.hasUnitFlag(UNITS_MASK_MILES)) {
            appendFixedDecimal (sb, distance*0.0006213712f, 2);
        }
        else if (distance > 7000) {
            // distances higher than 7 kilometer are shown as kilometers with one floating point
            appendFixedDecimal (sb, 0.001f*distance, 1);
            sb.append('k');
        }
        else {
            sb.append((int)distance);
        }
        sb.append(getDistanceUnit());
    }

    public final void appendAltitude(StringBuffer sb, float altitude) {
        appendFeet(sb, altitude);
        sb.append(getAltitudeUnit());
    }

    public final String getDistanceUnit() {
        return settings.hasUnitFlag(UNITS_MASK_MILES) ? "mi" : "m";
    }

    /**
     * Multiplies the per-hour estimate by the duration and shows one truncated decimal.
     */
    public final void appendCalories(StringBuffer sb, float durationHours) {
        appendFixedDecimal(sb, settings.estimateCaloriesPerHour() * durationHours, 1);
        sb.append("kcal");
    }

    public final void appendFeet(StringBuffer sb, float altitude) {
        sb.append((int)(altitude * getAltitudeFactor()));
    }

    /**
     * Uses plain bytes below 2048, KB below 2 MiB and MB above; for example, 3000 gives 2.93,
     * shown as "2.9KB".
     */
    public final void appendBytes(StringBuffer sb, long sizeInBytes) {
        String suffix;

        if (sizeInBytes < 2*1024) {
            sb.append(sizeInBytes);
            suffix = "B";
        }
        else if (sizeInBytes < 2*1024*1024) {
            appendFixedDecimal(sb, (float)sizeInBytes/1024.0f, 1);
            suffix = "KB";
        }
        else {
            appendFixedDecimal(sb, (float)sizeInBytes/(1024.0f*1024.0f), 1);
            suffix = "MB";
        }
        sb.append(suffix);
    }

    /**
     * Height follows the miles flag, not the feet flag, and converts metres to inches or
     * centimetres.
     */
    public final float getHeightFactor() {
        return settings.hasUnitFlag(UNITS_MASK_MILES) ? 39.370068f : 100.0f;
    }

    public final String getHeightUnit() {
        return settings.hasUnitFlag(UNITS_MASK_MILES) ? "in" : "cm";
    }

    public final float getWeightFactor() {
        return settings.hasUnitFlag(UNITS_MASK_POUNDS) ? 2.20462250f : 1.0f;
    }

    public final String getWeightUnit() {
        return settings.hasUnitFlag(UNITS_MASK_POUNDS) ? "lbs" : "kg";
    }

    public final void appendSpeedAndTime(StringBuffer sb, float distance, long duration) {
        appendDistance(sb, distance);
        sb.append(' ');
        sb.append(inLabel);
        sb.append(' ');
        appendDurationMs(sb, duration);
    }

    /**
     * Minutes are zero-padded only when hours are present, and seconds are always padded to two
     * digits. For example, 3725 gives 1h02'05'' and 65 gives 1'05''.
     */
    public static void appendDuration (StringBuffer sb, int secondsTotal) {
        int seconds;
        int minutes;
        int hours;
        minutes = secondsTotal / 60;
        seconds = secondsTotal - minutes * 60;
        hours   = minutes / 60;
        minutes = minutes - hours * 60;
        if (hours > 0) {
            sb.append(hours);
            sb.append('h');
            if (minutes < 10)
                sb.append('0');
        }
        sb.append(minutes);
        sb.append('\'');
        if (seconds < 10)
            sb.append('0');
        sb.append(seconds);
        sb.append('\'');
        sb.append('\'');
    }

    /**
     * Whole seconds only; the leftover milliseconds are dropped.
     */
    public final void appendDurationMs(StringBuffer sb, long durationMilliseconds) {
        appendDuration(sb, (int)(durationMilliseconds / 1000));
    }

    /**
     * Treats slope as the sine of the angle and shows the tangent × 100; eps keeps the division
     * finite at ±1. For example, 0.6 gives 0.6 × 100 / 0.8 = 75.0%.
     */
    public final void appendGradePercent(StringBuffer sb, float slope) {
        final float eps = 0.000001f;
        final float ty = slope * 100.0f / ((float)Math.sqrt(1.0f-slope*slope) + eps);
        appendFixedDecimal(sb, ty, 1);
        sb.append('%');
    }

    public final Locale getLocale() {
        return locale;
    }

    /**
     * The SHORT style is shortened by replacing " PM" and " AM" with "p" and "a", so "3:05 PM"
     * becomes "3:05p"; this applies only where the locale produces exactly those strings.
     */
    public final String formatTime(long time, int offset) {
        return timeFormatAmPm.format(new java.util.Date(time - timeZoneOffset + offset)).replace(" PM", "p").replace(" AM", "a");
    }

    /**
     * Degrees and minutes are truncated, while seconds round to nearest because (int)(2 ×
     * fraction) adds 1 from .5 upward. A negative value selects S or W. For example, latitude 47.5
     * gives N47°30'00''.
     */
    public static void appendCoordinate(StringBuffer sb, double x, boolean isLatitude) {
        final boolean positive = x >= 0;
        char direction;
        if (!positive) x = -x;
        final int degrees = (int)(x);
        final double fracAfterDegrees = x - degrees;
        final double convMinutes = 60.0 * fracAfterDegrees;
        final int minutes = (int) convMinutes;
        final double fracAfterMinutes = convMinutes - minutes;
        final double convSeconds = 60.0 * fracAfterMinutes;
        final int seconds = (int) convSeconds;
        final int secDecimal = seconds + (int)(2.0 * (convSeconds - seconds));
        if (isLatitude)
            direction = positive ? 'N' : 'S';
        else
            direction = positive ? 'E' : 'W';
        sb.append(direction);
        sb.append(degrees);
        sb.append('\u00b0');
        if (minutes < 10) sb.append('0');
        sb.append(minutes);
        sb.append('\'');
        if (secDecimal < 10) sb.append('0');
        sb.append(secDecimal);
        sb.append("''");
    }
}
