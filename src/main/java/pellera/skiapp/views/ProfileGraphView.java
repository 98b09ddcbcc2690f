/*
 * Draws the profile of one track over distance on a dark grid with a half-transparent background
 * picture. Subclasses choose the plotted value, its range, its centre and the label text. setData
 * stores the track, overlay, formatter and settings and marks the layout stale. The next onDraw
 * then works out the scales, grid lines and labels and keeps them until the layout is marked stale
 * again. With highlighting on, the track's 9-float records are walked with a stride, and each
 * segment's mean value is handed to the overlay with the paint before that segment is drawn.
 */
package pellera.skiapp.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import pellera.skiapp.AppSettings;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.segment3.TrackSegment;

public abstract class ProfileGraphView extends View implements GraphBackgrounds {
	/**
	 * Label text for a vertical-axis value, called once per horizontal grid line when the layout
	 * is rebuilt.
	 */
	protected abstract String formatLabel(float p);
    
    /**
     * The span of values that fills the view height; it is the divisor of yScale, so it must not
     * be zero.
     */
    protected abstract float getRange();
    /**
     * The value placed at the vertical middle of the view.
     */
    protected abstract float getCenter();
    
    private final Context context;

	/**
	 * Horizontal margin in pixels on each side of the distance axis; spacing is taken off the
	 * height before scaling.
	 */
	private final int padding = 10;
    private final int spacing = 2;
    private final float pixelsPerMm;
    private final float textSize;
    private final float strokeWidth;
    private final float labelOffsetFactor;

	/**
	 * Position, within each 9-float track record, of the value drawn against height.
	 */
	private final int valueOffset;
	private final int lineColor;

	private Bitmap backgroundBitmap;
	private final int resourceId;
    private final Paint linePaint = new Paint();
    private final Paint gridPaint = new Paint();
    private final Paint highlightPaint = new Paint();
    private final Paint bitmapPaint = new Paint();

    /**
     * At most 4 divisions plus one end line, hence arrays of 5.
     */
    private int gridDivisions;
    private final String yLabels[] = new String[5];
    private final int yPositions[] = new int[5];

    private int xDivisions;
    private final String xLabels[] = new String[5];
    private final int xPositions[] = new int[5];

    private boolean highlightEnabled = false;

    private boolean layoutValid = false;
    private float xScale = 1;
    private float yScale = 1;
    /**
     * Value that maps to the bottom pixel row; a value v is drawn at y = h - 1 - (v - originY) *
     * yScale.
     */
    private float originY;
    private final Rect bitmapBounds = new Rect();

	protected UnitFormatter formatter;
	private GraphOverlay overlay;
	private AppSettings trackIndex;
	private TrackSegment track;

    public ProfileGraphView(Context context, AttributeSet attrs, float labelDistanceFactor, int valueOffset, int color, int resourceId) {
		super(context, attrs);
        this.context = context;
        // dpi divided by 25.4 mm per inch. At 320 dpi this gives 12.6 px/mm, text of 17.6 px and a
        // stroke of 1.26 px; the floors are 14 px and 1 px.
        this.pixelsPerMm = (this.context.getResources().getDisplayMetrics().densityDpi) * (1/25.4f);
        this.textSize = Math.max(1.4f * this.pixelsPerMm, 14);
        this.strokeWidth = Math.max(0.1f * this.pixelsPerMm, 1);
        this.labelOffsetFactor = labelDistanceFactor;
		this.valueOffset = valueOffset;
		this.lineColor = color;
		this.resourceId = resourceId;
		this.backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
	}

	/**
	 * Frees the pixels but keeps the reference, so onAttachedToWindow can see isRecycled and
	 * decode the bitmap again.
	 */
	public final void recycleBitmap() {
		if(this.backgroundBitmap != null) {
			this.backgroundBitmap.recycle();
		}
	}

	public final void setData(TrackSegment track, GraphOverlay overlay, UnitFormatter formatter, AppSettings trackIndex) {
		this.track = track;
		this.overlay = overlay;
		this.formatter = formatter;
		this.trackIndex = trackIndex;

		// Forces the next onDraw to recompute the scales and labels for the new track.
		this.layoutValid = false;
	}

    public final void setHighlightEnabled(boolean enabled) {
    	this.highlightEnabled = enabled;
    }

