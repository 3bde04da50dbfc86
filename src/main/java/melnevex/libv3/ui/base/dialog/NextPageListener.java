package melnevex.libv3.ui.base.dialog;

/**
 * Handed by OnboardingDialog to each how-to page, so a page can move the pager forward by one.
 */
public interface NextPageListener {
    void onNextPage();
}
