package pellera.skiapp.segment;

import pellera.skiapp.TrackSegment;

/**
 * Supplies texts for single segments and for whole tracks.
 */
public interface LabelProvider {
  public String title(Segment segment);
  public String title(TrackSegment track);
  public String description(Segment segment);
  public String description(TrackSegment track);
}
