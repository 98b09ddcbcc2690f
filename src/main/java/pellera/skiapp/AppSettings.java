/*
 * Keeps the user's profile, unit choices, theme, tracking parameters and reminder timers in
 * memory, and hands part of them to the tracking code through TrackOptions. The constructor and
 * loadFromPreferences both begin with resetDefaults, so any key missing from storage keeps its
 * default. loadFromPreferences then reads each stored key over those defaults, and
 * saveToPreferences writes the same keys back. Timers are absolute wall-clock times compared with
 * System.currentTimeMillis(). The tip flags, alert time, talk slot times and altitude correction
 * flag are never written to preferences, so they last only as long as this instance.
 */
package pellera.skiapp;

import android.content.Context;
import android.content.SharedPreferences;

import pellera.skiapp.segment.TrackOptions;
import pellera.skiapp.storage.ContentStorage;

import java.util.Locale;

/**
 * User settings and preferences.
 */
public final class AppSettings implements TrackOptions {

    /**
     * Millisecond lengths of a minute and a day, used by every interval calculation below.
     */
    private final static long minute = 60000L;
    private final static long day = 86400000L;

    /**
     * Lookup tables indexed by trackQuality, so trackQuality must stay within 0..2 or the getters
     * throw ArrayIndexOutOfBoundsException; the default index 1 selects 30, 5 and 256.
     */
    private final static float[] distanceScales =
            new float[] { 10.0f, 30.0f, 100.0f };
    private final static float[] smoothingWindows =
            new float[] { 2.0f, 5.0f, 15.0f };
    private final static int[] sampleSizes =
            new int[] { 512, 256, 128 };

    /**
     * Asked on every call for recording readiness, active state, version code and resources; none
     * of these answers is cached here.
     */
    private final SkiApplication appContext;
    
    private boolean userIsFemale;
    private int userAge;
    private float userHeight, userWeight;
    private int formerVersionCode;
    /**
     * Milliseconds of silence after which VoiceAnnouncer.isIdle reports idle; default 7000.
     */
    private long voiceTalkInterval;
    private long historyFlushThreshold;
    private boolean dozeCheckDisabled;
    private boolean forceGoogleTts;
    private boolean immediateStart;
    private long gpsSignalTimeout;
    private float stopSpeed;
    private long lastAgreementTime;
    private long lastBuyPromptTime;
    /**
     * Index 0..2 that getDuration turns into 1000, 3000 or 6000 ms.
     */
    private int gpsAccuracySetting;
    /**
     * Absolute time before which shouldShowRate stays false.
     */
    private long earliestRateTime;
    private long nextAlertTime;
    /**
     * Next due times of the two talk slots; each advances by exactly one minute per granted slot.
     */
    private long nextTalkTimeA;
    private long nextTalkTimeB2;
    private int launchCounter;
    /**
     * Bit set of the UNITS_MASK flags below, tested by hasUnitFlag.
     */
    private int units;
    private int themeIndex;
    private int trackQuality;
    private int mapType;

    /**
     * Country presets as bit sets of the mask flags: 7 is 1|2|4, so each one selects miles, feet
     * and pounds together.
     */
    public final static int UNITS_NORTH_AMERICA = 7;
    public final static int UNITS_MYANMAR = 7;
    public final static int UNITS_LIBERIA = 7;

    /**
     * Single-bit flags. UnitFormatter also uses the miles bit to choose inches for height.
     */
    final static int UNITS_MASK_MILES = 1;
    final static int UNITS_MASK_FEET = 2;
    final static int UNITS_MASK_POUNDS = 4;

    /**
     * Initialised here only; resetDefaults and loadFromPreferences leave it untouched.
     */
    private boolean altitudeCorrectionEnabled = true;

    /**
     * Returns whether tip one had already been shown and marks it shown, so only the first call on
     * this instance returns false.
     */
    public final boolean testAndSetTipOne() {
        final boolean shown = tipOneShown;
        tipOneShown = true;
        return shown;
    }

