/*
 * Lays out a 100 by 100 bitmap in a 200 by 200 TouchImageView and checks two things. zoomBy must
 * clamp the zoom factor to MAX_ZOOM at the top and 1 at the bottom. Horizontal panning must be
 * possible in both directions only while the image is zoomed in.
 */
package melnevex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import melnevex.lib.ui.custom.TouchImageView;

/** Slideshow images: zoom stays within 1x..3x and the image pans only while zoomed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZoomBoundsTest {

    @Test
    public void zoomIsBoundedAndPanningNeedsZoom() {
        TouchImageView image = new TouchImageView(RuntimeEnvironment.getApplication());
        image.setImageDrawable(new BitmapDrawable(image.getResources(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // Measure and layout give the view a real 200 by 200 size before any zooming, since an
        // unmeasured view has no size to fit the image into.
        image.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 200, 200);

        // At zoom 1 the image is fitted, so panning is refused in both directions.
        assertFalse("a fitted image has nothing to pan to", image.canPanHorizontally(-1));
        assertFalse(image.canPanHorizontally(1));

        // A factor of 10 from zoom 1 would overshoot, so the expected result is the MAX_ZOOM cap.
        image.zoomBy(10f, 100, 100);
        assertEquals(TouchImageView.MAX_ZOOM, image.getZoom(), 0.001f);
        assertTrue(image.canPanHorizontally(-1));
        assertTrue(image.canPanHorizontally(1));

        // A factor of 0.01 from MAX_ZOOM falls below 1 and is clamped back to 1, which again
        // leaves nothing to pan.
        image.zoomBy(0.01f, 100, 100);
        assertEquals(1f, image.getZoom(), 0.001f);
        assertFalse(image.canPanHorizontally(1));
    }
}
