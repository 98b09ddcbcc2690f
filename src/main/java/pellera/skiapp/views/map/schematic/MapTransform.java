/*
 * Maps world coordinates to screen pixels and back for the schematic map, with the axes swapped
 * and negated: world Y drives screen x and world X drives screen y. fitToBounds must be called
 * first, since it sets the origin, the screen half-sizes and the scale that every conversion
 * reads.
 */
package pellera.skiapp.views.map.schematic;

import pellera.skiapp.views.map.MapViewport;

public final class MapTransform implements pellera.skiapp.views.map.MapTransform {
    private float originX;
    private float originY;
    private float inverseScale;
    private int halfWidth;
    private int halfHeight;
    private float scale;

    /**
     * Returns world units per pixel, the reciprocal of the pixel scale.
     */
    @Override
    public final float getScale() {
        return inverseScale;
    }

    @Override
    public final float toScreenX(float wy) {
        // A world Y above the origin moves left of the screen centre.
        return this.halfWidth - (wy - this.originY) * this.scale;
    }

    public final void fitToBounds(MapViewport viewport, int width, int height, float zoom) {
        this.originX = viewport.getCenterX();
        this.originY = viewport.getCenterY();
        this.halfWidth = width / 2;
        this.halfHeight = height / 2;

        // Each span is matched to the opposite screen dimension because of the swapped axes. For
        // example, dx=200, dy=100 on a 1080x1920 view gives 10.8 and 9.6. The smaller value, 9.6,
        // is kept so both spans fit, and the 0.9 margin makes it 8.64. A zero span falls back to
        // 1.
        float dx = Math.abs(viewport.left - viewport.right);
        float dy = Math.abs(viewport.top - viewport.bottom);
        float sy;
        if (dy > 0) {
            sy = width / dy;
        } else {
            sy = 1;
        }
        float sx;
        if (dx > 0) {
            sx = height / dx;
        } else {
            sx = 1;
        }
        if (sy < sx) {
            sx = sy;
        }

        this.scale = sx * 0.9f;
        this.inverseScale = (float) (1 / scale);
    }

    @Override
    public final float toScreenY(float wx) {
        return this.halfHeight - (wx - this.originX) * this.scale;
    }

    public final int getHalfWidth() {
        return this.halfWidth;
    }

    /**
     * Inverse of toScreenY: solving sy = halfHeight - (wx - originX) * scale for wx.
     */
    public final float toWorldX(float sy) {
        return this.originX - (sy - this.halfHeight) * this.inverseScale;
    }

    public final int getHalfHeight() {
        return this.halfHeight;
    }

    public final float getOriginX() {
        return this.originX;
    }

    /**
     * Inverse of toScreenX.
     */
    public final float toWorldY(float sx) {
        return this.originY - (sx - this.halfWidth) * this.inverseScale;
    }

    public final float getOriginY() {
        return this.originY;
    }
}
