/*
 * Builds a contact screen for one tab of a settings pager and keeps it for the life of the
 * fragment. onCreateView inflates the layout once and fills the email, device id, title and info
 * texts from resources and AppConfig. It attaches click handlers, hides each section and link
 * whose bool resource is false, and wraps the layout in a new FrameLayout with an 8 dp margin. The
 * shared link listener and the per-view listeners each turn a click into an Intent: an in-app
 * OpenWebView page, an ACTION_VIEW link, an email chooser or a phone call.
 */
package melnevex.libv3.ui.base.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import melnevex.libv3.R;
import melnevex.libv3.utilities.AppContextHolder;
import melnevex.libv3.utilities.OpenWebView;

public class ContactFragment extends Fragment {

    /**
     * Wrapper returned by onCreateView; while it is null the view tree has not been built, so this
     * field also serves as the build-once flag.
     */
    private FrameLayout container;
    /**
     * Inflated layout held inside container; every view lookup in onCreateView searches this tree.
     */
    private View rootView;
    /**
     * One listener shared by four link rows; it tells them apart by the clicked view's id, so a
     * row added to the layout needs its own branch here or its click does nothing.
     */
    private View.OnClickListener linkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent;
            String url;
            // Each of the first three branches reads a URL and a title string, passes both to
            // OpenWebView under the extra keys url and title, and starts it from the hosting
            // activity.
            if (v.getId() == R.id.link_first_page) {

                url = AppContextHolder.getStringRes(getActivity(), R.string.first_page_url);
                intent = new Intent(getActivity(), OpenWebView.class);
                intent.putExtra("url", url);
                intent.putExtra("title", AppContextHolder.getStringRes(getActivity(), R.string.first_page_title));
                getActivity().startActivity(intent);

            } else if (v.getId() == R.id.link_second_page) {

                url = AppContextHolder.getStringRes(getActivity(), R.string.second_page_url);
                intent = new Intent(getActivity(), OpenWebView.class);
                intent.putExtra("url", url);
                intent.putExtra("title", AppContextHolder.getStringRes(getActivity(), R.string.second_page_title));
                getActivity().startActivity(intent);

            } else if (v.getId() == R.id.tvPrivacyPolicy) {

                url = AppContextHolder.getStringRes(getActivity(), R.string.privacy_policy_url);
                intent = new Intent(getActivity(), OpenWebView.class);
                intent.putExtra("url", url);
                intent.putExtra("title", AppContextHolder.getStringRes(getActivity(), R.string.privacy_policy_title));
                getActivity().startActivity(intent);

            } else if (v.getId() == R.id.linkCopyright) {

                url = AppContextHolder.getStringRes(getActivity(), R.string.copyright_url);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(intent);
            }
        }
    };
    private TextView titleText;
    private TextView deviceIdText;
    private RelativeLayout termsLayout;
    private RelativeLayout policyLayout;
    private ImageView callIcon;
    private ImageView altCallIcon;
    private ImageView mailIcon;
    private TextView emailText;

    /**
     * Public no-argument constructor, which the framework uses when it recreates the fragment.
     */
    public ContactFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The view tree is built only once per fragment instance. Later calls return the same
        // wrapper, so listeners and visibility set here survive tab switches. The else branch
        // detaches the wrapper from its previous parent, if it still has one.
        if (this.container == null) {
            // attachToRoot is false because the layout is added to the private FrameLayout further
            // down, not to the pager's container.
            rootView = inflater.inflate(R.layout.fragment_contact, container, false);

            deviceIdText = (TextView) rootView.findViewById(R.id.text_device_id);
            titleText = (TextView) rootView.findViewById(R.id.text_title);
            termsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_terms);
            policyLayout = (RelativeLayout) rootView.findViewById(R.id.layout_policy);
            mailIcon = (ImageView) rootView.findViewById(R.id.image_mail);
            callIcon = (ImageView) rootView.findViewById(R.id.image_call);
            altCallIcon = (ImageView) rootView.findViewById(R.id.image_alt_call);
            emailText = (TextView) rootView.findViewById(R.id.text_email);

            // The shown address comes from the same contact_email resource that the mail icon's
            // mailto URI uses, so the two stay in step.
            emailText.setText(AppContextHolder.getStringRes(getActivity(), R.string.contact_email));

            // The terms and policy rows both open the contact_link_url resource through
            // ACTION_VIEW.
            termsLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppContextHolder.getStringRes(getActivity(), R.string.contact_link_url)));
                    startActivity(intent);
                }
            });

            policyLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppContextHolder.getStringRes(getActivity(), R.string.contact_link_url)));
                    startActivity(intent);
                }
            });

            mailIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject of email");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Body of email");
                    // The mailto: URI carries the address from contact_email; with ACTION_SENDTO
                    // it is what steers resolution toward mail apps.
                    emailIntent.setData(Uri.parse("mailto:" + AppContextHolder.getStringRes(getActivity(), R.string.contact_email)));
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // An ActivityNotFoundException from starting the chooser is turned into a
                    // short toast instead of propagating out of the click.
                    try {
                        startActivity(Intent.createChooser(emailIntent, "Send email via :"));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(),
                                "There are no email applications installed.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            callIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // ACTION_CALL asks to place the call directly rather than open the dialer; the
                    // URI is tel: followed by the contact_phone string.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + AppContextHolder.getStringRes(getActivity(), R.string.contact_phone)));
                    startActivity(intent);
                }
            });

            altCallIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same as the main call icon but with the contact_alt_phone number.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + AppContextHolder.getStringRes(getActivity(), R.string.contact_alt_phone)));
                    startActivity(intent);
                }
            });

            // One LayoutParams instance is given to both the wrapper and the inner layout, so the
            // margins set on it below apply to both views' params.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            // AppConfig.machineId is the same id the device list compares against to hide the
            // delete icon for this device.
            deviceIdText.setText(AppConfig.machineId);
            titleText.setText(R.string.contact_title);
            ((TextView) rootView.findViewById(R.id.text_info)).setText(R.string.contact_info);

            // The wrapper is built from the activity context, so this code needs the fragment to
            // be attached.
            this.container = new FrameLayout(getActivity());
            this.container.setLayoutParams(params);

            // Converts 8 dp to pixels for the current screen; at density 2.0 this is 16 px, and
            // the cast truncates, so at density 1.33 the 10.64 px result becomes 10.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            params.setMargins(margin, margin, margin, margin);
            rootView.setLayoutParams(params);

            rootView.setBackgroundResource(R.drawable.fragment_background);

            RelativeLayout link1 = (RelativeLayout) rootView.findViewById(R.id.link_first_page);
            RelativeLayout link2 = (RelativeLayout) rootView.findViewById(R.id.link_second_page);
            RelativeLayout link3 = (RelativeLayout) rootView.findViewById(R.id.tvPrivacyPolicy);
            RelativeLayout link4 = (RelativeLayout) rootView.findViewById(R.id.linkCopyright);

            // All four rows share linkClickListener, which dispatches on the row's id.
            link1.setOnClickListener(linkClickListener);
            link2.setOnClickListener(linkClickListener);
            link3.setOnClickListener(linkClickListener);
            link4.setOnClickListener(linkClickListener);

            LinearLayout section1 = (LinearLayout) rootView.findViewById(R.id.section_one);
            LinearLayout section2 = (LinearLayout) rootView.findViewById(R.id.section_two);
            RelativeLayout section3 = (RelativeLayout) rootView.findViewById(R.id.section_three);
            LinearLayout section4 = (LinearLayout) rootView.findViewById(R.id.section_four);
            LinearLayout section5 = (LinearLayout) rootView.findViewById(R.id.section_five);

            link1 = (RelativeLayout) rootView.findViewById(R.id.link_first_page);
            link2 = (RelativeLayout) rootView.findViewById(R.id.link_second_page);
            link3 = (RelativeLayout) rootView.findViewById(R.id.tvPrivacyPolicy);
            link4 = (RelativeLayout) rootView.findViewById(R.id.linkCopyright);

            // each section and link is shown only when its bool resource enables it
            if (!getResources().getBoolean(R.bool.show_section_one)) {
                section1.setVisibility(View.GONE);
            }
            if (!getResources().getBoolean(R.bool.show_section_two)) {
                section2.setVisibility(View.GONE);
            }
            if (!getResources().getBoolean(R.bool.show_section_three)) {
                section3.setVisibility(View.GONE);
            }
            if (!getResources().getBoolean(R.bool.show_section_four)) {
                section4.setVisibility(View.GONE);
            }
            if (!getResources().getBoolean(R.bool.show_section_five)) {
                section5.setVisibility(View.GONE);
            }

            // A link set to GONE takes no space and receives no clicks, so its branch in
            // linkClickListener is never reached.
            if (!getResources().getBoolean(R.bool.show_first_page)) {
                link1.setVisibility(View.GONE);
            }

            if (!getResources().getBoolean(R.bool.show_privacy_policy)) {
                link3.setVisibility(View.GONE);
            }
            if (!getResources().getBoolean(R.bool.show_second_page)) {
                link2.setVisibility(View.GONE);
            }
            if (!getResources().getBoolean(R.bool.show_copyright)) {
                link4.setVisibility(View.GONE);
            }
            // Only the first build reaches here; this wrapper is what the else branch returns on
            // every later call.
            this.container.addView(rootView);
            return this.container;

        } else {

            // reuse the cached view after detaching it from its previous parent
            View p = (View) this.container.getParent();
            if (p != null) {
                ((ViewGroup) p).removeView(this.container);
            }
            return this.container;
        }
    }

}
