/*
 * Declares what a list entry must supply: a name, a date text, a bitmap, its lowest price as text
 * for a given currency, and whether it has been purchased.
 */
package melnevex.lib.data;

import android.graphics.Bitmap;

public interface BaseInfoListItem {
    String getName();

    String getDate();

    Bitmap getBitmap();

    String getLowPriceTextByCurrency(String currentCuurency);

    boolean isPurchased();
}
