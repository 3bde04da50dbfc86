package melnevex.libv3.service.item;

/**
 * An item shown as a cover with a title in the top-seller rows.
 */
public interface CoverItem {
    String getTitle();

    String getImageUrl();
}
