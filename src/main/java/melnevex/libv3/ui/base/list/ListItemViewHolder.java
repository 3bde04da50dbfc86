/*
 * Base RecyclerView holder whose subclasses bind a view and a position; it keeps its own reference
 * to the row view.
 */
package melnevex.libv3.ui.base.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ListItemViewHolder extends RecyclerView.ViewHolder
{
	View itemView;

	public ListItemViewHolder( View v )
	{
		super( v );

		itemView = v;
	}

	public abstract void bindView( View view );
	public abstract void bindPosition( int position );
}
