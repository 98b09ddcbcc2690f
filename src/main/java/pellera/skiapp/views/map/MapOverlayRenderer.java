/*
 * Draws a map overlay onto an Android Canvas: the other routes, the selected route with distance
 * ticks, progress and end arrows, a scale bar, the current position marker, a north arrow and a
 * frame. setSources stores the data sources and precomputes evenly spaced tick distances and their
 * labels; setMapData stores the viewport and projection and derives the scale bar length and step.
 * draw only reads what those setters left behind, and it skips the route and position parts until
 * a viewport is set. Each vertex passes through a marker frame and then the projection, where the
 * point's x gives the screen y and its y gives the screen x. With erase set, every element is
 * drawn black with wider strokes, and text gets a half-transparent box instead of glyphs.
 */
package pellera.skiapp.views.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import pellera.skiapp.CombinedFrame;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.AppSettings;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.views.GraphBackgrounds;
import pellera.skiapp.views.GraphOverlay;
import pellera.skiapp.track.segment.Segment;
import pellera.skiapp.segment.Vec3d;
import pellera.skiapp.segment.Vec3f;
import pellera.skiapp.segment3.SlotCursor;
import pellera.skiapp.segment3.TrackSegment;

public final class MapOverlayRenderer implements GraphBackgrounds
{
    // Draws routes, distance ticks, scale bar, position marker and north arrow on top of the map
    private final Context context;
    // Current map data, projection and view size
    private MapViewport mapData;
    private MapTransform projection;
    // Temporary point for projection
    private final Vec3f tmpPoint = new Vec3f();
    private int viewWidth, viewHeight;
    // Sources
    private SlotCursor routes;
    private TrackSegment selectedRoute;
    private AppSettings clock;
    private TrackBuffer locationSource;
    private GraphOverlay overlayHost;
    private UnitFormatter distanceFormatter;
    // Control flags
    private boolean visible = true;
    private boolean tracksEnabled = true;
    private boolean interactive;
    private final boolean showNorth;
    // Drawing state
    private final Rect textBounds = new Rect();
    private final Paint paint = new Paint();
    /**
     * Five slots hold the tickCount + 1 evenly spaced distances from setSources; draw only uses
     * the interior entries 1 to tickCount - 1.
     */
    private final float [] tickPositions = new float[5];
    private final String [] tickLabels = new String[5];
    private int tickCount;
    /**
     * Set by setMapData: the ground length covered by half the view width, and the spacing of the
     * scale bar's intermediate ticks in that same unit.
     */
    private float scaleLength, scaleStep;
    private String scaleLabel;
    // Sizes derived from the screen density:
    private final float pixelsPerCm;
    private final float textSize;

    /**
     * Upper limit on how far before or after a point the route is sampled to estimate its local
     * direction for ticks and arrows.
     */
    static private final float topMargin = 10;

    public MapOverlayRenderer (Context context, boolean drawNorth)
    {
        this.context = context;
        // Example: at 320 dpi this gives about 12.6 pixels.
        pixelsPerCm = context.getResources().getDisplayMetrics().densityDpi * 0.03937008f;
        // The 14 pixel floor applies on low density screens; at 320 dpi the text size is about
        // 25.2.
        textSize = Math.max (2 * pixelsPerCm, 14);
        showNorth = drawNorth;
    }

    public void setSources (SlotCursor routes,
                            TrackSegment selectedRoute,
                            GraphOverlay overlayHost,
                            TrackBuffer locationSource,
                            UnitFormatter distanceFormatter,
                            AppSettings clock)
    {
        this.routes = routes;
        this.selectedRoute = selectedRoute;
        this.overlayHost  = overlayHost;
        this.distanceFormatter = distanceFormatter;
        this.clock = clock;
        this.locationSource = locationSource;
        // Compute tick values
        float d0 = 0;
        // Four intervals, so five tick distances including both ends.
        tickCount = 4;
        float d1 = selectedRoute != null ? selectedRoute.getTotalDistance() : 0;
        // Routes shorter than 400, or no selected route, still get ticks at 0, 100, 200, 300 and
        // 400.
        d1 = Math.max (d1, 400);
        // Example: a 1000 long route gives delta 250 and ticks at 0, 250, 500, 750 and 1000.
        float delta = (d1 - d0)/tickCount;
        for (int i = 0; i <= tickCount; i++) {
            tickPositions[i] = d0;
            StringBuffer sb = new StringBuffer();
            // Without a formatter, labels are whole numbers followed by "m".
            if (distanceFormatter != null) {
                distanceFormatter.appendDistance(sb, d0);
            }
            else {
                sb.append ((int)d0);
                sb.append ("m");
            }
            tickLabels[i] = sb.toString();
            d0 += delta;
        }
    }

