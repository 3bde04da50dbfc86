/*
 * Fills the profile page from the current session's account and lets the user start an image pick
 * for the avatar. The click handler and onActivityResult are linked by REQUEST_PICK_IMAGE. The
 * click starts the pick on the hosting fragment, and a result reaches the listener only if it
 * carries that code. The listener then gets either the picked Uri or a cancel.
 */
package melnevex.libv3.ui.base.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.account.ProfileDetailInfo;
import melnevex.lib.v3.ui.picker.ImagePickListener;
import melnevex.libv3.R;

/**
 * The profile settings page UserProfileDialog slides in: shows the account's name and email and
 * lets the user pick a new avatar image. The picker is started from the parent dialog, which hands
 * its result back through onActivityResult; the outcome goes to the image-pick listener.
 */
public class EditProfileFragment extends Fragment {

    /**
     * Tags the image pick so onActivityResult can tell its result apart from other requests
     * reaching this fragment.
     */
    static final int REQUEST_PICK_IMAGE = 7301;

    private final ApiSpiceService spiceManager;
    private final Activity activity;
    private final ImagePickListener imagePickListener;

    public EditProfileFragment(ApiSpiceService spiceManager, Activity activity, ImagePickListener imagePickListener) {
        this.spiceManager = spiceManager;
        this.activity = activity;
        this.imagePickListener = imagePickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        // The profile is read once, when the view is created, so later account changes show only
        // after the view is rebuilt. With no profile detail, the name and email views keep the
        // layout's own text.
        ProfileDetailInfo profile = SessionManager.getInstance().getSession().getAccount().getProfileDetail();
        if (profile != null) {
            ((TextView) rootView.findViewById(R.id.edit_profile_name)).setText(profile.getFirstName() + "  " + profile.getLastName());
            ((TextView) rootView.findViewById(R.id.edit_profile_email)).setText(profile.getEmailAddress());
        }
        rootView.findViewById(R.id.edit_profile_avatar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                // When nested, the pick is started from the parent fragment, so the result lands
                // in the parent's onActivityResult and must be passed on from there. A fragment
                // without a parent receives the result directly.
                Fragment host = getParentFragment() != null ? getParentFragment() : EditProfileFragment.this;
                host.startActivityForResult(pick, REQUEST_PICK_IMAGE);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The base call runs first. Results with other request codes, or with no listener to tell,
        // stop here.
        if (requestCode != REQUEST_PICK_IMAGE || imagePickListener == null) {
            return;
        }
        // Only RESULT_OK with a content Uri counts as a pick. A cancel, a failed pick or a reply
        // without data is reported as cancelled, so each matching result produces exactly one
        // listener call.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            imagePickListener.onImagePicked(data.getData());
        } else {
            imagePickListener.onImagePickCancelled();
        }
    }
}
