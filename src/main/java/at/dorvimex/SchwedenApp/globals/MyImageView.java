/*
 * Draws the view's normal image, then, when AssetsFileName is set, decodes that asset at reduced
 * size on every repaint and stretches it across the whole view. It then draws a blue dot and a
 * blue debug line with the view size, the screen size and a redraw count.
 */
package at.dorvimex.SchwedenApp.globals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.InputStream;

public class MyImageView extends AppCompatImageView {
    public MyImageView(Context context) {
        super(context);
    }
    public String FileName="";
    public String AssetsFileName="";
    /**
     * Incremented once per onDraw call and shown in the debug text.
     */
    public int cnt=0;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        cnt++;

        // An empty name skips the asset; any exception while loading or drawing is swallowed, so
        // the dot and text still appear.
        if(!AssetsFileName.equals("")) {
            try {
                InputStream is = getResources().getAssets().open(AssetsFileName);
                BitmapFactory.Options srcBitmapFact = new BitmapFactory.Options();
                // A sample size of 8 decodes at one eighth of each side, e.g. 800x600 becomes
                // 100x75.
                srcBitmapFact.inSampleSize = 8;

                Bitmap bitmap = BitmapFactory.decodeStream(is, null, srcBitmapFact);
                is.close();
                Rect from = new Rect();
                Rect to = new Rect();
                from.right = bitmap.getWidth();
                // Only the top 100 rows of the sampled bitmap are used, scaled to fill the canvas.
                from.bottom = 100;
                to.right = canvas.getWidth();
                to.bottom = canvas.getHeight();

                canvas.drawBitmap(bitmap, from, to, paint);
                // The bitmap is decoded anew on every draw, so it is freed right after use.
                bitmap.recycle();
            }catch (Exception ex){

            }
        }

        // Draw the circle
        paint.setColor(Color.BLUE);
        canvas.drawCircle(20, 20, 15, paint);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // The height shown is the clip bounds' bottom, not the canvas height.
        canvas.drawText("W: "+canvas.getWidth()+", H: "+ canvas.getClipBounds().bottom+", DevW: "+screenWidth+", DevH: "+screenHeight+", cnt="+cnt, 40,40, paint);
    }

}