    public void setMapData (MapViewport data, MapTransform projection,
                            int viewWidth, int viewHeight)
    {
        this.mapData = data;
        this.projection = projection;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        if (mapData != null && this.projection != null) {
            // The ground length that half the view width covers, given the projection scale; draw
            // converts it back to pixels.
            scaleLength = this.viewWidth*0.5f*this.projection.getScale();
            // Label of the scale bar
            StringBuffer sb = new StringBuffer();
            if (distanceFormatter != null) {
                distanceFormatter.appendDistance(sb, scaleLength);
            }
            else {
                sb.append((int)scaleLength);
                sb.append('m');
            }
            scaleLabel = sb.toString();
            // Tick spacing is a power of ten in the display unit
            float factor = distanceFormatter != null ? distanceFormatter.getDistanceFactor() : 1;
            // Compute the delta in this unit:
            float delta = scaleLength*factor*0.1f;
            // Rounds a tenth of the bar length to a power of ten, going up once the fractional
            // part of the log reaches 0.1; the +5 offset keeps the int cast truncating a positive
            // value. Example: bar 500, factor 1, delta 50, log10 1.699, plus 5.90 is 7.599,
            // truncated to 7.
            int deltaPow = (int)(5.90f + Math.log10 (delta));
            delta = (float)Math.pow(10, deltaPow);
            // Convert back from the display unit
            scaleStep = (1e-5f * delta)/factor;
        }
    }

    public final void setVisible (boolean visible)
    {
        this.visible = visible;
    }

    public final void setInteractive (boolean interactive)
    {
        this.interactive = interactive;
    }

    public final void disableTracks (boolean b)
    {
        // The flag is stored inverted, so passing true hides the other routes.
        this.tracksEnabled = !b;
    }

