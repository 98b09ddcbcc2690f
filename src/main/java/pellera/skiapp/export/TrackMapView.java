/*
 * Builds spreadsheet exports of recorded ski segments and keeps the map rectangle for a track or a
 * selected segment. On the export side, appTitle creates the document, addTrack turns each
 * Segment's packed position and point arrays into an ExportTrack of ExportPoints, and exportXls
 * writes a title row and then calls appendSegment once per track, chaining the returned row
 * number. On the view side, setTrack stores a SlotCursor and/or a TrackSegment and picks a mode in
 * modeFlags. invalidate then runs refresh, which merges segment bounds into one frame (projection)
 * and calls fitBounds to set the target rectangle. computeViewport animates from the view
 * rectangle to the target over one second, while cycleMode, zoomBy and panBy change the target.
 */
package pellera.skiapp.export;

import pellera.skiapp.CombinedFrame;
import pellera.skiapp.Route;
import pellera.skiapp.GeoPoint2;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.lite.R;
import pellera.skiapp.monitor.ProcessingMonitor;
import pellera.skiapp.segment.LabelProvider;
import pellera.skiapp.track.segment.Segment;
import pellera.skiapp.segment.Vec3d;
import pellera.skiapp.segment3.SlotCursor;
import pellera.skiapp.segment3.TrackSegment;
import pellera.skiapp.views.map.MapViewport;

import java.io.IOException;
import java.io.OutputStream;

public class TrackMapView
{
    /**
     * When non-null, its non-empty slots define the track bounds; the selection supplies them only
     * when this is null.
     */
    private SlotCursor track;
    private TrackSegment selection;
    /**
     * Passed as the output buffer to computeViewport in refresh, so the rectangle currently shown
     * is captured without allocating.
     */
    private MapViewport viewport = new MapViewport();
    /**
     * Start of the current one-second transition; computeViewport clamps the elapsed time to 0..1
     * s.
     */
    private long animStartMillis;
    /**
     * Lower limit on the target's vertical span used in fitBounds (minh = minSpan / height), so
     * zooming in stops at 40 units tall.
     */
    private float minSpan = 40f;
    /**
     * Rectangle the animation starts from. Throughout this class left and top hold the larger
     * coordinates (left = max X, right = min X), so width is left - right.
     */
    private float viewLeft, viewRight, viewTop, viewBottom;
    /**
     * Frame of the first non-empty segment; all bounds and rectangles are expressed in it by
     * adding CombinedFrame offsets.
     */
    private Route projection;
    /**
     * Union of the segment bounds in the projection frame, widened to at least 10 by 10.
     */
    private float trackLeft, trackRight, trackTop, trackBottom;
    /**
     * Rectangle the animation ends at; fitBounds, panBy and refresh adjust it.
     */
    private float targetLeft, targetRight, targetTop, targetBottom;
    /**
     * One CombinedFrame per slot, filled lazily by rebuildRoutes and handed out as
     * MapViewport.markers.
     */
    private CombinedFrame[] routeCache;
    private CombinedFrame selectionRoute;
    /**
     * True once rebuildRoutes has run since the last invalidate; invalidate sets it false, and the
     * next computeViewport with includeRoutes rebuilds the routes.
     */
    private boolean routesDirty;
    // bit 1: manual zoom/pan, bit 2: fit selection, bit 4: fit whole track
    private int modeFlags = 0;
    
