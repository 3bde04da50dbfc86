/*
 * Shows one promotion as a list item: its image, plus a countdown to its expiry date that
 * refreshes every second. setPromotion stores the promotion, computes the remaining time once,
 * starts the image load and schedules countdownTask. countdownTask calls updateCountdown and
 * re-posts itself on the view's handler. While whole days remain the text shows the day count;
 * otherwise each tick recomputes hours:minutes:seconds from the current time.
 */
package melnevex.libv3.ui.promotion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import melnevex.lib.config.AppConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.service.shop.GetPromotionInfo;
import melnevex.libv3.ui.base.BaseLinearView;

public class PromotionView extends BaseLinearView<GetPromotionInfo> {

	private View rootView;
	/**
	 * Holds computeRemaining's totals as of setPromotion; only index 0, the day count, is read
	 * afterwards.
	 */
	private long[] countdown = new long[4];
	private GetPromotionInfo promotion; 

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions = MainApplication.getDisplayOptions();
	private ViewHolder holder;

	/**
	 * Inflates promotion_item into this layout and caches its child views in holder, which is also
	 * stored as the root's tag.
	 */
	public PromotionView(Context context) {
		super(context);
		if (holder == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootView = inflater.inflate(R.layout.promotion_item, this, true);
			holder = new ViewHolder();
			bindData();
			rootView.setTag(holder);
		} else {
			holder = (ViewHolder) rootView.getTag();
		}
	}

	@Override
	protected void bindData() {
		holder.image = (ImageView) rootView.findViewById(R.id.promotion_image);
		holder.title = (TextView) rootView.findViewById(R.id.promotion_title);
		holder.countdownText = (TextView) rootView.findViewById(R.id.promotion_countdown);
		holder.layout = (RelativeLayout) rootView.findViewById(R.id.promotion_container);
	}

	static class ViewHolder {
		ImageView image;
		TextView title;
		TextView countdownText;
		RelativeLayout layout;
	}

	/**
	 * Re-posts itself every 1000 ms, so it keeps running until removeCallbacks is called.
	 * setPromotion removes it first, which keeps one chain per view.
	 */
	private Runnable countdownTask = new Runnable() {
		public void run() {
			updateCountdown();
			postDelayed(this, 1000);
		}
	};

	private void updateCountdown() {
		if (AppConfig.largeScreen) {
			holder.countdownText.setTextSize(14);
		} else {
			holder.countdownText.setTextSize(12);
		}
		// The day count is fixed at setPromotion time. Under a day the time is recomputed, e.g.
		// diff 3,725,000 ms gives 1 h, 2 min, 5 s, shown unpadded as "1:2:5".
		if (countdown[0] != 0) {
			holder.countdownText.setText(getContext().getString(R.string.countdown_prefix) + " "
					+ countdown[0] + " " + getContext().getString(R.string.countdown_days_suffix));
		} else {
			long diff = 0;
			long currentDate = System.currentTimeMillis();

			long expiryDate = toMillis(promotion.getExpiredDate());
			// The floor at zero keeps an expired promotion at 0:0:0 instead of negative numbers.
			diff = Math.max(0, expiryDate - currentDate);
			int seconds = (int) (diff / 1000) % 60;
			int minutes = (int) ((diff / (1000 * 60)) % 60);
			int hours = (int) ((diff / (1000 * 60 * 60)) % 24);
			holder.countdownText.setText(getContext().getString(R.string.countdown_prefix) + " "
					+ hours + ":" + minutes + ":" + seconds + " ");

		}
	}

	public void setPromotion(GetPromotionInfo promotion) {
		this.promotion = promotion;
		removeCallbacks(countdownTask); //in case the view is reused we need to remove the old callback
		countdown = computeRemaining(this.promotion.getExpiredDate());
		// Cancelling the pending load and clearing the bitmap stops a reused view from showing the
		// previous promotion's image.
		imageLoader.cancelDisplayTask(holder.image);
		holder.image.setImageBitmap(null);
		imageLoader.displayImage(promotion.getImageUrl(), holder.image, displayOptions);
		updateCountdown();

		postDelayed(countdownTask, 1000);
	}

	private long toMillis(String date) {
		long millis = 0;
		if (date != null) {
			// Parses with the default locale and time zone; a null date gives 0.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date finalDate = null;
			try {
				finalDate = formatter.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			millis = finalDate.getTime();
		}
		return millis;
	}

	/*
	 * [days , hours , minutes , seconds]
	 */
	private long[] computeRemaining(String date) {
		long[] diff = new long[4];
		if (date != null) {
			String currentDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date());

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date final_date = null, current_date = null;
			try {
				current_date = formatter.parse(currentDate);
				final_date = formatter.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			long diffSeconds = (final_date.getTime() - current_date.getTime()) / 1000;
			long diffMinutes = diffSeconds / 60;
			long diffHours = diffMinutes / 60;
			long diffDays = diffHours / 24;
			diff = new long[] { diffDays, diffHours, diffMinutes, diffSeconds };
		}
		return diff;
	}
}