    /**
     * Same one-shot test-and-set for tip two.
     */
    public final boolean testAndSetTipTwo() {
        final boolean shown = tipTwoShown;
        tipTwoShown = true;
        return shown;
    }

    /**
     * Same one-shot test-and-set for tip three.
     */
    public final boolean testAndSetTipThree() {
        final boolean shown = tipThreeShown;
        tipThreeShown = true;
        return shown;
    }

    /**
     * Recent means confirmed between now and 42 days ago. A confirmation time in the future gives
     * a negative elapsed value and counts as not recent. The initial value 0 gives a huge elapsed
     * value and also counts as not recent.
     */
    public final boolean isAgreementRecent() {
        final long elapsed = System.currentTimeMillis() - lastAgreementTime;
        if (elapsed > 42 * day)
            return false;
        return elapsed >= 0;
    }

    public final void markAgreementConfirmed() {
        lastAgreementTime = System.currentTimeMillis();
    }

    /**
     * Due after more than seven days, or when the stored time lies in the future; with the initial
     * value 0 it is due at once.
     */
    public final boolean isBuyPromptDue() {
        final long elapsed = System.currentTimeMillis() - lastBuyPromptTime;
        if (elapsed > 7 * day)
            return true;
        return elapsed < 0;
    }

    public final void markBuyPromptShown() {
        lastBuyPromptTime = System.currentTimeMillis();
    }

    /**
     * Persisted as appLaunchCounter; shouldShowRate needs it to reach at least 10.
     */
    public final void incrementLaunchCounter() {
        ++launchCounter;
    }

    public final void postponeRate() {
        earliestRateTime = System.currentTimeMillis() + 4 * day;
    }

    /**
     * Puts the time so far ahead that earliestRateTime - now stays positive and shouldShowRate
     * stays false; it is saved like any other value, so it survives restarts.
     */
    public final void disableRate() {
        earliestRateTime = Long.MAX_VALUE / 2;
    }

    /**
     * Both conditions must hold. After resetDefaults the time is four days ahead, so ten launches
     * on the first day still show nothing until day four.
     */
    public final boolean shouldShowRate() {
        final long now = System.currentTimeMillis();
        final long elapsed = earliestRateTime - now;
        return (elapsed <= 0 && launchCounter >= 10);
    }

    /**
     * resetDefaults sets nextAlertTime to now, so an alert is due immediately until snoozeAlert
     * pushes it five minutes ahead.
     */
    public final boolean isAlertDue() {
        final long now = System.currentTimeMillis();
        return nextAlertTime - now <= 0;
    }

    /**
     * Stored inverted as dozeCheckDisabled, so the default false means the check is enabled.
     */
    public final boolean isDozeCheckEnabled() {
        return !dozeCheckDisabled;
    }

    public final void disableDozeCheck() {
        dozeCheckDisabled = true;
    }

    public final void snoozeAlert() {
        nextAlertTime = System.currentTimeMillis() + 5 * minute;
    }

    /**
     * No dismissal of the buy hint is offered, so it is never dismissed.
     */
    public final boolean isBuyHintDismissed() {
        return false;
    }

    /**
     * The location and storage permission checks on resume are always on.
     */
    public final boolean isLocationCheckEnabled() {
        return true;
    }

    public final boolean isStorageCheckEnabled() {
        return true;
    }