    public final void draw (Canvas c, boolean compact, boolean erase)
    {
        // When hidden nothing is drawn, including the frame and north arrow.
        if (!visible)
            return;

        // The Paint is shared by every element, and alpha and anti-aliasing are toggled during
        // drawing, so its base state is reset at the start of each call.
        paint.setTextSize(textSize);
        paint.setStrokeCap (Paint.Cap.ROUND);
        paint.setAntiAlias (true);
        paint.setAlpha (255);

        /*
         * Draw tracks
         */
        if (mapData != null && routes != null && mapData.markers != null) {
            // Points threshold used to decide whether routes touching the selected route use
            // simplified vertices.
            final int simplifyFactor = clock.getSampleSize();
            // Only slots that have both a route and a marker frame are drawn.
            int nb = Math.min (routes.size(), mapData.markers.length);
            for (int i = 0; i < nb && tracksEnabled; ++i) {
                TrackSegment s = routes.slotAt(i);
                // The selected route is left out here because it is drawn later with ticks and
                // progress.
                boolean draw = s != selectedRoute;
                boolean drawVert = true;
                if (draw && selectedRoute != null) {
                    // If this route connects to the selected one, only use the simplified
                    // vertices when it has more points than the sample size.
                    drawVert = true;
                    // A route containing the selected route's previous or next index keeps
                    // simplified vertices only when it has more points than the sample size;
                    // otherwise every raw point is drawn.
                    if (selectedRoute.hasPreviousSegment() && s.containsIndex(selectedRoute.getPreviousIndex())) {
                        drawVert &= s.getPointCount() > simplifyFactor;
                    }
                    if (selectedRoute.hasNextSegment() && s.containsIndex(selectedRoute.getNextIndex())) {
                        drawVert &= s.getPointCount() > simplifyFactor;
                    }
                }
                int indexCount = s.getIndexCount();
                // Simplified drawing also needs at least one index, and a route with no points is
                // not drawn at all.
                drawVert &= indexCount > 0;
                draw &= s.getPointCount() > 0;
                if (draw) {
                    // Erase mode uses black strokes about 1.7 times as wide as the normal pass.
                    if (erase) {
                        paint.setColor(Color.BLACK);
                        paint.setStrokeWidth(pixelsPerCm * 0.6f);
                    }
                    else {
                        paint.setColor (context.getResources().getColor (Segment.typeColorRes (s.getTypeCode())));
                        paint.setStrokeWidth(pixelsPerCm * 0.35f);
                    }

                    float rx0, ry0;
                    // Each slot's vertices are placed with that slot's own marker frame.
                    CombinedFrame m = mapData.markers[i];
                    float []coords = s.getVertices();
                    if (drawVert) {
                        float xres = 1.25f;
                        // Entries are used directly as offsets into the flat x, y, z vertex array,
                        // not as point numbers.
                        int []verts = s.getSimplifiedIndices();
                        tmpPoint.set(coords [verts[0]+0], coords [verts[0]+1], coords[verts[0]+2]);
                        m.apply(tmpPoint);
                        // The projection maps the point's x to the screen y and its y to the
                        // screen x.
                        ry0 = projection.toScreenY(tmpPoint.x);
                        rx0 = projection.toScreenX(tmpPoint.y);
                        for (int j = 1; j < indexCount; ++j) {
                            tmpPoint.set(coords [verts[j]+0], coords [verts[j]+1], coords [verts[j]+2]);
                            m.apply(tmpPoint);
                            float ry1 = projection.toScreenY(tmpPoint.x);
                            float rx1 = projection.toScreenX(tmpPoint.y);
                            float dx = rx0 - rx1;
                            float dy = ry0 - ry1;
                            // A line is drawn only once the end is at least 1.25 pixels from the
                            // last drawn point, so tiny steps are merged; the last index is always
                            // drawn so the route reaches its end.
                            if (dx*dx+dy*dy >= xres*xres || j == indexCount-1) {
                                c.drawLine (rx0, ry0, rx1, ry1, paint);
                                rx0 = rx1;
                                ry0 = ry1;
                            }
                        }
                    }
                    else {
                        // Without simplified indices every raw point is walked instead.
                        tmpPoint.set(coords[0], coords[1], coords[2]);
                        m.apply(tmpPoint);
                        ry0 = projection.toScreenY(tmpPoint.x);
                        rx0 = projection.toScreenX(tmpPoint.y);
                        float xres = 1.25f;
                        // The array holds three floats per point, so j steps by 3 and stops at
                        // pointCount times 3.
                        for (int j = 3, st = s.getPointCount()*3; j < st; j += 3) {
                            tmpPoint.set (coords[j+0], coords[j+1], coords[j+2]);
                            m.apply(tmpPoint);
                            float ry1 = projection.toScreenY(tmpPoint.x);
                            float rx1 = projection.toScreenX(tmpPoint.y);
                            float dx = rx0 - rx1;
                            float dy = ry0 - ry1;
                            if (dx * dx + dy * dy >= xres * xres || j+3 >= st) {
                                c.drawLine(rx0, ry0, rx1, ry1, paint);
                                rx0 = rx1;
                                ry0 = ry1;
                            }
                        }
                    }
                }
            }
        }

        // Draw selected route, passed route and not done route
        if (mapData != null && selectedRoute != null &&
            mapData.marker != null && selectedRoute.getPointCount() > 0) {
            float rx0, ry0;
            // Offset inside each nine-float kinematics record of the value handed to decorate; 0
            // without an overlay host.
            int value = overlayHost != null ? overlayHost.getValueIndex() : 0;
            float [] cd = selectedRoute.getKinematics();
            float [] coords = selectedRoute.getVertices();
            int pe = selectedRoute.getPointCount();
            // End of the passed part of the route; without an overlay host the whole route counts
            // as passed.
            int po = overlayHost != null ? overlayHost.getEndIndex() : pe;
            boolean drawAreaOnly, drawArrow;
            // Computed before clamping: an end index of zero or more means draw a circle at the
            // end of the passed part, a negative one means draw start and end arrows for routes
            // whose type code is not 0.
            drawAreaOnly = po >= 0;
            drawArrow = !drawAreaOnly && selectedRoute.getTypeCode() != 0;
            // Clamped to 1 up to the point count, so the passed loop never reads past the last
            // point.
            if (po < 0 || po >  pe) {
                po = pe;
            }
            if (po <= 0) {
                po = 1;
            }
            // p1, v1 and c1 advance together as point number, vertex offset (3 floats each) and
            // kinematics offset (9 floats each). Example: a rate of 2 starts them at 2, 6 and 18.
            int fastRate = clock.getRateIndex(pe) ;
            int cdRate = fastRate*9, vRate = fastRate*3;
            int p1 = fastRate, c1 = cdRate, v1 = vRate;
            tmpPoint.set(coords[0], coords [1], coords[2]);
            mapData.marker.apply (tmpPoint);
            ry0 = projection.toScreenY(tmpPoint.x);
            rx0 = projection.toScreenX(tmpPoint.y);
            // Value at point 0; each drawn line gets the mean of its two end values.
            float dist0 = cd[value];
            if (selectedRoute != null) {
                if (erase) {
                    paint.setColor(Color.BLACK);
                    paint.setStrokeWidth(pixelsPerCm * 0.6f);
                }
                else {
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(pixelsPerCm * 0.35f);
                }
                // Only interior ticks are drawn, three with tickCount 4; the start and end ticks
                // are skipped.
                for (int j = 1, st = tickCount; j < st; ++j) {
                    float td = tickPositions[j];
                    float ty0, tx0;
                    int kt = selectedRoute.indexAtDistance (td, false);
                    // A tick needs a following point to interpolate towards; otherwise it is
                    // skipped.
                    if (selectedRoute.getPointCount() > kt+1) {
                        // The float at offset 2 of each record is compared with the tick distance,
                        // as a distance along the route.
                        float cd0 = cd[kt*9+2];
                        float cd1 = cd[kt*9+2+9];
                        float dk = cd1 - cd0;
                        // Example: cd0 240, cd1 260, td 250 gives k 0.5, the midpoint; a zero or
                        // negative gap gives k 1, the next point.
                        float k = dk > 0 ? (td - cd0)/dk : 1.0f;
                        k = Math.max(k, 0);
                        k = Math.min(k, 1);
                        int vk = kt*3;
                        tmpPoint.set(coords[vk+0], coords[vk+1], coords[vk+2]);
                        mapData.marker.apply(tmpPoint);
                        ty0 = projection.toScreenY(tmpPoint.x)*(1-k);
                        tx0 = projection.toScreenX(tmpPoint.y)*(1-k);
                        tmpPoint.set(coords[vk+3], coords[vk + 3 + 1], coords[vk+3+2]);
                        mapData.marker.apply(tmpPoint);
                        ty0 += projection.toScreenY(tmpPoint.x)*k;
                        tx0 += projection.toScreenX(tmpPoint.y)*k;
                        // Project a point before and after the tick to get the local direction of the route:
                        float tr = Math.min(topMargin, selectedRoute.getTotalDistance()*0.1f);
                        int kp = selectedRoute.indexAtDistance(td+tr, true)*3;
                        tmpPoint.set(coords[kp], coords[kp + 1], coords[kp + 2]);
                        mapData.marker.apply(tmpPoint);
                        float typ = projection.toScreenY(tmpPoint.x);
                        float txp = projection.toScreenX(tmpPoint.y);

                        int kf = selectedRoute.indexAtDistance(td-tr, false)*3;
                        tmpPoint.set(coords[kf], coords[kf + 1], coords[kf+2]);
                        mapData.marker.apply(tmpPoint);
                        float tyf = projection.toScreenY(tmpPoint.x);
                        float txf = projection.toScreenX(tmpPoint.y);

                        float ddy = typ - tyf;
                        float ddx = txp - txf;
                        float ddd = ddx*ddx + ddy*ddy;
                        // Scales the direction to one pixelsPerCm long; a zero length is left as
                        // is.
                        if (ddd > 0) {
                            float s = (float) (pixelsPerCm/Math.sqrt(ddd));
                            ddx *= s;
                            ddy *= s;
                        }
                        // Flips the direction so ddy is never positive, which keeps every tick
                        // label on the same side of the route.
                        if (ddy > 0) {
                            ddx = -ddx;
                            ddy = -ddy;
                        }
                        ddy *= 0.6f;
                        ddx *= 0.6f;
                        // Draw a line normal to the local direction of the route
                        c.drawLine(tx0-ddy, ty0+ddx, tx0+ddy, ty0-ddx, paint);
                        float chw = 1.25f;
                        String tickLabel = tickLabels[j];
                        paint.getTextBounds(tickLabel, 0, tickLabel.length(), textBounds);
                        tx0 -= ddy*chw;
                        // The label sits 1.25 times the half tick beyond the tick end; when it
                        // lies below, the text height is added because drawText places the
                        // baseline.
                        ty0 = ty0 + ddx*chw + (ddx > 0 ? textBounds.bottom - textBounds.top : 0.0f);
                        // Text bounds are relative to the baseline origin, so shifting them by the
                        // label position and a margin gives a half-transparent box behind the
                        // label.
                        if (erase) {
                            final float margin = pixelsPerCm * 0.25f;
                            textBounds.left += tx0-1-margin;
                            textBounds.right += tx0-1+margin;
                            textBounds.top += ty0-margin;
                            textBounds.bottom += ty0+margin;
                            paint.setAlpha (128);
                            c.drawRect(textBounds, paint);
                            paint.setAlpha (255);
                        }
                        else {
                            // Label text is drawn without anti-aliasing, which is turned back on
                            // straight after.
                            paint.setAntiAlias (false);
                            c.drawText (tickLabel, tx0, ty0, paint);
                            paint.setAntiAlias (true);
                        }
                    }
                }
            }

            // Draw an arrow at the start of the route
            if (drawArrow) {
                if (erase) {
                    paint.setColor(Color.BLACK);
                    paint.setStrokeWidth(pixelsPerCm * 0.85f);
                }
                else {
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(pixelsPerCm * 0.6f);
                }
                // Direction towards a point a short distance after the start
                float topDist = Math.min(topMargin, selectedRoute.getTotalDistance()*0.1f);
                // Point about topDist along the route, used to orient the start arrow.
                int ti = selectedRoute.indexAtDistance(topDist, true)*3;
                tmpPoint.set(coords[ti], coords[ti + 1], coords[ti + 2]);
                mapData.marker.apply(tmpPoint);
                float tfx = projection.toScreenY(tmpPoint.x);
                float tfy = projection.toScreenX(tmpPoint.y);

                // Despite the names, dx holds a screen-y difference and dy a screen-x difference,
                // matching how tfx and tfy were filled.
                float dx = tfx-ry0;
                float dy = tfy-rx0;
                float d = dx*dx+dy*dy;
                if (d > 0) {
                    float sf = (float) (1.0/Math.sqrt(d)) * pixelsPerCm;
                    dx *= sf;
                    dy *= sf;
                    // The two lines from the start point form a chevron whose arms are set back
                    // along the route and spread sideways.
                    float sx = rx0 - dy*0.25f*1.5f;
                    float sy = ry0 - dx*0.25f*1.5f;
                    c.drawLine(rx0, ry0, sx-dx*0.6f, sy+dy*0.6f, paint);
                    c.drawLine(rx0, ry0, sx+dx*0.6f, sy-dy*0.6f, paint);
                }
            }

            // Part of the route up to the current end index
            if (erase) {
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth(pixelsPerCm*0.85f);
            }
            else {
                // In normal mode no color is set here, so the passed part keeps the earlier color
                // unless decorate changes it.
                paint.setStrokeWidth(pixelsPerCm*0.6f);
            }

            for (; p1 < po; p1 += fastRate, v1 += vRate, c1 += cdRate) {
                tmpPoint.set(coords [v1+0], coords [v1+1], coords [v1+2]);
                mapData.marker.apply(tmpPoint);
                float ry1 = projection.toScreenY(tmpPoint.x);
                float rx1 = projection.toScreenX(tmpPoint.y);
                float dist1 = cd[c1+value];
                float dx = rx0-rx1;
                float dy = ry0-ry1;
                // Draw once the segment is longer than 1.25 pixels, or at the final point
                if (dx*dx+dy*dy >= 1.25f*1.25f || p1 + fastRate >= po) {
                    if (overlayHost != null && !erase) {
                        // Decorate gets the mean value of the two drawn end points, so it can
                        // style each line; passed lines get alpha 255.
                        overlayHost.decorate (paint,0.5f*(dist0 + dist1), 255);
                    }
                    c.drawLine(rx0, ry0, rx1, ry1, paint);
                    rx0 = rx1;
                    ry0 = ry1;
                    dist0 = dist1;
                }
            }

            // Draw a small circle to the last point we have drawn
            if (drawAreaOnly) {
                if (erase) {
                    paint.setColor(Color.BLACK);
                    c.drawCircle (rx0, ry0, pixelsPerCm*1.125f, paint);
                }
                else {
                    paint.setColor(Color.WHITE);
                    c.drawCircle (rx0, ry0, pixelsPerCm, paint);
                }
            }

            // Draw the rest of the route:
            if (erase) {
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth(pixelsPerCm * 0.6f);
            }
            else {
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(pixelsPerCm * 0.35f);
            }
            // Continues from where the passed loop stopped, using the same stride; the remaining
            // lines get alpha 192.
            for (; p1 < pe; p1 += fastRate, v1 += vRate, c1 += cdRate) {
                tmpPoint.set (coords [v1+0], coords [v1+1], coords [v1+2]);
                mapData.marker.apply(tmpPoint);
                float ry1 = projection.toScreenY(tmpPoint.x);
                float rx1 = projection.toScreenX(tmpPoint.y);
                float dist1 = cd[c1+value];
                float dx = rx0-rx1;
                float dy = ry0-ry1;
                if (dx*dx+dy*dy >= 1.25f*1.25f || p1+fastRate >= pe) {
                    if (overlayHost != null && ! erase) {
                        overlayHost.decorate (paint,0.5f*(dist0 + dist1), 192);
                    }
                    c.drawLine(rx0, ry0, rx1, ry1, paint);
                    rx0 = rx1;
                    ry0 = ry1;
                    dist0 = dist1;
                }
            }

            // Always true here, since the outer test needs points; with a stride above 1 the loops
            // can stop short of the last point, so this line closes the route.
            if (selectedRoute.getPointCount() > 0) {
                int idf = selectedRoute.getPointCount()-1;
                int v0 = idf*3;
                int c0 = idf*9;
                tmpPoint.set (coords [v0+0], coords [v0+1], coords [v0+2]);
                mapData.marker.apply (tmpPoint);
                float ry1 = projection.toScreenY(tmpPoint.x);
                float rx1 = projection.toScreenX(tmpPoint.y);
                float dist1 = cd [c0 + value];
                if (overlayHost != null && !erase) {
                    overlayHost.decorate (paint, 0.5f*(dist0 + dist1), 192);
                }
                c.drawLine (rx0, ry0, rx1, ry1, paint);
                rx0 = rx1;
                ry0 = ry1;
            }

            // Decorate was given alpha values, so full opacity is restored before the arrow and
            // later elements.
            paint.setAlpha (255);
            if (drawArrow) {
                // Draw an arrow head at the end of the route
                if (erase) {
                    paint.setColor(Color.BLACK);
                    paint.setStrokeWidth(pixelsPerCm * 0.85f);
                }
                else {
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(pixelsPerCm * 0.6f);
                }

                // Direction from a point a short distance before the end
                float topDist = Math.min(topMargin, selectedRoute.getTotalDistance() * 0.1f);
                // Point a short distance before the end, so the arrow follows the route's final
                // direction.
                int ti = selectedRoute.indexAtDistance(selectedRoute.getTotalDistance()-topDist, false)*3;
                tmpPoint.set(coords[ti], coords [ti+1], coords [ti+2]);
                mapData.marker.apply(tmpPoint);
                float tfx = projection.toScreenY(tmpPoint.x);
                float tfy = projection.toScreenX(tmpPoint.y);

                // Same swapped naming as the start arrow: dx is a screen-y and dy a screen-x
                // difference, pointing from that point to the end.
                float dx = ry0-tfx;
                float dy = rx0-tfy;

                float d = dx*dx+dy*dy;
                if (d > 0.0f) {
                    float sf = (float) (1.0/Math.sqrt(d)) * pixelsPerCm;
                    dx *= sf;
                    dy *= sf;
                    // Outlines a triangle whose tip lies 1.5 pixelsPerCm beyond the end and whose
                    // base spans 0.6 pixelsPerCm on each side.
                    c.drawLine(rx0+dy*1.5f, ry0+dx*1.5f, rx0-dx*0.6f, ry0+dy*0.6f, paint);
                    c.drawLine(rx0+dy*1.5f, ry0+dx*1.5f, rx0+dx*0.6f, ry0-dy*0.6f, paint);
                    c.drawLine(rx0-dx*0.6f, ry0+dy*0.6f, rx0+dx*0.6f, ry0-dy*0.6f, paint);
                    // Two extra lines from points on the base to the tip fill out the head in
                    // normal mode.
                    if (!erase) {
                        c.drawLine(rx0-dx*0.33333334f*0.6f, ry0+dy*0.33333334f*0.6f, rx0+dy*1.5f, ry0+dx*1.5f, paint);
                        c.drawLine(rx0+dx*0.33333334f*0.6f, ry0-dy*0.33333334f*0.6f, rx0+dy*1.5f, ry0+dx*1.5f, paint);
                    }
                }
            }
        }

        if (!compact && scaleLabel != null) {
            // Draw the scale bar centered near the top of the view
            final float hs = pixelsPerCm * 0.25f;
            // Converts the ground length back to pixels, giving about half the view width;
            // example: a 1080 wide view gives a 540 pixel bar from 270 to 810.
            float scaleFactor = 1.0f / projection.getScale();
            float sl = (int)(scaleLength*scaleFactor);
            float pw = sl*0.5f;
            int mx = viewWidth/2;
            int my = (int)(textSize*3.5f/2.0f);
            // Pixel spacing of the intermediate ticks.
            float slStep = scaleFactor*scaleStep;

            if (erase) {
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth(pixelsPerCm * 0.6f);
            }
            else {
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(pixelsPerCm * 0.35f);
            }
            c.drawLine(mx-pw, my, mx+pw, my, paint);
            c.drawLine(mx-pw, my-pixelsPerCm, mx-pw, my+pixelsPerCm, paint);
            c.drawLine(mx+pw, my-pixelsPerCm, mx+pw, my+pixelsPerCm, paint);
            // Intermediate ticks at the scale step
            float dl = slStep;
            // Intermediate ticks hang below the bar only, while the end caps reach both above and
            // below it.
            while (dl < sl) {
                c.drawLine (mx-pw+dl, my, mx-pw+dl, my+pixelsPerCm, paint);
                dl += slStep;
            }

            paint.getTextBounds(scaleLabel, 0, scaleLabel.length(), textBounds);
            // Centres the label on the bar horizontally and lifts it 2 pixels above the bottom of
            // its bounds.
            mx -= (textBounds.left+textBounds.right)/2;
            my -= textBounds.bottom + 2;
            if (erase) {
                textBounds.left += mx-1-hs;
                textBounds.right += mx-1+hs;
                textBounds.top += my-hs;
                textBounds.bottom += my+hs;
                paint.setAlpha (128);
                c.drawRect (textBounds, paint);
                paint.setAlpha (255);
            }
            else {
                // And draw it
                paint.setAntiAlias(false);
                c.drawText (scaleLabel, mx, my, paint);
                paint.setAntiAlias(true);
            }
        }

        // Draw the current position as a cross, or as an edge marker when it is out of view
        if (mapData != null && locationSource != null && mapData.markerLayer != null && locationSource.size() > 0) {
            final float hs = pixelsPerCm;
            // Latest sample of the location buffer, turned into the marker layer's local frame
            // before projection.
            Vec3d pc = locationSource.lastSample().frame.origin.copy();
            mapData.markerLayer.toLocalPoint(pc);
            if (erase) {
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth(pixelsPerCm * 0.6f);
            }
            else {
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(pixelsPerCm * 0.35f);
            }
            float yPos = projection.toScreenY((float) pc.x);
            float xPos = projection.toScreenX((float) pc.y);
            // Draws a cross only when the position lies strictly inside the view.
            if (xPos > 0 && xPos < viewWidth && yPos > 0 && yPos < viewHeight) {
                c.drawLine (xPos-hs, yPos+hs, xPos+hs, yPos-hs, paint);
                c.drawLine (xPos-hs, yPos-hs, xPos+hs, yPos+hs, paint);
            }
            else if (!compact) {
                // Find the side that is most out of view
                xPos = xPos + xPos - viewWidth;
                yPos = yPos + yPos - viewHeight;
                float xr = Math.abs (xPos/viewWidth);
                float yr = Math.abs (yPos/viewHeight);
                float mr = (xr > yr) ? xr : yr;
                // The larger of the two edge ratios is held at no less than 0.5; this also
                // replaces a NaN ratio.
                if (!(mr > 0.5f)) {
                    mr = 0.5f;
                }
                mr = 1.0f / mr;
                // Dividing by mr puts the stronger axis on the edge; in the example the point
                // becomes (1000, 0) and with pixelsPerCm 12.6 the arrow scale is 0.0252.
                float arrowScale = Math.max (hs/viewWidth, hs/viewHeight)*2.0f;
                xPos *= mr;
                yPos *= mr;
                float sx = xPos*arrowScale*1.0f;
                float sy = yPos*arrowScale*1.0f;
                // Pulls the point inside and maps it back to screen space: in the example x
                // becomes (1000 times 0.9496 plus 1000) halved, about 974.8, and y becomes 1000.
                xPos *= 1.0f-2.0f*arrowScale;
                xPos += viewWidth;
                xPos *= 0.5f;
                yPos *= 1.0f-2.0f*arrowScale;
                yPos += viewHeight;
                yPos *= 0.5f;

                // The marker is a short line, 25.2 pixels long in the example, pointing from the
                // view centre towards the position.
                sx *= 0.5f;
                sy *= 0.5f;
                c.drawLine (xPos-sx, yPos-sy, xPos+sx, yPos+sy, paint);
            }
        }

        // North always points straight up here; the projection is not consulted.
        if (showNorth) {
            int mx = (int) (viewWidth - 1.5f * textSize);
            int my = (int) (4 * textSize);
            paint.setTextSize(textSize);
            if (erase) {
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth(pixelsPerCm * 0.6f);
            }
            else {
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(pixelsPerCm * 0.35f);
            }
            c.drawLine(mx - textSize * 0.8f, my + 1, mx, my + 3.5f * textSize, paint);
            c.drawLine(mx, my + 3.5f * textSize, mx + textSize * 0.8f, my + 1, paint);
            c.drawLine(mx + textSize * 0.8f, my + 1, mx - textSize * 0.8f, my + 1, paint);
            c.drawText("S", mx - textSize * 0.35f, my + textSize * 1 + 1, paint);
            if (!erase) {
                // Only the northern half turns red in normal mode; erase keeps it black.
                paint.setColor(Color.RED);
            }
            c.drawLine(mx - textSize * 0.8f, my - 1, mx, my - 3.5f * textSize, paint);
            c.drawLine(mx, my - 3.5f * textSize, mx + textSize * 0.8f, my - 1, paint);
            c.drawLine(mx + textSize * 0.8f, my - 1, mx - textSize * 0.8f, my - 1, paint);
            c.drawText("N", mx - textSize * 0.35f, my - textSize * 0.3f, paint);
        }

        // One px wide white frame
        if (!erase && showNorth) {
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(1);
            paint.setAntiAlias(false);
            c.drawLine(0, 0, 0, viewHeight, paint);
            c.drawLine(viewWidth - 1, 0, viewWidth - 1, viewHeight, paint);
            c.drawLine(0, 0, viewWidth, 0, paint);
            c.drawLine(0, viewHeight - 1, viewWidth, viewHeight - 1, paint);
        }
    }
}
