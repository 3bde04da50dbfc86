/*
 * Shows a list of GetPromotionInfo entries in a RecyclerView, with one PromotionView per row. Each
 * holder remembers the position it was last bound to. When a row is tapped, the holder hands the
 * view and that position back to the adapter. The adapter passes them on to the registered
 * PromotionClickListener, if one has been set.
 */
package melnevex.libv3.ui.promotion.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import melnevex.libv3.service.shop.GetPromotionInfo;
import melnevex.libv3.ui.promotion.PromotionClickListener;
import melnevex.libv3.ui.promotion.PromotionView;

public class PromotionAdapter extends RecyclerView.Adapter {
    /**
     * Backing list read by position; getItemCount takes its size, so it must not be null.
     */
    private List<GetPromotionInfo> items;
    private Context context;
    private PromotionClickListener listener;

    public PromotionAdapter(List<GetPromotionInfo> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ViewHolder) holder, position);
    }

    /**
     * The viewType argument is ignored; every row gets a new PromotionView built from the
     * adapter's context.
     */
    public ViewHolder createHolder(ViewGroup parent, int viewType) {
        PromotionView view = new PromotionView(context);
        return new ViewHolder(view, this);
    }

    public void bindHolder(ViewHolder holder, int position) {
        PromotionView view = (PromotionView) holder.itemView;
        view.setPromotion(items.get(position));
        // Recorded so that a later click reports the row this holder shows now, not the row it was
        // first bound to.
        holder.position = position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Clicks are dropped until setOnItemClickListener supplies a listener.
     */
    public void onItemClick(View view, int position) {
        if (listener != null) {
            listener.onPromotionClick(view, position);
        }
    }

    public void setOnItemClickListener(PromotionClickListener listener) {
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        PromotionView itemView;
        /**
         * Stays 0 until the holder is first bound.
         */
        int position = 0;
        private PromotionAdapter adapter;

        public ViewHolder(View view, PromotionAdapter adapter) {
            super(view);
            this.adapter = adapter;
            itemView = (PromotionView) view;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            adapter.onItemClick(v, position);
        }
    }
}