    /**
     * Writes one segment block and returns the next free row. For example, 3 points starting at
     * row 1 put the summary in row 1 and the column headers in row 2. The points go in rows 3 to 5
     * and the segment header in row 6, and 7 is returned.
     */
    private static int appendSegment(
        SkiApplication app,
        BinaryDataWriter writer,
        int startRow,
        ExportTrack segment) throws IOException
    {
        int r = startRow;
        // The track store serves as the UnitFormatter here; unit names and conversion factors for
        // every column come from it.
        UnitFormatter fmt = app
            .getTrackStore();

        // Summary row: index, label and name, short and full start date in the segment's time
        // zone, then duration and length.
        StringBuffer sb = new StringBuffer();
        sb.append(segment.getIndex());
        sb.append(". ");
        sb.append(app.getString(R.string.xlsexport_skiing_segment));
        sb.append(" \"");
        sb.append(segment.getName());
        sb.append("\" @ ");
        sb.append(app.getTrackStore().formatDateShort(
            segment.getStartTime(),
            segment.getTimeZoneOffset()));
        sb.append(", ");
        sb.append(app.getTrackStore().formatDate(
            segment.getStartTime(),
            segment.getTimeZoneOffset()));
        
        sb.append(", ");
        sb.append(app.getString(R.string.xlsexport_trackheader_duration));
        sb.append("=");
        // getDuration is divided by 1000 and cast, so appendDuration gets whole seconds and any
        // fraction is dropped.
        UnitFormatter.appendDuration(sb,(int)(segment.getDuration()/1000));
        
        sb.append(", ");
        sb.append(app.getString(R.string.xlsexport_trackheader_length));
        sb.append("=");
        app.getTrackStore().appendDistance(sb, segment.getLength());
        
        writer.writeString(r, 0, sb.toString());
        
        r++;
        
        String timeUnit = app.getString(R.string.xlsexport_colheader_unit_second);
        String angleUnit = app.getString(R.string.xlsexport_colheader_unit_degree);
        
        writer.writeString(r, 0, app.getString(R.string.xlsexport_colheader_time) + " [" + timeUnit + "]");
        
        writer.writeString(r, 1, app.getString(R.string.xlsexport_colheader_distance) + " [" + fmt.getDistanceUnit() + "]");
        writer.writeString(r, 2, app.getString(R.string.xlsexport_colheader_velocity) + " [" + fmt.getSpeedUnit() + "]");
        writer.writeString(r, 3, app.getString(R.string.xlsexport_colheader_course) + " [" + angleUnit + "]");
        writer.writeString(r, 4, app.getString(R.string.xlsexport_colheader_altitude) + " [" + fmt.getAltitudeUnit() + "]");
        writer.writeString(r, 5, app.getString(R.string.xlsexport_colheader_latitude) + " [" + angleUnit + "]");
        writer.writeString(r, 6, app.getString(R.string.xlsexport_colheader_longitude) + " [" + angleUnit + "]");
        writer.writeString(r, 7, app.getString(R.string.xlsexport_colheader_accuracy) + " [" + fmt.getAltitudeUnit() + "]");
        
        r++;
        
        float decimalsSlack = 0.05f;
        // Decimal count = truncated -log10(0.05 × factor), so about a twentieth of a displayed
        // unit stays visible. A factor of 1 gives 1.30 and thus 1 decimal; a factor of 0.001 gives
        // 4.30 and thus 4 decimals.
        int metersPrecision = (int)(Math.log(decimalsSlack*fmt.getDistanceFactor())/Math.log(0.1f));
        int speedPrecision  = 1;
        int altitudePrecision = 1;
        
        for ( ExportPoint tp : segment.getPoints() )
        {
            // Seconds since the segment start.
            writer.writeDouble(r, 0, (tp.getTimestamp() - segment.getStartTime()) * 1E-3);
            // Distance, speed and altitude are converted into display units and passed with their
            // precision; latitude and longitude stay raw doubles.
            writer.writeFloat(r, 1, tp.getDistance() * fmt.getDistanceFactor(), metersPrecision);
            writer.writeFloat(r, 2, tp.getSpeed() * fmt.getSpeedFactor(), speedPrecision);
            // Course is already whole degrees, converted from radians in addTrack.
            writer.writeInt(r, 3, tp.getCourse());
            writer.writeFloat(r, 4, tp.getAltitude() * fmt.getAltitudeFactor(), altitudePrecision);
            
            writer.writeDouble(r, 5, tp.getLatitude());
            writer.writeDouble(r, 6, tp.getLongitude());
            writer.writeFloat(r, 7, tp.getAccuracy() * fmt.getAltitudeFactor(), 0);
            
            // Each point and then the whole segment are marked processed; both were built with the
            // ProcessingMonitor passed to addTrack.
            tp.markProcessed();
            r++;
        }
        
        segment.markProcessed();
        
        // The segment header row follows the points and takes one row, so the next segment's
        // summary starts just below it.
        writer.writeSegmentHeader(r, 0);
        r++;
        
        return r;
    }
    
