/*
 * Exposes recording state, duration, start and end times, speed and altitude correction.
 */
package pellera.skiapp.segment;

public interface TrackOptions {
  long getDuration();

  boolean isAltitudeCorrectionEnabled();
  
  boolean isRecording();

  long getStartTime();

  long getEndTime();

  float getSpeed();
}
