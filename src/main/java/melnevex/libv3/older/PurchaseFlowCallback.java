package melnevex.libv3.older;

/**
 * Told by PurchaseManager which kind of item a finished redemption was for.
 */
public interface PurchaseFlowCallback {
    /** A magazine subscription or issue (magazine type 0). */
    void onMagazineRedeemed();

    /** Any other item. */
    void onBookRedeemed();
}