    /**
     * Chooses the app name from the version_type integer resource and appends the version name. A
     * value outside 0..2 appends no name, so the title starts with the space.
     */
    public static ExportDocument appTitle( SkiApplication host )
    {
        StringBuffer appName = new StringBuffer();
        
        switch ( host.getResources().getInteger(R.integer.version_type) )
        {
            case 0:
                appName.append( host.getString( R.string.app_name_free ));
                break;
            case 1:
                appName.append( host.getString( R.string.app_name_pro ));
                break;
            case 2:
                appName.append( host.getString( R.string.app_name_dev ));
                break;
        }
        
        appName.append( " " );
        appName.append( host.getString( R.string.version_name ));
        return new ExportDocument( appName.toString() );
    }
    
    /**
     * Copies a Segment's metadata into a new ExportTrack and appends it to the document. positions
     * holds 3 floats per point (ECEF x, y, z). pointData holds 9 floats per point, of which slots
     * 0 speed, 2 distance, 3 altitude, 4 seconds since start, 5 accuracy and 8 course in radians
     * are stored.
     */
    public static void addTrack(
        SkiApplication host,
        LabelProvider labelProvider,
        ExportDocument document,
        int segmentCounter,
        Segment segment,
        ProcessingMonitor pm )
    {
        ExportTrack exportTrack = new ExportTrack( pm );
        exportTrack.setLabel(labelProvider.title( segment ));
        exportTrack.setIndex( segmentCounter );
        exportTrack.setName( Segment.typeName(
            host.getResources(),
            segment.state));
        exportTrack.setDuration(segment.duration);
        exportTrack.setLength(segment.length);
        exportTrack.setStartTime(segment.startTime);
        exportTrack.setTimeZoneOffset(segment.timeZoneOffset);
        
        // v and geo are reused for every point; each ExportPoint receives the latitude and
        // longitude as primitive values.
        Vec3d v = new Vec3d( 0.0, 0.0, 0.0 );
        GeoPoint2 geo = new GeoPoint2();
        // positions must hold at least 3 × pointCount floats and pointData at least 9 × pointCount
        // floats.
        for ( int i = 0 ; i < segment.pointCount ; ++i )
        {
            v.x = segment.positions[3*i+0];
            v.y = segment.positions[3*i+1];
            v.z = segment.positions[3*i+2];
            
            geo.fromEcef(v);
            
            ExportPoint tp = new ExportPoint( pm );
            tp.setLatitude( geo.latitude );
            tp.setLongitude( geo.longitude );
            tp.setDistance( segment.pointData[9*i+2] );
            // The offset in seconds is scaled to milliseconds and truncated. For example,
            // startTime 1000000 with offset 2.5 gives 1002500.
            tp.setTimestamp( segment.startTime + (long) (1E3f*segment.pointData[9*i+4]) );
            
            double angle = Math.asin(segment.pointData[9*i+1]);
            
            tp.setAltitude(segment.pointData[9*i+3]);
            tp.setAccuracy(segment.pointData[9*i+5]);
            // Radians to whole degrees, truncated toward zero: 1.0 rad is 57.29° and becomes 57.
            tp.setCourse((int)(segment.pointData[9*i+8] * (float)(180.0/Math.PI)));
            tp.setSpeed(segment.pointData[9*i]);
            
            exportTrack.getPoints().add(tp);
        }
        
        document.getTracks().add(exportTrack);
    }
    
