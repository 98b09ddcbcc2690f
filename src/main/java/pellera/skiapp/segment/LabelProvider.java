/*
 * Supplies title and description text for either a segment or a stage, through overloads.
 */
package pellera.skiapp.segment;

import pellera.skiapp.Stage;
import pellera.skiapp.track.segment.Segment;

public interface LabelProvider {
  public String title(Segment segment);
  public String title(Stage track);
  public String description(Segment segment);
  public String description(Stage track);
}