	protected final TrackSegment getTrack() {
		return track;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A recycled bitmap is decoded again, and the layout is marked stale so the bitmap bounds
		// are rebuilt.
		if(this.backgroundBitmap != null && this.backgroundBitmap.isRecycled()) {
			this.backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
			this.layoutValid = false;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		recycleBitmap();
	}

	@Override
    public void onDraw(Canvas canvas) {
    	// Scales, grid positions, labels and bitmap bounds are computed only while the layout is
    	// stale, then reused by later draws.
    	if(!layoutValid) {
    		this.linePaint.setColor(this.lineColor);
    		this.linePaint.setTextSize(this.textSize);
    		this.linePaint.setStrokeWidth(this.strokeWidth);
    		this.linePaint.setAlpha(255);

    		this.gridPaint.setColor(0xFFCCCCCC);
    		this.gridPaint.setTextSize(this.textSize);
    		this.gridPaint.setStrokeWidth(this.strokeWidth);
    		this.gridPaint.setAlpha(255);

    		this.bitmapPaint.setAntiAlias(true);
    		this.bitmapPaint.setAlpha(128);
    		this.bitmapPaint.setFilterBitmap(true);

    		final int w = getWidth();
    		final int h = getHeight();

			final float topY = getRange();
    		final float zeroY = getCenter();
    		
    		// The distance axis covers at least 400 units; longer tracks use their full distance.
    		float width = 400;
    		if(track != null) {
    			final float totalDistance = track.getTotalDistance();
    			if(!(totalDistance < width))
    				width = totalDistance;
    		}

    		// With w = 420, padding 10 and a 400 m track, xScale = 400 / 400 = 1 px per unit.
    		this.xScale = (w - this.padding - this.padding) / width;
    		this.yScale = (h - this.spacing) / topY;

    		// Puts getCenter at mid-height. Example: range 50, centre 1190 and h = 202 give yScale
    		// 4 and originY 1165, so 1190 lands at y = 201 - 100 = 101.
    		originY = zeroY - ((h - this.spacing) / yScale * 0.5f);

    		// One division per 1.5 text heights, kept between 2 and 4. With h = 202 and a 17.6 px
    		// text size, this gives 7, clamped to 4.
    		this.gridDivisions = (int) (h / (this.textSize * 1.5f));
    		this.gridDivisions = Math.max(2, Math.min(4, this.gridDivisions));

    		final float y0 = h - this.spacing;
    		// deltaY is range / divisions, and the first label value, centre - range / 2, equals
    		// originY.
    		final float deltaY = y0 / (yScale * gridDivisions);
    		float y = zeroY - deltaY * gridDivisions * 0.5f;

    		for(int i=0; i<=this.gridDivisions; i++) {
    			final int iy = (h - 1) - (int) ((y - this.originY) * yScale);
    			yPositions[i] = iy;
    			yLabels[i] = formatLabel(y);
    			y += deltaY;
    		}
    		// Pins the end lines to the top and bottom pixel rows so rounding cannot shift them
    		// off the edges.
    		yPositions[this.gridDivisions] = 0;
    		yPositions[0] = h - 1;

    		this.xDivisions = 4;
    		final float x0 = w - this.padding - this.padding;
    		// Four equal distance steps; a 400 m width gives labels at 0, 100, 200, 300 and 400.
    		final float deltaX = x0 / (xScale * xDivisions);
    		float x = 0;

    		for(int i=0; i<=this.xDivisions; i++) {
    			final int ix = this.padding + (int) (x * xScale);
    			xPositions[i] = ix;
    			final StringBuffer buffer = new StringBuffer();
    			if(formatter != null)
    				formatter.appendDistance(buffer, x);
    			else
    				buffer.append((int) x).append("m");
    			xLabels[i] = buffer.toString();
    			x += deltaX;
    		}

    		if(backgroundBitmap != null) {
    			// Fits the bitmap into 66% of both dimensions while keeping its aspect ratio, then
    			// centres it. A 200x200 bitmap in a 600x300 view gets factor 0.99, giving a 198 px
    			// square.
    			final float factor = Math.min(0.66f * w / backgroundBitmap.getWidth(), (0.66f * h / backgroundBitmap.getHeight()));
    			this.bitmapBounds.left = (int)(w / 2 - backgroundBitmap.getWidth() * factor * 0.5f);
    			this.bitmapBounds.top = (int)(h / 2 - backgroundBitmap.getHeight() * factor * 0.5f);
    			this.bitmapBounds.right = this.bitmapBounds.left + (int)(backgroundBitmap.getWidth() * factor) - 1;
    			this.bitmapBounds.bottom = this.bitmapBounds.top + (int)(backgroundBitmap.getHeight() * factor) - 1;
    		}

    		this.layoutValid = true;
    	}

    	final int w = getWidth();
    	final int h = getHeight();

    	canvas.drawColor(0xFF444444);

		if(backgroundBitmap != null) {
	    	// Drawn at alpha 128 behind all grid lines and text.
	    	canvas.drawBitmap(backgroundBitmap, null, this.bitmapBounds, this.bitmapPaint);
		}

		// Only the inner vertical lines are drawn; the outer edges get border lines further down.
		for(int i=1; i<this.xDivisions; i++) {
	    	final int ix = this.xPositions[i];
	    	this.gridPaint.setAntiAlias(false);
	    	canvas.drawLine(ix, 0, ix, h, this.gridPaint);
	    	this.gridPaint.setAntiAlias(false);
			// Labels past the middle (i = 3 of 4) go at the top, 3 text sizes left of their line;
			// the others go at the bottom, right of their line.
			if((i + i) > this.xDivisions) {
				canvas.drawText(xLabels[i], ix - 3 * textSize, 0.75f * textSize + 0.5f * strokeWidth, gridPaint);
			} else {
				canvas.drawText(xLabels[i], ix + 0.2f * textSize, h - 0.25f * textSize, gridPaint);
			}
		}

    	this.linePaint.setAntiAlias(false);
    	for(int i=0; i<=this.gridDivisions; i++) {
    		final int iy = this.yPositions[i];
    		canvas.drawLine(0, iy, w, iy, this.linePaint);
    	}
		
    	this.linePaint.setAntiAlias(false);
    	for(int i=0; i<=this.gridDivisions; i++) {
        	final int iy0 = this.yPositions[i];
    		// Left labels sit just above their lines. The top label goes below the top edge, and
    		// it is moved right when the line under it is less than two text heights away, so the
    		// two labels do not overlap.
    		if(i < this.gridDivisions)
    	    	canvas.drawText(yLabels[i], 5, iy0 - 1 - 0.5f * strokeWidth, linePaint);
    		else {
    			final int iy1 = this.yPositions[i - 1];
    			final float iyL = iy0 + 0.75f * textSize + 0.5f * strokeWidth;
    			if((iy1 - iy0) < 2 * textSize)
    				canvas.drawText(yLabels[i], 5 + this.labelOffsetFactor * textSize, iyL, linePaint);
    			else
        	    	canvas.drawText(yLabels[i], 5, iyL, linePaint);
    		}
    	}

    	this.linePaint.setAntiAlias(false);
    	for(int i=0; i<=this.gridDivisions; i++) {
    		final int iy = this.yPositions[i];

    		// Right labels repeat the same values. The bottom one sits above the bottom edge and
    		// is pulled further left when the next line is close; the rest sit below their lines.
    		if(i == 0) {
    			final float dn0 = (this.yPositions[i + 0] - this.yPositions[i + 1]);
    			final float space = this.labelOffsetFactor * ((dn0 < 2 * textSize) ? 2 * textSize : textSize);
    			canvas.drawText(yLabels[i], w - space, (iy - 1) - 0.5f * strokeWidth, linePaint);
    		} else {
    			final float iyL = iy + 0.75f * textSize + 0.5f * strokeWidth;
    			canvas.drawText(yLabels[i], w - this.labelOffsetFactor * textSize, iyL, linePaint);
    		}
    	}

    	this.linePaint.setAntiAlias(false);
    	// Left and right border lines close the frame.
    	canvas.drawLine(0, 0, 0, h, linePaint);
    	canvas.drawLine(w - 1, 0, w - 1, h, linePaint);

    	if(track != null && highlightEnabled) {
    		// Each track point takes 9 floats: index 2 holds distance and valueOffset holds the
    		// plotted value, so point p starts at 9 * p.
    		final float[] trackValues = track.getKinematics();

    		int trackLength = track.getPointCount();
    		// The overlay's end index marks how far the bold part runs; without an overlay the
    		// whole track is bold.
    		int currentIndex = (this.overlay != null) ? this.overlay.getEndIndex() : trackLength;
    		boolean hasCurrentIndex = currentIndex >= 0;
    		// The direction arrows are drawn only when the overlay gives a negative end index and
    		// the track's type code is non-zero.
    		boolean hasDirection = !hasCurrentIndex && (track.getTypeCode() != 0);

    		// Out-of-range indexes fall back to the full length, and the result is at least 1.
    		currentIndex = (currentIndex >= 0 && currentIndex <= trackLength) ? currentIndex : trackLength;
    		currentIndex = (currentIndex > 0) ? currentIndex : 1;

    		if(trackLength > 0) {
				// Stride in points taken from the settings; valueIncrement is the same stride
				// measured in floats.
				final int trackIncrement = trackIndex.getRateIndex(trackLength);
				final int valueIncrement = trackIncrement * 9;

    			final int valueIndex = (this.overlay != null) ? (this.overlay.getValueIndex()) : 0;
    			float y0, y1, x0, x1, v0, v1;

    			y0 = h - 1 - ((trackValues[valueOffset + 0] - originY) * yScale);
    			x0 = padding + trackValues[0 + 2] * xScale;
    			v0 = trackValues[valueIndex + 0];
    			
    			// arrow marking the direction at the start of the track
    			if(hasDirection) {
    				this.highlightPaint.setColor(0xFFFFFFFF);
    				this.highlightPaint.setStrokeWidth(0.4f * pixelsPerMm);

    				// The arrow aims at the point min(10, 10% of total distance) along the track,
    				// so short tracks still give a nearby direction.
    				final float index = Math.min(10, 0.1f * track.getTotalDistance());
    				final int i = 9 * track.indexAtDistance(index, true);
    				
    				y1 = h - 1 - ((trackValues[valueOffset + i] - originY) * yScale);
    				x1 = padding + trackValues[i + 2] * xScale;
    				
    				float dy = y1 - y0;
    				float dx = x1 - x0;
    				final float dst = (dy * dy + dx * dx);
    				if(dst > 0) {
    					final float range = 1.5f;
    					// Scales the direction vector to 1 mm in pixels; the dst > 0 check skips
    					// the division when both points coincide.
    					final float factor = (float) (1 / Math.sqrt(dst)) * pixelsPerMm;
    					dy *= factor;
    					dx *= factor;
    					// The two strokes run from the start point back and out by 0.6 mm on each
    					// side, forming a chevron that points along the track.
    					float xm = x0 - dx * 0.25f * range;
    					float ym = y0 - dy * 0.25f * range;
    					canvas.drawLine(x0, y0, xm - dy * 0.6f, ym + dx * 0.6f, highlightPaint);
    					canvas.drawLine(x0, y0, xm + dy * 0.6f, ym - dx * 0.6f, highlightPaint);
    				}
    			}

    			int pointIndex = trackIncrement;
    			int offset = valueIncrement;
    			this.highlightPaint.setStrokeWidth(0.4f * pixelsPerMm);
    			this.highlightPaint.setStrokeCap(Paint.Cap.ROUND);
    			this.highlightPaint.setAntiAlias(true);
    			this.highlightPaint.setAlpha(255);
    			// First pass, thick and opaque, up to the current index. The overlay gets the mean
    			// of each segment's end values; 10 and 12 give 11.
    			for(; pointIndex<currentIndex; pointIndex+=trackIncrement) {
    				y1 = h - 1 - ((trackValues[valueOffset + offset] - originY) * yScale);
    				x1 = padding + trackValues[offset + 2] * xScale;
    				v1 = trackValues[valueIndex + offset];
    				offset += valueIncrement;

    				float dx = x0 - x1;
    				float dy = y0 - y1;
    				
    				// A step shorter than 1.25 px is not drawn, and the start point stays put, so
    				// short steps merge into the next segment drawn.
    				if(dx * dx + dy * dy >= 1.25f * 1.25f) {	// prevent empty lines
    					if(this.overlay != null)
    						this.overlay.decorate(highlightPaint, 0.5f * (v0 + v1), 0xFF);
    				
						canvas.drawLine(x0, y0, x1, y1, highlightPaint);
        				y0 = y1;
        				x0 = x1;
        				v0 = v1;
    				}				
    			}

    			// Marks the last point drawn in the bold pass with a white dot 0.8 mm in radius.
    			if(hasCurrentIndex) {
    				this.highlightPaint.setColor(0xFFFFFFFF);
    				canvas.drawCircle(x0, y0, 0.8f * pixelsPerMm, highlightPaint);
    			}

				this.highlightPaint.setStrokeWidth(0.2f * pixelsPerMm);
    			// Second pass covers the rest of the track, half as thick, and hands alpha 0xC0 to
    			// the overlay.
    			for(; pointIndex<trackLength; pointIndex+=trackIncrement) {
    				y1 = h - 1 - ((trackValues[valueOffset + offset] - originY) * yScale);
    				x1 = padding + trackValues[offset + 2] * xScale;
    				v1 = trackValues[valueIndex + offset];
    				offset += valueIncrement;

    				float dx = x0 - x1;
    				float dy = y0 - y1;
    				
    				if(dx * dx + dy * dy >= 1.25f * 1.25f) {	// prevent empty lines
						if(this.overlay != null)
							this.overlay.decorate(highlightPaint, 0.5f * (v0 + v1), 0xC0);
    				
						canvas.drawLine(x0, y0, x1, y1, highlightPaint);
        				y0 = y1;
        				x0 = x1;
        				v0 = v1;
    				}				
    			}

    			// The stride can step over the final point, so a last segment joins the final
    			// drawn point to the track's last record.
    			x1 = x0;
    			y1 = y0;
    			final int pointCount = track.getPointCount();
    			if(pointCount > 0) {
    				final int k = (pointCount - 1) * 9;
    				y1 = h - 1 - ((trackValues[valueOffset + k] - originY) * yScale);
    				x1 = padding + trackValues[k + 2] * xScale;
    				v1 = trackValues[valueIndex + k];
        			if(this.overlay != null)
            			this.overlay.decorate(highlightPaint, 0.5f * (v0 + v1), 0xC0);
    				canvas.drawLine(x0, y0, x1, y1, highlightPaint);
    			}

    			// arrow head at the end of the track
    			if(hasDirection) {
    				this.highlightPaint.setColor(0xFFFFFFFF);
    				this.highlightPaint.setStrokeWidth(0.4f * pixelsPerMm);

    				final float index = Math.min(10, 0.1f * track.getTotalDistance());
    				// Takes the point min(10, 10% of total distance) before the end, so the head
    				// points along the last stretch of the track.
    				final int i = 9 * track.indexAtDistance(track.getTotalDistance() - index, false);
    				
    				y0 = h - 1 - ((trackValues[valueOffset + i] - originY) * yScale);
    				x0 = padding + trackValues[i + 2] * xScale;
    				
    				float dy = y1 - y0;
    				float dx = x1 - x0;
    				final float dst = (dy * dy + dx * dx);
    				if(dst > 0) {
        				final float factor = (float) (1 / Math.sqrt(dst)) * pixelsPerMm;
        				dy *= factor;
        				dx *= factor;
        				// The tip lies 1.5 mm beyond the end point, and the base spans 0.6 mm on
        				// each side of it.
        				float xm = x1 + dx * 1.5f;
        				float ym = y1 + 1.5f * dy;
        				canvas.drawLine(xm, ym, x1 - dy * 0.6f, y1 + dx * 0.6f, highlightPaint);
        				canvas.drawLine(xm, ym, x1 + dy * 0.6f, y1 - dx * 0.6f, highlightPaint);
        				canvas.drawLine(x1 - dy * 0.6f, y1 + dx * 0.6f, x1 + dy * 0.6f, y1 - dx * 0.6f, highlightPaint);

        				// The two strokes from points a third as far out toward the tip fill in
        				// the head.
        				dx *= 0.33333333f;
        				dy *= 0.33333333f;
        				canvas.drawLine(x1 - dy * 0.6f, y1 + dx * 0.6f, xm, ym, highlightPaint);
        				canvas.drawLine(x1 + dy * 0.6f, y1 - dx * 0.6f, xm, ym, highlightPaint);
    				}
    			}
    		}
    	}
    	
    }
}