    /**
     * Writes the title row 0, then each track from row 1 onward, each starting at the row returned
     * by the previous one. writeEnd runs only if every segment was written, but the stream is
     * closed in every case.
     */
    public static void exportXls(
        SkiApplication host,
        ExportDocument document,
        OutputStream os) throws IOException
    {
        BinaryDataWriter bdw = new BinaryDataWriter(os);
        
        StringBuffer sb = new StringBuffer();
        
        // The title is rebuilt from resources with an extra store line rather than taken from the
        // document.
        switch ( host.getResources().getInteger(R.integer.version_type) )
        {
            case 0:
                sb.append( host.getString( R.string.app_name_free ));
                break;
            case 1:
                sb.append( host.getString( R.string.app_name_pro ));
                break;
            case 2:
                sb.append( host.getString( R.string.app_name_dev ));
                break;
        }
        
        sb.append( " " );
        sb.append( host.getString( R.string.version_name ) );
        sb.append( " - " );
        sb.append( host.getString( R.string.app_available_playstore )); 
        bdw.writeString(0, 0, sb.toString());
        
        try
        {
            int r = 1;
            for ( ExportTrack t : document.getTracks() )
            {
                r = appendSegment(host,bdw,r,t);
            }
            
            bdw.writeEnd();
        }
        finally
        {
            // The stream is closed here, so callers must not write to it afterwards.
            os.close();
        }
    }
    
