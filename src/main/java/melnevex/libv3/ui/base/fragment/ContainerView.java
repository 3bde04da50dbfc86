/*
 * A LinearLayout that, when built from code, inflates the view_container layout straight into
 * itself, so it is ready to add to any parent.
 */
package melnevex.libv3.ui.base.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import melnevex.libv3.R;

public class ContainerView extends LinearLayout
{
    public ContainerView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_container, this, true);
    }
}
