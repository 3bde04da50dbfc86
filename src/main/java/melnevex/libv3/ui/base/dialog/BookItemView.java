/*
 * Shows one shop book as a list row with title, author, a price label and the cover image. The
 * label depends on library state, the book's parent code and the first price for the configured
 * payment method. The user id used for the library check is read once from the session when the
 * view is built.
 */
package melnevex.libv3.ui.base.dialog;

import android.content.Context;

import java.util.List;

import melnevex.lib.config.AppConfig;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.ui.common.BaseBookItemView;
import melnevex.libv3.utilities.OfflineStorageManager;

public class BookItemView extends BaseBookItemView<BookInfo> 
{
	private int userId;
	
	protected BookItemView(Context context) 
	{
		super(context);
		userId = SessionManager.getInstance().getSession().getAccount().getToken().getMelnevexNumericId();
	}

	
	public void bindBook(BookInfo book,boolean top10)
	{
		this.titleView.setText(book.getMagazineName());
		this.authorView.setText(book.getAuthor());
		
		MagazineIssueInfo magazine =  book.parseToOlderMagazineIssueInfo();
		
		// Label precedence: a book already in the user's library shows Purchased. Otherwise a
		// non-empty parent code shows Bundled, no prices for the payment method shows FREE, and
		// anything else shows the first price's text.
		if(OfflineStorageManager.getInstance().isInLibrary(getContext(), book.getMagazineType(), magazine.getMagazineIssueCode(), userId))priceView.setText("Purchased");
		else
		{
			if(book.getParentCode().equals(""))
			{
				List<PriceInfo> prices = book.getSubListPricesByMethod(AppConfig.paymentMethod);
				if(prices.size() != 0)
				{
					// Both prices are cut to int before comparing, so 99.9 becomes 99. A discount
					// is added only when the first price is lower; for example, list 100 and price
					// 80 append the calculateDiscount(100, 80) percentage.
					int listPrice = (int)book.getPrintListPrice();
					int saved = (int)prices.get(0).getPrice();
					int savedDiscount = 0;
					if( saved < listPrice) savedDiscount = calculateDiscount((int)book.getPrintListPrice(), (int)prices.get(0).getPrice());
							
					String discountString = "";
					if(saved < listPrice)discountString = " (Saved "+String.valueOf(savedDiscount)+"%)";
					
					priceView.setText(prices.get(0).getPriceText()+discountString);
				}
				else priceView.setText("FREE");
			}
			else priceView.setText("Bundled");
		}
		
		// Cancels any pending load into this cover view and clears it, so an earlier book's image
		// does not show while the new cover loads.
		imageLoader.cancelDisplayTask(this.coverView);
		this.coverView.setImageBitmap(null);
		imageLoader.displayImage(book.getCoverUrl(), this.coverView, displayOptions);
	}
}
