/*
 * Converts two fixed icon sizes from dp to pixels once, using the display density of the context
 * passed to init(). Both getters return 0 until init() runs.
 */
package melnevex.lib.config;

import android.content.Context;

public class DisplayUtil
{
    private static int    smallIconSize;
    private static int    largeIconSize;
    private static Context appContext;

    public static void init(Context context)
    {
        appContext = context;
        
        smallIconSize = (int) dpToPixels(80);
        largeIconSize = (int) dpToPixels(160);
    }

    public static int getSmallIconSize()
    {
        return smallIconSize;
    }

    public static int getLargeIconSize()
    {
        return largeIconSize;
    }

    private static float dpToPixels(float dp)
    {
        // Pixels are dp times density, truncated by the caller's cast. Density 1.5 gives 120 and
        // 240, and density 1.33 gives 106 for the small size.
        float size = appContext.getResources().getDisplayMetrics().density;
        return dp * size;
    }
}