    /**
     * The order matters. The currently animated rectangle becomes the new start before the clock
     * is reset, so a new transition begins where the screen is. Then the bounds are recomputed,
     * view and target are moved into the new frame, and fitBounds sets the target.
     */
    private void refresh( boolean invalidate )
    {
        long now = System.currentTimeMillis();
        // Uses the old animStartMillis; with no projection it returns null and the view fields
        // keep their values.
        MapViewport vp = computeViewport(now, this.viewport, false);
        if ( vp != null )
        {
            this.viewLeft = vp.left;
            this.viewRight = vp.right;
            this.viewTop = vp.top;
            this.viewBottom = vp.bottom;
        }
        
        if ( invalidate )
        {
            // Without invalidate the clock keeps running from the earlier start. Once a second has
            // passed, computeViewport then shows the new target immediately.
            animStartMillis = now;
        }
        // Zeroed so that with no data the bounds become a 10 by 10 box around the origin below.
        this.trackLeft = 0f;
        this.trackTop = 0f;
        this.trackRight = 0f;
        this.trackBottom = 0f;
        Route oldProjection = this.projection;
        boolean initialized = false;
        if ( this.track != null )
        {
            for ( int
                i = 0 ;
                i < this.track.size() ;
                ++i )
            {
                TrackSegment sgm = this.track.slotAt(i);
                if ( sgm.getPointCount() > 0 )
                {
                    // The first non-empty slot fixes the projection. If every slot is empty,
                    // projection keeps its previous value while the bounds stay zero.
                    if ( !initialized )
                    {
                        this.projection = sgm.getNormalTransform();
                        this.trackLeft = sgm.getMaxX();
                        this.trackTop = sgm.getMaxY();
                        this.trackRight = sgm.getMinX();
                        this.trackBottom = sgm.getMinY();
                        initialized = true;
                    }
                    else
                    {
                        // The offset shifts this segment's coordinates into the first segment's
                        // frame before they are merged.
                        CombinedFrame cf = new CombinedFrame(
                            this.projection,
                            sgm.getNormalTransform());
                        
                        float sgmLeft = sgm.getMaxX() + cf.offset.x;
                        float sgmTop = sgm.getMaxY() + cf.offset.y;
                        float sgmRight = sgm.getMinX() + cf.offset.x;
                        float sgmBottom = sgm.getMinY() + cf.offset.y;
                        
                        // The union keeps the larger left and top and the smaller right and
                        // bottom.
                        this.trackLeft   = this.trackLeft > sgmLeft    ? this.trackLeft : sgmLeft;
                        this.trackTop    = this.trackTop > sgmTop      ? this.trackTop : sgmTop;
                        this.trackRight  = this.trackRight < sgmRight  ? this.trackRight : sgmRight;
                        this.trackBottom = this.trackBottom < sgmBottom? this.trackBottom : sgmBottom;
                    }
                }
            }
        }
        else if ( this.selection != null )
        {
            this.projection = this.selection.getNormalTransform();
            this.trackLeft = this.selection.getMaxX();
            this.trackTop = this.selection.getMaxY();
            this.trackRight = this.selection.getMinX();
            this.trackBottom = this.selection.getMinY();
        }
        
        // Enforces a minimum span of 10 units around the middle. For example, left 103 and right
        // 100 have middle 101.5 and become 106.5 and 96.5.
        if ( this.trackLeft - this.trackRight < 10f )
        {
            float mid = 0.5f * (this.trackLeft + this.trackRight);
            this.trackLeft = mid + 5f;
            this.trackRight = mid - 5f;
        }
        
        if ( this.trackTop - this.trackBottom < 10f )
        {
            float mid = 0.5f * (this.trackTop + this.trackBottom);
            this.trackTop = mid + 5f;
            this.trackBottom = mid - 5f;
        }
        
        // When both frames exist, view and target are shifted by the offset between the frames, so
        // the shown rectangle stays in place. Otherwise both snap to the track bounds.
        if ( oldProjection != null && this.projection != null )
        {
            CombinedFrame cf = new CombinedFrame(
                this.projection,
                oldProjection);
            
            this.viewLeft += cf.offset.x;
            this.viewRight += cf.offset.x;
            this.viewTop += cf.offset.y;
            this.viewBottom += cf.offset.y;
            
            this.targetLeft += cf.offset.x;
            this.targetRight += cf.offset.x;
            this.targetTop += cf.offset.y;
            this.targetBottom += cf.offset.y;
        }
        else
        {
            this.viewLeft = this.trackLeft;
            this.viewRight = this.trackRight;
            this.viewTop = this.trackTop;
            this.viewBottom = this.trackBottom;
            
            this.targetLeft = this.trackLeft;
            this.targetRight = this.trackRight;
            this.targetTop = this.trackTop;
            this.targetBottom = this.trackBottom;
        }
        
        // A factor of 1 keeps the target's size; it only applies the mode and the clamps.
        fitBounds(1f);
    }
    
    /**
     * Builds one frame per slot relative to the projection, plus one for the selection. The array
     * is reallocated only when the slot count changes. A slot with a null transform leaves its
     * entry unchanged, which is null in a fresh array.
     */
    private void rebuildRoutes()
    {
        if ( this.track != null
            && this.projection != null )
        {
            if ( this.routeCache == null
                || this.routeCache.length != this.track.size() )
            {
                this.routeCache = new CombinedFrame[this.track.size()];
            }
            
            for ( int
                i = 0 ;
                i < this.routeCache.length ;
                ++i )
            {
                Route ft = this.track.slotAt(i).getNormalTransform();
                if ( ft != null )
                {
                    this.routeCache[i] = new CombinedFrame(
                        this.projection,
                        ft);
                }
            }
        }
        else
        {
            this.routeCache = null;
        }
        
        if ( this.selection != null
            && this.projection != null
            && this.selection.getNormalTransform() != null )
        {
            this.selectionRoute = new CombinedFrame(
                this.projection,
                this.selection.getNormalTransform());
        }
        else
        {
            this.selectionRoute = null;
        }
    }
    