    /**
     * When due, advances nextTalkTimeA by one minute from its previous value, not from now, so
     * after a gap the slot is granted repeatedly until it catches up. For example, three minutes
     * behind gives four true results (elapsed -3, -2, -1, 0 minutes) before the first false.
     */
    public final boolean tryConsumeTalkSlotA() {
        final long now = System.currentTimeMillis();
        final long elapsed = nextTalkTimeA - now;
        if (elapsed <= 0) {
            nextTalkTimeA += minute;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Independent second schedule following the same catch-up rule as slot A.
     */
    public final boolean tryConsumeTalkSlotB() {
        final long now = System.currentTimeMillis();
        final long elapsed = nextTalkTimeB2 - now;
        if (elapsed <= 0) {
            nextTalkTimeB2 += minute;
            return true;
        } else {
            return false;
        }
    }
    
    private boolean tipOneShown = false;
    private boolean tipTwoShown = false;
    private boolean tipThreeShown = false;
    
    public final boolean isUserFemale() {
        return userIsFemale;
    }
    
    public final int getUserAge() {
        return userAge;
    }
    
    public final float getUserWeight() {
        return userWeight;
    }
    
    public final float getUserHeight() {
        return userHeight;
    }
    
    /**
     * Uses weight raised to two exponents, sex-specific coefficients, age and height, with units
     * as stored (kg and metres) because the setters do no conversion; 0.5 is added before
     * doubling. The defaults (male, 30, 1.8, 80) give 27.28 × 9.86 + 6.12 × 1.8 × 17.96 ≈ 466.9,
     * and (466.9 + 0.5) × 2 ≈ 935.
     */
    public final float estimateCaloriesPerHour() {
        float coeff1 = userIsFemale ?  5.8221f : 11.9666f;
        float coeff2 = userIsFemale ? 0.06444f :  0.07023f;
        float coeff3 = userIsFemale ?   29.91f :    17.96f;
        float w, w2;
        w2 = (float) Math.pow(userWeight, 0.7545d);
        w = (float) Math.pow(userWeight, 0.4135d);
        return (w2 * (coeff1 - userAge * coeff2) + w * userHeight * coeff3 + 0.5f) * 2.0f;
    }

    public final int getTrackQuality() {
        return trackQuality;
    }

    public final float getDistanceScale() {
        return distanceScales[trackQuality];
    }

    public final float getSmoothingWindow() {
        return smoothingWindows[trackQuality];
    }

    public final int getSampleSize() {
        return sampleSizes[trackQuality];
    }

    public final int getMapType() {
        return mapType;
    }

    /**
     * Defaults are applied at once, so the object is usable before any load.
     */
    public AppSettings(SkiApplication appContext) {
        this.appContext = appContext;
        resetDefaults();
    }

    /**
     * Reads the country of the default locale. US, LR and MM each add all three imperial flags
     * (7); every other country gets 0, which means metric throughout.
     */
    private static int defaultUnits() {
        int units = 0;
        final String countryCode = Locale.getDefault().getCountry();
        if ("US".equals(countryCode))
            units |= UNITS_NORTH_AMERICA;
        if ("LR".equals(countryCode))
            units |= UNITS_LIBERIA;
        if ("MM".equals(countryCode))
            units |= UNITS_MYANMAR;
        return units;
    }

    /**
     * Only the fields listed here are reset. lastAgreementTime, lastBuyPromptTime, forceGoogleTts,
     * dozeCheckDisabled and the tip flags keep their current values, and those values become the
     * fallback when loadFromPreferences finds no key.
     */
    private void resetDefaults() {
        final int units = defaultUnits();

        formerVersionCode = 0;
        voiceTalkInterval = 7000;
        historyFlushThreshold = 5 * minute;
        immediateStart = false;
        gpsSignalTimeout = minute;
        stopSpeed = 200f;
        this.units = units;
        themeIndex = 1;
        userIsFemale = false;
        userAge = 30;
        userHeight = 1.8f;
        userWeight = 80.0f; // metric!
        gpsAccuracySetting = 0;
        trackQuality = 1;
        mapType = 1;

        // The rate prompt is held back four days from the moment of the reset.
        earliestRateTime = System.currentTimeMillis() + 4 * day;
        nextAlertTime = System.currentTimeMillis();
        nextTalkTimeA = System.currentTimeMillis();
        nextTalkTimeB2 = System.currentTimeMillis();

        launchCounter = 0;
    }

    /**
     * TrackOptions getters map onto differently named settings: getSpeed returns stopSpeed,
     * getStartTime returns historyFlushThreshold and getEndTime returns gpsSignalTimeout.
     */
    @Override
    public final float getSpeed() {
        return stopSpeed;
    }

    @Override
    public final long getStartTime() {
        return historyFlushThreshold;
    }

    @Override
    public final long getEndTime() {
        return gpsSignalTimeout;
    }

    /**
     * Any value outside 0..2 falls back to 3000, the same as setting 1.
     */
    @Override
    public final long getDuration() {
        switch (gpsAccuracySetting) {
            case 0: return 1000;
            case 1: return 3000;
            case 2: return 6000;
        }
        return 3000;
    }

    @Override
    public final boolean isRecording() {
        return appContext.isRecordingReady();
    }

    @Override
    public final boolean isAltitudeCorrectionEnabled() {
        return altitudeCorrectionEnabled;
    }

    /**
     * Copies the running app's version code so the next saveToPreferences stores it.
     */
    public final void refreshFormerVersion() {
        formerVersionCode = appContext.getVersionCode();
    }

    public final void setThemeIndex(int index) {
        themeIndex = index;
    }

    public final void setImmediateStart(boolean enabled) {
        immediateStart = enabled;
    }

    public final boolean isImmediateStart() {
        return immediateStart;
    }

    public final void setForceGoogleTts(boolean enabled) {
        forceGoogleTts = enabled;
    }

    /**
     * Changes only the given bits; for example, units 7 with the miles flag cleared becomes 6.
     */
    public final void setUnitFlag(int flag, boolean enabled) {
        this.units = enabled ? (units|flag) : (units & ~flag);
    }

    public final boolean hasUnitFlag(int flag) {
        return (units & flag) != 0;
    }

    public final boolean isForceGoogleTts() {
        return forceGoogleTts;
    }

    public final void setUserWeight(float weight) {
        userWeight = weight;
    }

    public final void setUserHeight(float height) {
        userHeight = height;
    }

    public final void setUserIsFemale(boolean female) {
        userIsFemale = female;
    }

    public final void setUserAge(int age) {
        userAge = age;
    }

    public final long getVoiceTalkInterval() {
        return voiceTalkInterval;
    }

    public final boolean isAppActive() {
        return appContext.isActive();
    }

    public final boolean isAnnounceEnabled() {
        return getAnnounceInterval() > 0;
    }

    /**
     * Returns 120000 ms while the app is active and 0 otherwise; VoiceAnnouncer treats 0 as "no
     * automatic switch-off" and isAnnounceEnabled as false.
     */
    public final long getAnnounceInterval() {
        return appContext.isActive() ? 120000 : 0;
    }

    /**
     * Returns 15 while the app is active and 0 otherwise, so hasEnabledFlags mirrors isAppActive.
     */
    public final int getEnabledFlags() {
        return appContext.isActive() ? 15 : 0;
    }

    public final boolean hasEnabledFlags() {
        return getEnabledFlags() > 0;
    }

    public final void setTrackQuality(int qualityIndex) {
        trackQuality = qualityIndex;
    }

    /**
     * Integer arithmetic computed as (offset*2)/(sampleSize*3). With the default sample size 256
     * the divisor is 768: offsets 0..383 give 1, 384..767 give 2, and 768 gives 3.
     */
    public final int getRateIndex(int offset) {
        return 1 + offset * 2 / (getSampleSize() * 3);
    }

    public final void setMapType(int mapType) {
        this.mapType = mapType;
    }

    /**
     * Picks the entry at themeIndex and falls back to the last entry when the array is shorter.
     * The TypedArray is recycled before returning and must not be touched afterwards.
     */
    public final int getThemeColor(int index) {
        final android.content.res.TypedArray array =
            appContext.getResources().obtainTypedArray(index);
        int color = array.getColor(themeIndex < array.length() ? themeIndex : (array.length() - 1), 0);
        array.recycle();
        return color;
    }

    /**
     * Always reads entry 1, whatever the current theme index is.
     */
    public final int getColorFromArray(int resId) {
        final android.content.res.TypedArray array =
            appContext.getResources().obtainTypedArray(resId);
        final int color = array.getColor(1, 0);
        array.recycle();
        return color;
    }

    public final int getThemeIndex() {
        return themeIndex;
    }

    /**
     * Reads through storage's active context and preferences name, whereas saveToPreferences
     * writes through getTargetContext and getPrefsName. Key strings must match those in
     * saveToPreferences exactly, including the spelling "simlifiedTrackQuality".
     */
    public final void loadFromPreferences(ContentStorage storage) {
        resetDefaults();
        SharedPreferences preferences = storage.getActiveContext().
            getSharedPreferences(storage.getActivePrefsName(), Context.MODE_MULTI_PROCESS);

        // A non-empty preferences file yields 1 and an empty one yields 0. The stored
        // formerVersionCode below overrides this only when that key exists.
        formerVersionCode = preferences.getAll().keySet().size() > 0 ? 1 : 0;

        voiceTalkInterval = preferences.getLong("voiceOutputTalkInterval", voiceTalkInterval);
        forceGoogleTts = preferences.getBoolean(  "forceGoogleTtsEngine", forceGoogleTts);
        historyFlushThreshold = preferences.getLong("historyFlushDurationTreshold", historyFlushThreshold);
        immediateStart = preferences.getBoolean("immediateStart", immediateStart);
        gpsSignalTimeout = preferences.getLong("gpsSignalTimeout", gpsSignalTimeout);
        lastAgreementTime = preferences.getLong("lastAgreementMessageConfirmation", lastAgreementTime);
        lastBuyPromptTime = preferences.getLong("lastBuyProVersionMessage", lastBuyPromptTime);
        gpsAccuracySetting = preferences.getInt("gpsAccuracySetting", gpsAccuracySetting);
        units              = preferences.getInt("units", units);
        formerVersionCode = preferences.getInt("formerVersionCode", formerVersionCode);

        userIsFemale = preferences.getBoolean("userIsFemale", userIsFemale);
        userAge              = preferences.getInt("userAge", userAge);
        userHeight     = preferences.getFloat("userHeight", userHeight);
        userWeight     = preferences.getFloat("userWeight", userWeight);
        themeIndex    = preferences.getInt("themeIndex", themeIndex);
        trackQuality = preferences.getInt("simlifiedTrackQuality", trackQuality);
        mapType = preferences.getInt("mapType", mapType);
        earliestRateTime = preferences.getLong("earliestRateTime", earliestRateTime);
        launchCounter    = preferences.getInt("appLaunchCounter", launchCounter);
        dozeCheckDisabled   = preferences.getBoolean("dozeCheckDisabled", dozeCheckDisabled);
    }
    
    /**
     * Writes every persisted key; commit finishes synchronously before the method returns.
     */
    public final void saveToPreferences(ContentStorage storage) {
        final SharedPreferences preferences = storage.getTargetContext().
            getSharedPreferences(storage.getPrefsName(), Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor edit = preferences.edit();

        edit.putLong("voiceOutputTalkInterval", voiceTalkInterval);
        edit.putBoolean("forceGoogleTtsEngine", forceGoogleTts);
        edit.putLong("historyFlushDurationTreshold", historyFlushThreshold);
        edit.putBoolean("immediateStart", immediateStart);
        edit.putLong("gpsSignalTimeout", gpsSignalTimeout);
        edit.putLong("lastAgreementMessageConfirmation", lastAgreementTime);
        edit.putLong("lastBuyProVersionMessage", lastBuyPromptTime);
        edit.putInt("gpsAccuracySetting", gpsAccuracySetting);
        edit.putInt("units", units);
        edit.putInt("formerVersionCode", formerVersionCode);

        edit.putBoolean("userIsFemale", userIsFemale);
        edit.putInt("userAge", userAge);
        edit.putFloat("userHeight", userHeight);
        edit.putFloat("userWeight", userWeight);
        edit.putInt("themeIndex", themeIndex);
        edit.putInt("simlifiedTrackQuality", trackQuality);
        edit.putInt("mapType", mapType);
        edit.putLong("earliestRateTime", earliestRateTime);
        edit.putInt("appLaunchCounter", launchCounter);
        edit.putBoolean("dozeCheckDisabled", dozeCheckDisabled);

        edit.commit();
    }
}
