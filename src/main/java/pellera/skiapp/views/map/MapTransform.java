package pellera.skiapp.views.map;

/**
 * Converts local map coordinates to screen pixels. Implementations may scale each side of the
 * center differently.
 */
public interface MapTransform {

    /**
     * Map coordinates to screen coordinates.
     */
    float toScreenX(float worldX);
    float toScreenY(float worldY);

    /**
     * @return map units per screen pixel at the current zoom level
     */
    float getScale();
}
