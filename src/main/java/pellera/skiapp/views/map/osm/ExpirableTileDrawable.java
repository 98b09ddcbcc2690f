/*
 * Bitmap tile drawable that records how many zoom levels it was scaled up from. Scaled tiles also
 * arm a timer that marks them expired 30 seconds after creation. The timer is checked only when
 * the view system queries the drawable's state, and the static helpers let the tile cache rank and
 * expire drawables. On recycling it discards the scaled copy and hands back the unscaled source
 * bitmap for reuse.
 */
package pellera.skiapp.views.map.osm;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.ReusableBitmapDrawable;

public final class ExpirableTileDrawable extends ReusableBitmapDrawable {
	
	/**
	 * Unscaled bitmap the tile was cut from; the same object as the displayed bitmap for direct
	 * tiles.
	 */
	private final Bitmap sourceBitmap;
	/**
	 * Zero for direct tiles, otherwise minus the number of zoom levels scaled up, so a larger
	 * value means a sharper tile.
	 */
	private final int zoomOffset;
	private final long expiryTime;
    private boolean expiring;
    
    public ExpirableTileDrawable(final Bitmap pBitmap) {
		super(pBitmap);
		this.sourceBitmap = pBitmap;
		this.expiryTime = 0;
		this.expiring = false;
		this.zoomOffset = 0;
	}
    
    /**
     * Sets the expiry to 30 seconds from now and arms the timer.
     */
    public ExpirableTileDrawable(
    		final Bitmap pBitmap, final Bitmap pSourceBitmap,
    		final long expirationTime, final int pZoomOffset) {
		super(pBitmap);
    	this.sourceBitmap = pSourceBitmap;
        this.expiryTime = System.currentTimeMillis()
                + 30000L;
        this.expiring = true;
        this.zoomOffset = pZoomOffset;
	}
    
    /**
     * Once the timer has run out, marks the drawable expired through the inherited state and
     * disarms the timer, so this happens only once.
     */
    private void expireIfDue() {
        if (this.expiring) {
            long now = System.currentTimeMillis();
            long delta = this.expiryTime - now;

            if (delta <= 0) {
            	ExpirableTileDrawable.setDrawableExpired(this);
            	this.expiring = false;
            }
        }
    }

    /**
     * A scaled drawable still on its timer counts as expired, and after the timer it carries the
     * expired state, so fallback tiles are treated as expired throughout; other drawables rely on
     * osmdroid's state check.
     */
    public static boolean isExpired(final Drawable pDrawable) {
    	if (pDrawable instanceof ExpirableTileDrawable) {
    		ExpirableTileDrawable etd = (ExpirableTileDrawable) pDrawable;
    		if (etd.expiring) {
    			return true;
    		}
    	}
    	return ExpirableBitmapDrawable.isDrawableExpired(pDrawable);
    }
    
    /**
     * Drawables of other types get MIN_VALUE/4, low enough to lose, yet small enough that the
     * subtraction cannot overflow. Example: offsets -1 and -3 give 2, so true; equal offsets give
     * 0, so false.
     */
    public static boolean isHigherZoom(final Drawable a, final Drawable b) {
    	 int offsetA = Integer.MIN_VALUE/4;
    	 if (a instanceof ExpirableTileDrawable) {
    		 offsetA = ((ExpirableTileDrawable)a).zoomOffset;
    	 }
    	 int offsetB = Integer.MIN_VALUE/4;
    	 if (b instanceof ExpirableTileDrawable) {
    		 offsetB = ((ExpirableTileDrawable)b).zoomOffset;
    	 }
		 return offsetA - offsetB > 0;
    }
    
    public static void expire(final Drawable pDrawable) {
    	ExpirableTileDrawable.setDrawableExpired(pDrawable);
    }

	@Override
	public int[] getState() {
		expireIfDue();
		return super.getState();
	}

	@Override
	public boolean isStateful() {
		expireIfDue();
		return super.isStateful();
	}

	/**
	 * Before Honeycomb both bitmaps are recycled and null is returned; later only a distinct
	 * scaled copy is recycled and the source returned. Null from the superclass yields null with
	 * nothing recycled.
	 */
	@Override
	public Bitmap tryRecycle() {{
        final Bitmap recycleBitmap = super.tryRecycle();
        Bitmap result;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (recycleBitmap != null) {
                recycleBitmap.recycle();
                if (this.sourceBitmap != recycleBitmap) {
                	this.sourceBitmap.recycle();
                }
            }
            result = null;
        } else{
            if (recycleBitmap != null) {
                if (recycleBitmap != this.sourceBitmap){
                	recycleBitmap.recycle();
                }
                result = this.sourceBitmap;
            }
            else
                result = null;
        }

        return result;
    }		
	}

}