    /**
     * h scales the target span. After clamping, the new width is width × h, and the same holds for
     * height. Between the mode and scaling steps the target is reset or its centre is kept inside
     * the track bounds. Example: target 200×100, track 400×200, h 0.25, giving mh = 64×2 = 128 and
     * minh = 40/100 = 0.4. h becomes 0.4, so fx is 60 and fy is 30, and the target ends 80×40.
     */
    private void fitBounds( float h )
    {
        // Automatic mode (bit 1 clear) resets the target to the selection (bit 2) or to the whole
        // track bounds.
        if ( (this.modeFlags & 1) == 0 )
        {
            if ( (this.modeFlags & 2) != 0
                && this.selection != null
                && this.selection.getNormalTransform() != null )
            {
                CombinedFrame cf = new CombinedFrame(
                    this.projection,
                    this.selection.getNormalTransform());
                
                this.targetLeft = this.selection.getMaxX() + cf.offset.x;
                this.targetTop = this.selection.getMaxY() + cf.offset.y;
                this.targetRight = this.selection.getMinX() + cf.offset.x;
                this.targetBottom = this.selection.getMinY() + cf.offset.y;
            }
            else
            {
                this.targetLeft = this.trackLeft;
                this.targetRight = this.trackRight;
                this.targetTop = this.trackTop;
                this.targetBottom = this.trackBottom;
            }
        }
        else
        {
            // Manual mode keeps the target but moves its centre back inside the track bounds. For
            // example, track right 0 and left 100 with centre 120 gives dx = -20.
            float cx = 0.5f*(this.targetLeft + this.targetRight);
            float cy = 0.5f*(this.targetTop + this.targetBottom);
            
            float dx = 0f;
            float dy = 0f;
            
            if ( cx < this.trackRight )
            {
                dx = this.trackRight - cx;
            }
            else if ( cx > this.trackLeft )
            {
                dx = this.trackLeft - cx;
            }
            if ( cy < this.trackBottom )
            {
                dy = this.trackBottom - cy;
            }
            else if ( cy > this.trackTop )
            {
                dy = this.trackTop - cy;
            }
            
            this.targetLeft += dx;
            this.targetRight += dx;
            this.targetTop += dy;
            this.targetBottom += dy;
        }
        
        if ( this.targetLeft - this.targetRight < 10f )
        {
            float mid = 0.5f * (this.targetLeft + this.targetRight);
            this.targetLeft = mid + 5f;
            this.targetRight = mid - 5f;
        }
        
        if ( this.targetTop - this.targetBottom < 10f )
        {
            float mid = 0.5f * (this.targetTop + this.targetBottom);
            this.targetTop = mid + 5f;
            this.targetBottom = mid - 5f;
        }
        
        float tracklen = this.targetLeft - this.targetRight;
        float trackh = this.targetTop - this.targetBottom;
        
        float fitx = this.trackLeft -  this.trackRight;
        float fity = this.trackTop - this.trackBottom;
        
        float fitw = tracklen != 0f ? fitx/tracklen : 1f;
        float fith = trackh != 0f ? fity/trackh : 1f;
        
        // The upper limit lets the span grow to at most 64 times the track extent on its wider
        // relative axis.
        float mh = 64f * (fitw > fith ? fitw : fith);
        
        h = h > mh ? mh : h;
        
        // The lower limit keeps the new height at least minSpan. Only the vertical span is
        // checked.
        float minh = trackh != 0f ? this.minSpan/trackh : 1f;
        
        // h becomes the fraction to remove: the edges move in by half of it each, leaving the span
        // scaled by the clamped factor.
        h = 1f - (h < minh ? minh : h);
        
        float fx = 0.5f * h * tracklen;
        float fy = 0.5f * h * trackh;
        
        this.targetLeft -= fx;
        this.targetRight += fx;
        this.targetTop -= fy;
        this.targetBottom += fy;
    }
    
    /**
     * Recomputes bounds and target, then marks the routes to be rebuilt on the next
     * computeViewport that asks for them.
     */
    private void invalidate( boolean invalidate )
    {
        refresh( invalidate );
        this.routesDirty = false;
    }
    
