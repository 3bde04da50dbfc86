/*
 * Lists the logged-in user's subscriptions, showing each magazine name with its remaining count.
 * The view tree is built once in onCreateView and wrapped in a FrameLayout, and bindViews creates
 * an adapter whose getView and getCount read the subscriptions field rather than the adapter's
 * stored list. onStart calls loadSubscriptions when logged in. That method either takes the
 * already loaded list from UserDataManager or shows the cached holder value while fetching, and
 * each path reassigns the field and calls notifyDataSetChanged.
 */
package melnevex.libv3.ui.base.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.UserSubscriptionInfo;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.UserDataManager;
import melnevex.lib.download.UserSubscriptionListener;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.R;

public class SubscriptionFragment extends Fragment {

    private FrameLayout container;
    private View rootView;
    private ListView listView;
    /**
     * Built in bindViews; loadSubscriptions calls notifyDataSetChanged on it, so onCreateView must
     * have run first.
     */
    private ArrayAdapter<UserSubscriptionInfo> adapter;
    /**
     * Loading reassigns this field instead of changing the list in place, which is why the
     * adapter's overrides read the field and not the list given to the constructor.
     */
    private List<UserSubscriptionInfo> subscriptions = new ArrayList<UserSubscriptionInfo>();

    public SubscriptionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        if (this.container == null) {
            rootView = inflater.inflate(R.layout.fragment_subscription, container, false);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            this.container = new FrameLayout(getActivity());
            this.container.setLayoutParams(params);

            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
                    .getDisplayMetrics());
            params.setMargins(margin, margin, margin, margin);
            rootView.setLayoutParams(params);

            rootView.setBackgroundResource(R.drawable.fragment_background);

            bindViews(rootView);

            this.container.addView(rootView);
            return this.container;

        } else {

            View p = (View) this.container.getParent();
            if (p != null) {
                ((ViewGroup) p).removeView(this.container);
            }
            return this.container;
        }

    }

    private void bindViews(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.list_subscriptions);
        // ArrayAdapter receives the initial list, but getView and getCount use the field, so a
        // reassigned list shows up after notifyDataSetChanged.
        adapter = new ArrayAdapter<UserSubscriptionInfo>(getActivity(), 0, subscriptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                UserSubscriptionInfo subscription = subscriptions.get(position);
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_subscription, null, true);
                }

                TextView title = (TextView) convertView.findViewById(R.id.text_magazine_name);
                TextView num = (TextView) convertView.findViewById(R.id.text_remaining);
                title.setText(subscription.getMagazineName());
                // Concatenating with an empty string picks the CharSequence overload of setText
                // whatever type getRemaining returns, so a value of 3 is shown as the text 3.
                num.setText("" + subscription.getRemaining());

                return convertView;
            }

            @Override
            public int getCount() {
                return subscriptions.size();
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Subscriptions are loaded only for a logged-in session; otherwise the list keeps its
        // current contents.
        if (SessionManager.getInstance().getSession().isLoggedIn()) {
            loadSubscriptions();
        }
    }

    private void loadSubscriptions() {
        if (SessionManager.getInstance().getSession().isLoggedIn()) {
            UserDataManager udm = AppSession.getInstance().getCurrentUser();
            // isSubscriptionsLoaded decides the path: loaded data is taken straight from the
            // UserDataManager; otherwise a fetch is started.
            if (!udm.isSubscriptionsLoaded()) {
                // show the cached list until the fresh one arrives
                subscriptions = (List) udm.getAccountService().getDataHolder().getValue();
                // The callback swaps in the fetched list and refreshes the adapter, so the rows
                // change from the cached values to the fetched ones.
                udm.fetchSubscriptions(getActivity(), new UserSubscriptionListener() {

                    @Override
                    public void onUserSubscriptions(List<UserSubscriptionInfo> data) {
                        subscriptions = data;
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                // Already loaded data is used directly, with no request.
                subscriptions = udm.getSubscriptions();
                adapter.notifyDataSetChanged();
            }
        }
    }
}
