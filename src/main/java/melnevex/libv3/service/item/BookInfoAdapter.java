package melnevex.libv3.service.item;

import melnevex.libv3.service.shop.BookInfo;

/**
 * A shop book as a cover item: the book's title and its cover image.
 */
public class BookInfoAdapter implements CoverItem {
    private final BookInfo book;

    public BookInfoAdapter(BookInfo book) {
        this.book = book;
    }

    @Override
    public String getTitle() {
        return book.getIssueName();
    }

    @Override
    public String getImageUrl() {
        return book.getCoverUrl();
    }
}