    /**
     * Returns null while no projection exists; otherwise it fills output (or a new MapViewport)
     * and returns it. The rectangle moves from view to target during the first second after
     * animStartMillis.
     */
    public MapViewport computeViewport(
        long now,
        MapViewport output,
        boolean includeRoutes )
    {
        MapViewport rc =null;
        
        if ( this.projection != null )
        {
            if ( output != null )
            {
                rc = output;
            }
            else
            {
                rc = new MapViewport();
            }
            
            float targetw = this.targetLeft - this.targetRight;
            float targeth = this.targetTop - this.targetBottom;
            
            float vieww = this.viewLeft - this.viewRight;
            float viewh = this.viewTop - this.viewBottom;
            
            float t = (now - this.animStartMillis)/1000f;
            
            if ( t > 1f )
            {
                t = 1f;
            }
            if ( t < 0f )
            {
                t = 0f;
            }
            
            // When zooming in, the first half second pans (translation 0 to 1) and the second half
            // zooms. For example, t = 0.25 gives translation 0.5 and zoom 0.
            float translation = (t <= 0.5f) ? (2f * t) : 1f;
            float zoom = (t < 0.5f) ? 0f : (2f * t - 1f);
            
            // Compares squared diagonals. If the target is not smaller than the view, the phases
            // swap: zoom first, then pan. Equal diagonals count as this case.
            if ( !(targetw*targetw+targeth*targeth-vieww*vieww-viewh*viewh < 0f) )
            {
                translation = zoom;
                zoom = (t <= 0.5f) ? (2f * t) : 1f;
            }
            
            rc.markerLayer = this.projection;
            
            float cx = (1f - translation)*0.5f*(this.viewLeft+this.viewRight) + translation*0.5f*(this.targetLeft+this.targetRight);
            float cy = (1f - translation)*0.5f*(this.viewTop+this.viewBottom) + translation*0.5f*(this.targetTop+this.targetBottom);
            
            float tw = (1f - zoom)*0.5f*vieww + zoom*0.5f*targetw;
            float th = (1f - zoom)*0.5f*viewh + zoom*0.5f*targeth;
            
            rc.left = cx + tw;
            rc.right = cx - tw;
            rc.top = cy + th;
            rc.bottom = cy - th;
            // scale carries the animation progress t in 0..1.
            rc.scale = t;
            
            if ( includeRoutes )
            {
                // Routes are rebuilt at most once per invalidate; markers then refers to the
                // routeCache array itself.
                if ( !this.routesDirty )
                {
                    this.rebuildRoutes();
                    this.routesDirty = true;
                }
                rc.markers = this.routeCache;
                rc.marker = this.selectionRoute;
            }
            else
            {
                rc.markers = null;
                rc.marker = null;
            }
        }
        
        return rc;
    }
    
    /**
     * Leaving manual mode returns to the automatic fit. Otherwise it switches between selection
     * fit (2) and track fit (4) only when the other source is set. With no fit bit, or no other
     * source, it returns without refreshing.
     */
    public void cycleMode()
    {
        if ( (this.modeFlags & 1) == 0 )
        {
            if ( (this.modeFlags & 2) != 0 )
            {
                if ( this.track != null )
                {
                    // from SEL to TRK
                    this.modeFlags &= ~2;
                    this.modeFlags |= 4;
                }
                else
                {
                    return;
                }
            }
            else if ( (this.modeFlags & 4) != 0 )
            {
                // from TRK to SEL
                if ( this.selection != null )
                {
                    this.modeFlags &= ~4;
                    this.modeFlags |= 2;
                }
                else
                {
                    return;
                }
            }
            else
            {
                return;
            }
        }
        else
        {
            this.modeFlags &= ~1;
        }
        
        // Restarts the one-second transition toward the new target.
        this.invalidate(true);
    }
    
