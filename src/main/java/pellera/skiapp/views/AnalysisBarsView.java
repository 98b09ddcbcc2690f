/*
 * Draws a framed bar chart of Kinematics samples: for each sample, four thin bars grow up or down
 * from a midline and four weight bars are stacked up from the bottom edge. setSamples stores the
 * array and asks for a redraw. A null array, or null entries in it, leave only the frame and the
 * midline.
 */
package pellera.skiapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import pellera.skiapp.segment.Kinematics;

public class AnalysisBarsView extends View
{
    private Kinematics samples[];
    private Paint axisPaint = new Paint();
    private Paint redPaint = new Paint();
    private Paint greenPaint = new Paint();
    private Paint bluePaint = new Paint();
    private Paint yellowPaint = new Paint();
    private Paint magentaPaint = new Paint();
    private Paint cyanPaint = new Paint();

    public AnalysisBarsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        axisPaint.setColor(0xffffffff);
        redPaint.setColor(0xffff0000);
        greenPaint.setColor(0xff00ff00);
        bluePaint.setColor(0xff0000ff);

        yellowPaint.setColor(0xffffff00);
        magentaPaint.setColor(0xffff00ff);
        cyanPaint.setColor(0xff00ffff);
    }

    public final void setSamples(Kinematics samples[])
    {
        this.samples = samples;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        int w = getWidth();
        int h = getHeight();

        // n is 0, so the loop below runs once and draws only the horizontal midline at y = mid.
        int n = 0;
        int mid = h / 2;

        canvas.drawLine(0, 0, w -1, 0, axisPaint);
        canvas.drawLine(w - 1, 0, w -1, h -1, axisPaint);
        canvas.drawLine(w - 1, h - 1, 0, h -1, axisPaint);
        canvas.drawLine(0, h - 1, 0, 0, axisPaint);

        for(int i=0; i<=n; i++)
        {
            int y = (i + 1) * mid;
            canvas.drawLine(0, y, w -1, y, axisPaint);
        }

        if(samples == null)
            return;

        for(int i=0; i<samples.length; i++)
        {
            Kinematics k = samples[i];
            if(samples[i] == null)
                continue;

            // Samples sit one seventeenth of the width apart; with w = 340, sample 0 is at x = 20
            // and sample 15 at x = 320.
            int x = w * (i + 1) / 17;

            // One unit spans half the height; accel.x is first divided by 30 and cross by 60. With
            // mid = 100 and accel.z = 0.5, the red bar rises 50 px.
            int ch1 = (int)(k.accel.z * mid);
            int ch2 = (int)(k.rate.y * mid);
            int ch3a = (int)(k.accel.x / 30 * mid);
            int ch3 = (int)(k.cross / 60 * mid);

            // Weights scale to the full height, so a weight of 0.25 in a 200 px view gives a 50 px
            // segment.
            int ch2a = (int)(k.weights[2] * (mid * 2));
            int ch2b = (int)(k.weights[3] * (mid * 2));
            int ch1a = (int)(k.weights[1] * (mid * 2));
            int ch1b = (int)(k.weights[0] * (mid * 2));

            // The bars sit 0, 6, 9 and 12 px left of x. Positive cross values grow downward from
            // mid, and the other three grow upward.
            canvas.drawLine(x, mid, x, mid - ch1, redPaint);
            canvas.drawLine(x - 6, mid, x - 6, mid - ch2, yellowPaint);
            canvas.drawLine(x - 9, mid, x - 9, mid - ch3a, axisPaint);
            canvas.drawLine(x - 12, mid, x - 12, mid + ch3, greenPaint);

            // stacked weight bars from the bottom edge
            int y0 = mid + mid;
            // Each segment moves y0 up by its own length so the next one starts on top of it. The
            // order is weights 2, 3, 1, 0.
            canvas.drawLine(x - 3, y0, x - 3, y0 - ch2a, yellowPaint);
            y0 -= ch2a;
            canvas.drawLine(x - 3, y0, x - 3, y0 - ch2b, bluePaint);
            y0 -= ch2b;
            canvas.drawLine(x - 3, y0, x - 3, y0 - ch1a, greenPaint);
            y0 -= ch1a;
            canvas.drawLine(x - 3, y0, x - 3, y0 - ch1b, redPaint);
        }
    }
}
