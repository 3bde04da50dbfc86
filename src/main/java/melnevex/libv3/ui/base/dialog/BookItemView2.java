/*
 * Displays one book entry. The constructor inflates the item layout into this linear view, and
 * bindData caches its children. After that, callers drive the row through small setters for the
 * title, price, status text and loading indicator. Each of the three status methods swaps the
 * cover image resource and sets the status text colour and visibility together. Badges are reset
 * and then chosen from a carrier string, gated by the configured app folder name.
 */
package melnevex.libv3.ui.base.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import melnevex.lib.config.AppConfig;
import melnevex.libv3.R;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.ui.base.BaseLinearView;

public class BookItemView2 extends BaseLinearView<BookInfo> {

	private TextView titleText;
	private TextView statusText;
	private TextView priceText;
	private View loadingView;
	private ImageView coverImage;

	private ImageView aisBadge;
	private ImageView webBadge;
	private ImageView thaiBadge;
	private ImageView storeBadge;

	public BookItemView2(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true attaches the layout's children directly under this view, so bindData must
		// run after this line or every findViewById returns null.
		inflater.inflate(R.layout.book_item_view, this, true);

		bindData();
	}

	@Override
	protected void bindData() {
		titleText = ((TextView) findViewById(R.id.book_title_text));
		statusText = ((TextView) findViewById(R.id.book_status_text));
		coverImage = (ImageView) findViewById(R.id.book_cover_image);
		loadingView = findViewById(R.id.book_loading_view);

		aisBadge = (ImageView) findViewById(R.id.ais_badge);
		webBadge = (ImageView) findViewById(R.id.web_badge);
		thaiBadge = (ImageView) findViewById(R.id.thai_badge);
		storeBadge = (ImageView) findViewById(R.id.store_badge);

		priceText = (TextView) findViewById(R.id.book_price_text);
	}

	public void bindBook(BookInfo bookInfo) {
		titleText.setText(bookInfo.getMagazineName());
	}

	public void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		loadingView.setVisibility(View.GONE);
	}

	public void setStatusText(String str) {
		statusText.setText(str);
		statusText.setVisibility(View.VISIBLE);
	}

	public void setPriceText(String str) {
		priceText.setText(str);
	}


	// View Modes
	public void showBadgesForCarrier(String carrier) {
		// Every badge is hidden first, so a reused view does not keep an earlier carrier's badges.
		hideAllBadges();

		// Badges appear only when AppConfig.appFolderName equals this value. "AIS" then shows one
		// badge, "WEB_TH" shows the web, Thai and store badges, and any other carrier leaves all
		// four hidden. carrier is dereferenced only inside this check, so a null carrier throws
		// only here.
		if ("MELNEVEX_ANDROID_001".equals(AppConfig.appFolderName)) {
			if (carrier.equals("AIS")) {
				showAisBadge();
			} else if (carrier.equals("WEB_TH")) {
				showWebBadge();
				showThaiBadge();
				showStoreBadge();
			}
		}
	}

	public void hideAllBadges() {
		aisBadge.setVisibility(View.GONE);
		webBadge.setVisibility(View.GONE);
		thaiBadge.setVisibility(View.GONE);
		storeBadge.setVisibility(View.GONE);
	}

	public void showAisBadge() {
		aisBadge.setVisibility(View.VISIBLE);
	}

	public void showWebBadge() {
		webBadge.setVisibility(View.VISIBLE);
	}

	public void showThaiBadge() {
		thaiBadge.setVisibility(View.VISIBLE);
	}

	public void showStoreBadge() {
		storeBadge.setVisibility(View.VISIBLE);
	}

	// View State
	public void showDefaultStatus() {
		coverImage.setImageResource(R.drawable.status_default);
		// INVISIBLE keeps the status text's space in the layout, unlike GONE.
		statusText.setVisibility(View.INVISIBLE);
	}

	public void showRedStatus() {
		coverImage.setImageResource(R.drawable.status_red);
		statusText.setTextColor(Color.RED);
		statusText.setVisibility(View.VISIBLE);
	}

	public void showBlueStatus() {
		coverImage.setImageResource(R.drawable.status_blue);
		statusText.setTextColor(Color.parseColor("#1A9BFC"));
		statusText.setVisibility(View.VISIBLE);
	}
}