    /**
     * Enters manual mode and scales the target span by zoomFactor within fitBounds' clamps; the
     * animation clock is not reset.
     */
    public void zoomBy( float zoomFactor )
    {
        this.modeFlags |= 1;
        fitBounds(zoomFactor);
    }
    
    /**
     * Moves the target in projection units; fitBounds then pulls its centre back inside the track
     * bounds and keeps its size.
     */
    public void panBy( float panX, float panY )
    {
        this.modeFlags |= 1;
        this.targetLeft += panX;
        this.targetRight += panX;
        this.targetTop += panY;
        this.targetBottom += panY;
        this.fitBounds(1f);
    }
    
    /**
     * Stores the new track and selection, keeps manual mode only if the old and new index ranges
     * overlap, and chooses a fit mode. It returns whether the ranges overlapped.
     */
    public boolean setTrack(
        SlotCursor track,
        TrackSegment selection,
        boolean invalidate )
    {
        int oldMin = this.track != null
            ? this.track.getFirstIndex()
            : (this.selection != null
                ? this.selection.getStartSerial()
                : -1);
        int oldMax = this.track != null
            ? this.track.getLastIndex()
            : (this.selection != null
                ? this.selection.getEndSerial()
                : -1);
        
        // without a new track the range of the new selection is used
        int newMin = track != null
            ? track.getFirstIndex()
            : (selection != null
                ? selection.getStartSerial()
                : -1);
        int newMax = track != null
            ? track.getLastIndex()
            : (selection != null
                ? selection.getEndSerial()
                : -1);
        
        // Overlap test of the old and new index ranges: min(last) > max(first). For example,
        // ranges 0..10 and 10..20 give 10 > 10, false: sharing one index does not count. With
        // nothing set on either side it is -1 > -1, also false.
        boolean containsChange = (newMax < oldMax ? newMax : oldMax) > (newMin > oldMin ? newMin : oldMin);
        
        // Manual zoom and pan is dropped when the new data shares no range with the old.
        if ( !containsChange )
        {
            this.modeFlags &= ~1;
        }
        
        if ( (this.modeFlags & 1) != 0 )
        {
            oldMin = this.track != null
                ? this.track.getFirstIndex()
                : (this.selection != null
                    ? this.selection.getStartSerial()
                    : -1);
            oldMax = this.track != null
                ? this.track.getLastIndex()
                : (this.selection != null
                    ? this.selection.getEndSerial()
                    : -1);
            
            newMin = track != null
                ? track.getFirstIndex()
                : (selection != null
                    ? selection.getStartSerial()
                    : -1);
            newMax = track != null
                ? track.getLastIndex()
                : (selection != null
                    ? selection.getEndSerial()
                    : -1);
            
            if ( (newMax < oldMax ? newMax : oldMax) <= (newMin > oldMin ? newMin : oldMin) )
            {
                this.modeFlags &= ~1;
            }
        }
        
        this.track = track;
        this.selection = selection;
        
        // A fit mode whose source is now missing is cleared.
        if ( this.selection == null )
        {
            this.modeFlags &= ~2;
        }
        if ( this.track == null )
        {
            this.modeFlags &= ~4;
        }
        
        // With no fit bit left, selection is preferred, then track. The assignment also clears bit
        // 1, so manual mode ends here. For example, flags 1 with a new selection become 2.
        if ( (this.modeFlags & 6) == 0 )
        {
            if ( this.selection != null )
            {
                this.modeFlags = 2;
            }
            else
            {
                if ( this.track == null )
                {
                    this.modeFlags = 0;
                }
                else
                {
                    this.modeFlags = 4;
                }
            }
        }
        else if ( (this.modeFlags & 6) ==  6 )
        {
            this.modeFlags &= ~4;
        }
        
        // Recomputes bounds and target; the argument decides whether the one-second transition
        // restarts.
        this.invalidate( invalidate );
        
        return containsChange;
    }
}
