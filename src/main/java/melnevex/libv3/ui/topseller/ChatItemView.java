/*
 * Shows one ItemChatInfo as a chat bubble with sender, date and message text. The constructor
 * inflates chat_item and bindData finds the views. bind sets every style it uses again on each
 * call, so a reused view looks the same for every message.
 */
package melnevex.libv3.ui.topseller;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import melnevex.lib.config.AppConfig;

import melnevex.libv3.R;
import melnevex.libv3.service.shop.ItemChatInfo;
import melnevex.libv3.ui.base.BaseLinearView;

public class ChatItemView extends BaseLinearView<ItemChatInfo>
{
	private LinearLayout container;
	private TextView messageView;
	private TextView dateView;
	private TextView senderView;
	private ImageView iconView;
	private ImageView badgeView;
	public ChatItemView(Context context) 
	{
		super(context);
		LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.chat_item, this, true);
		bindData();
	}
	@Override
	protected void bindData() 
	{
		messageView = (TextView)findViewById(R.id.chat_message_text);
		dateView = (TextView)findViewById(R.id.chat_date_text);
		senderView = (TextView)findViewById(R.id.chat_sender_text);
		iconView = (ImageView)findViewById(R.id.chat_icon);
		badgeView = (ImageView)findViewById(R.id.chat_badge);
		container = (LinearLayout)findViewById(R.id.chat_container);
	}

	public void bind(ItemChatInfo item) 
	{
		messageView.setTextColor(Color.parseColor("#000000"));
		dateView.setTextColor(Color.parseColor("#000000"));
		senderView.setTextColor(Color.parseColor("#000000"));
		// On tablets the bubble gets a right margin of 130 pixels, and requestLayout makes the new
		// margin take effect; other devices keep the layout's margin.
		if(AppConfig.isTablet)
		{
			((ViewGroup.MarginLayoutParams)container.getLayoutParams()).setMargins(0, 0, 130, 0);
			container.requestLayout();
		}
		
		container.setBackgroundResource(R.drawable.chat_bubble_background);
		// Icon and badge visibility are fixed here rather than taken from the item, so every
		// message shows the badge.
		iconView.setVisibility(View.GONE);
		badgeView.setVisibility(View.VISIBLE);
		senderView.setText(item.getMessager());
		dateView.setText(item.getCreateDate());
		messageView.setText(item.getMessageText());

		
	}
	
	
}
