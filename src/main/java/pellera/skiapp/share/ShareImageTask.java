/*
 * Renders an inflated layout off-screen into a fixed-size PNG and hands it to a share chooser,
 * with subclasses supplying the dynamic views, redraw time, overlay colouring and share text.
 * onBeforeWork rescales the app's live display metrics to 200 dpi, creates the bitmap and inflates
 * the layout, then calls inflateLayout. doWork relies on that view and bitmap, laying out and
 * drawing repeatedly, also for the subclass-chosen time. onSuccess or onError then release views
 * and bitmap and restore the metrics, and only onSuccess writes the file and starts the chooser.
 */
package pellera.skiapp.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import pellera.skiapp.BackgroundTask;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.lite.R;
import pellera.skiapp.views.GraphOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

abstract class ShareImageTask extends BackgroundTask implements GraphOverlay {

    protected View contentView;

    /**
     * Snapshot of the metrics as they were at construction, used to undo the density change made
     * in onBeforeWork.
     */
    private final DisplayMetrics originalMetrics;
    /**
     * The live metrics object from the resources, mutated in place while the image is built.
     */
    private final DisplayMetrics metrics;
    private final Activity activity;

    private final int bitmapWidth, bitmapHeight;
    private final String fileName;
    private final int layoutId;
    private final SkiApplication host;
    private final int targetDensity;

    private Bitmap bitmap;
    private Canvas canvas;

    public ShareImageTask(Activity context, SkiApplication host, String fileName, int layoutId) {
        super(context, context.getString(R.string.share_prepare));
        this.activity = context;
        this.targetDensity = 200; // points per inch
        // ceil gives 266, and shifting by 2 multiplies by 4, so the width is 1064 pixels.
        this.bitmapWidth = (int) Math.ceil(265.7480163574219) << 2;
        // ceil gives 178, times 4 gives a height of 712 pixels.
        this.bitmapHeight = (int) Math.ceil(177.1653594970703) << 2;

        this.metrics = context.getResources().getDisplayMetrics();
        this.originalMetrics = new DisplayMetrics();
        originalMetrics.setTo(metrics);

        this.layoutId = layoutId;
        this.host = host;
        this.fileName = fileName;
    }

    /**
     * Walks the view tree recursively and resizes each ImageView holding a BitmapDrawable to the
     * target density: a 100-pixel-wide bitmap of density 400 gets factor 0.5 and a 50-pixel width.
     * Other drawables keep their size.
     */
    private void scaleImageViews(View layoutView) {
        if(layoutView instanceof ViewGroup) {
            ViewGroup layout = (ViewGroup)layoutView;
            int children = layout.getChildCount();
            for(int i=0; i<children; i++) {
                scaleImageViews(layout.getChildAt(i));
            }
        } else if(layoutView instanceof ImageView) {
            ImageView v = (ImageView)layoutView;
            Drawable drawable = v.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable)drawable).getBitmap();
                float scaleFactor = targetDensity / (float)b.getDensity();
                ViewGroup.LayoutParams param = v.getLayoutParams();
                param.width = (int)(b.getWidth() * scaleFactor);
                param.height = (int)(b.getHeight() * scaleFactor);
                v.setLayoutParams(param);
            }
        }
    }

    private void restoreMetrics() {
        metrics.setTo(originalMetrics);
    }

    /**
     * clearViews runs first, while the subclass views still exist; the bitmap is recycled after
     * that.
     */
    private void releaseBitmap() {
        clearViews();
        bitmap.recycle();
        bitmap = null;
        canvas = null;
        contentView = null;
    }

    @Override
    protected final void onError(Exception error) {
        releaseBitmap();
        restoreMetrics();

        Toast.makeText(host, "share image generation failed", Toast.LENGTH_LONG).show();
    }

    @Override
    protected final void onSuccess() {
        // Only debug mode on SDK 29 or lower writes to the download directory; otherwise the
        // external cache directory is used.
        boolean saveToDownloads = host != null && host.isDebugMode() && Build.VERSION.SDK_INT <= 29;
        File dir;
        if(saveToDownloads) {
            dir = new File(host.getLocationSource().downloadDir(), fileName);
        } else {
            dir = new File(host.getExternalCacheDir(), fileName);
        }

        FileOutputStream out = null;
        boolean written = false;
        try {
            out = new FileOutputStream(dir);
            // written is true only if compression succeeds; an exception leaves it false, and a
            // failing close resets it to false.
            written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(out != null) {
                    out.close();
                }
            } catch (IOException e) {
                written = false;
                e.printStackTrace();
            }
        }

        // The file is written before the views are released. If writing fails, the chooser is not
        // started.
        releaseBitmap();
        restoreMetrics();

        if(!written) {
            Toast.makeText(host, "share image generation failed", Toast.LENGTH_LONG).show();
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("image/png");

        Uri presentUri;
        // From SDK 23 a content URI is built through the FileProvider with authority package name
        // plus ".provider", and read permission is granted; older versions share a plain file URI.
        if(Build.VERSION.SDK_INT >= 23) {
            presentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", dir);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            presentUri = Uri.fromFile(dir);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, presentUri);

        String shareText = getShareText();
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareText);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        try {
            // If no application can handle the chooser intent, a short toast is shown.
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_select_application)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.share_no_clients), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inflate layout
     */
    protected abstract void inflateLayout(LayoutInflater inflater);

    @Override
    @SuppressLint("InflateParams")
    protected final void onBeforeWork() {
        // For a 420 dpi screen the factor is 200 / 420, so density 2.625 becomes 1.25 and
        // densityDpi becomes 200; views inflated below use these scaled values.
        float newApplicationDensity = targetDensity / (float)originalMetrics.densityDpi;
        metrics.density *= newApplicationDensity;
        metrics.densityDpi *= newApplicationDensity;
        metrics.scaledDensity *= newApplicationDensity;
        metrics.xdpi *= newApplicationDensity;
        metrics.ydpi *= newApplicationDensity;

        bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        // Tagging the bitmap with the target density keeps it consistent with the rescaled
        // metrics.
        bitmap.setDensity(targetDensity);
        canvas = new Canvas(bitmap);

        // Initialize layout
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent, so the layout params are set explicitly to the bitmap size.
        contentView = inflater.inflate(layoutId, null, false);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(bitmapWidth, bitmapHeight));
        contentView.setVisibility(View.VISIBLE);
        // Image sizes are adjusted before the forced layout so the first measure already uses
        // them.
        scaleImageViews(contentView);
        contentView.forceLayout();

        // Inflate dynamic part
        inflateLayout(inflater);
    }

    @Override
    protected final void doWork() {
        setCapturing(true);
        int capturePasses = 0;

        // ensure that layout is inflated correctly
        while (capturePasses < 3 && contentView.isLayoutRequested()) {
            while (contentView.isLayoutRequested()) {
                contentView.measure((bitmapWidth) | View.MeasureSpec.EXACTLY,
                        (bitmapHeight) | View.MeasureSpec.EXACTLY);
                contentView.layout(0, 0, bitmapWidth, bitmapHeight);
            }
            contentView.draw(canvas);
            capturePasses++;
        }

        // actions that need time to take effect
        long waitTill = System.currentTimeMillis() + runInBackground();

        // run layout and update a few times
        while (waitTill - System.currentTimeMillis() > 0L) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
            }
            contentView.draw(canvas);
        }

        // Capture mode is set again and one last draw leaves the final frame in the bitmap.
        setCapturing(true);
        contentView.draw(canvas);
    }

    /**
     * Time in milliseconds to keep redrawing the layout
     */
    protected abstract long runInBackground();

    /**
     * Unbind views and layouts and related objects
     */
    protected abstract void clearViews();

    /**
     * Get share text string.
     */
    protected abstract String getShareText();

    /**
     * Called with true before the layout passes and again before the final draw
     */
    protected abstract void setCapturing(boolean capturing);
}
