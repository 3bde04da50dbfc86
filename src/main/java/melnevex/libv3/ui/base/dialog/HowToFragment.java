/*
 * Shows one page of a how-to walkthrough, choosing its layout, picture, text and button from a
 * page index and a page type. onCreateView inflates the layout and finds the views, and onStart
 * fills them, so onStart relies on those views being set first. When the string resource
 * self_book_folder differs from AppConfig.appFolderName, the page shows a single tutorial image.
 * Otherwise it shows a preview image and a styled HTML step description. In that HTML, each image
 * tag is resolved through getDrawable. The button moves to the next page through NextPageListener,
 * or on the last page calls the subclass's onStartPressed.
 */
package melnevex.libv3.ui.base.dialog;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import melnevex.lib.config.AppConfig;
import melnevex.libv3.R;

/**
 * Implements Html.ImageGetter so that Html.fromHtml can ask this fragment for the drawable behind
 * each img tag in the step texts; subclasses only supply onStartPressed.
 */
public abstract class HowToFragment extends Fragment implements Html.ImageGetter {

	private View rootView;
	/**
	 * Zero-based index into every image and HTML array used in onStart, so it must be 0 to 4 on
	 * the default-folder path (five previews and five texts) and 0 to 5 on the other path (six
	 * tutorial images).
	 */
	private int pageIndex;
	/**
	 * Value 1 selects the plain layout; any other value selects the layout with a button. The
	 * initial 1 is always overwritten by the constructor.
	 */
	private int pageType = 1;

	private final String highlightColor = "#FF3048";
	private final String stepOneHtml = "<img src ='img_num_how_to_melnevex_1.png'> LOGIN \u0e1c\u0e48\u0e32\u0e19 <img src ='img_facebook_how_to_melnevex.png' align=\"top\" ><FONT COLOR=\"#3b5998\"> Facebook </FONT> \u0e07\u0e48\u0e32\u0e22\u0e01\u0e27\u0e48\u0e32 \u0e21\u0e35\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c <FONT COLOR=\"#FF3048\">\u0e23\u0e31\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e1f\u0e23\u0e35\u0e17\u0e38\u0e01\u0e2a\u0e31\u0e1b\u0e14\u0e32\u0e2b\u0e4c</FONT>";
	private final String stepTwoHtml = "<img src ='img_num_how_to_melnevex_2.png'><FONT COLOR=\"#FF3048\"> \u0e40\u0e21\u0e19\u0e39\u0e14\u0e49\u0e32\u0e19\u0e02\u0e49\u0e32\u0e07 </FONT>\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e01\u0e14\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e40\u0e02\u0e49\u0e32\u0e14\u0e39 \u0e42\u0e1b\u0e23\u0e42\u0e21\u0e0a\u0e31\u0e48\u0e19\u0e2b\u0e23\u0e37\u0e2d\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e21\u0e27\u0e14\u0e2b\u0e21\u0e39\u0e48\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49";
	private final String stepThreeHtml = "<img src ='img_num_how_to_melnevex_3.png'> \u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e21\u0e27\u0e14\u0e2b\u0e21\u0e39\u0e48 <FONT COLOR=\"#FF3048\"> \u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d \u0e41\u0e21\u0e01\u0e01\u0e32\u0e0b\u0e35\u0e19 \u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e1e\u0e39\u0e14\u0e44\u0e14\u0e49 </FONT>\u0e17\u0e35\u0e48\u0e0a\u0e2d\u0e1a\u0e41\u0e25\u0e30\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16<FONT COLOR=\"#FF3048\"> \"\u0e01\u0e14 Follow\" </FONT>\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e15\u0e34\u0e14\u0e15\u0e32\u0e21";
	private final String stepFourHtml = "<img src ='img_num_how_to_melnevex_4.png'> \u0e15\u0e32\u0e21\u0e2b\u0e32\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d \u0e41\u0e21\u0e01\u0e01\u0e32\u0e0b\u0e35\u0e19 \u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e1e\u0e39\u0e14\u0e44\u0e14\u0e49 \u0e40\u0e25\u0e48\u0e21\u0e42\u0e1b\u0e23\u0e14 <FONT COLOR=\"#FF3048\"> \u0e44\u0e1b\u0e17\u0e35\u0e48\u0e1b\u0e38\u0e48\u0e21\u0e04\u0e49\u0e19\u0e2b\u0e32\u0e41\u0e25\u0e30\u0e1e\u0e34\u0e21\u0e1e\u0e4c\u0e0a\u0e37\u0e48\u0e2d\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d \u0e41\u0e21\u0e01\u0e01\u0e32\u0e0b\u0e35\u0e19 \u0e0a\u0e37\u0e48\u0e2d\u0e1c\u0e39\u0e49\u0e41\u0e15\u0e48\u0e07 \u0e44\u0e14\u0e49\u0e40\u0e25\u0e22 </FONT>";
	private final String stepFiveHtml = "<img src ='img_num_how_to_melnevex_5.png'> \u0e40\u0e08\u0e2d\u0e41\u0e25\u0e49\u0e27 \u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e17\u0e14\u0e25\u0e2d\u0e07\u0e2d\u0e48\u0e32\u0e19 \u0e2b\u0e23\u0e37\u0e2d\u0e1f\u0e31\u0e07\u0e01\u0e48\u0e2d\u0e19\u0e44\u0e14\u0e49 \u0e42\u0e14\u0e22\u0e01\u0e14\u0e17\u0e35\u0e48 <FONT COLOR=\"#FF3048\"> Preview \u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d </FONT>\u0e2b\u0e23\u0e37\u0e2d\u0e16\u0e49\u0e32\u0e16\u0e39\u0e01\u0e43\u0e08 <FONT COLOR=\"#FF3048\">\u0e01\u0e14\u0e1b\u0e38\u0e48\u0e21 Buy </FONT>\u0e0b\u0e37\u0e49\u0e2d\u0e44\u0e14\u0e49\u0e40\u0e25\u0e22";
	/**
	 * One HTML string per page, in the same order as previewImageIds; each starts with an img tag
	 * whose src is one of the names matched in getDrawable.
	 */
	private final String[] stepHtmlArray = { stepOneHtml,
			stepTwoHtml, stepThreeHtml,
			stepFourHtml, stepFiveHtml };

	/**
	 * May be null; the only use is behind a null check, so a missing listener just makes the next
	 * button do nothing.
	 */
	private final NextPageListener callback;

	public HowToFragment(int page, int pageType, NextPageListener cb) {
		this.callback = cb;
		pageIndex = page;
		this.pageType = pageType;
	}

	// ---------- VIEW ------------------------

	private ImageView imageView;
	private TextView descriptionText;
	private Button startButton;

	public static final int[] previewImageIds = { R.drawable.how_to_preview_1,
			R.drawable.how_to_preview_2, R.drawable.how_to_preview_3,
			R.drawable.how_to_preview_4, R.drawable.how_to_preview_5 };

	public static final int[] tutorialImageIds = { R.drawable.how_to_tutorial_1,
			R.drawable.how_to_tutorial_2, R.drawable.how_to_tutorial_3,
			R.drawable.how_to_tutorial_4, R.drawable.how_to_tutorial_5,
			R.drawable.how_to_tutorial_6 };

	public static final int[] buttonTutorialImageIds = { R.drawable.how_to_tutorial_button_1,
			R.drawable.how_to_tutorial_button_2, R.drawable.how_to_tutorial_button_3,
			R.drawable.how_to_tutorial_button_4, R.drawable.how_to_tutorial_button_5,
			R.drawable.how_to_tutorial_button_6 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// startButton is looked up only in the button layout, so it stays null for pageType 1.
		// Every use of it in onStart sits behind a check that pageType is not 1.
		if (pageType == 1) {
			rootView = inflater.inflate(R.layout.howto_fragment, container, false);
		} else {
			rootView = inflater.inflate(R.layout.howto_btn_fragment, container, false);
			startButton = (Button) rootView.findViewById(R.id.button1);
		}

		// Both layouts must contain textDescription and imageView ids, because these lookups run
		// for either page type.
		descriptionText = (TextView) rootView.findViewById(R.id.textDescription);
		imageView = (ImageView) rootView.findViewById(R.id.imageView);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Folder name differs from the default app folder: image-only pages
		if(!getResources().getString(R.string.self_book_folder).equals(AppConfig.appFolderName)){
            if(pageType == 1) {
                imageView.setImageResource(tutorialImageIds[pageIndex]);
            }else{
                imageView.setImageResource(buttonTutorialImageIds[pageIndex]);
                // Button choice for six tutorial pages: index 0 hides the button, index 5 shows
                // "Start", and indices 1 to 4 show a button that asks the callback for the next
                // page.
                if(pageIndex == 0){
                    startButton.setVisibility(View.GONE);
                }else if(pageIndex == tutorialImageIds.length - 1){
                    startButton.setVisibility(View.VISIBLE);
                    startButton.setText("Start");
                    startButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onStartPressed();
                        }
                    });
                }else{
                    startButton.setVisibility(View.VISIBLE);
                    startButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (callback != null) {
                                callback.onNextPage();
                            }
                        }
                    });
                }
            }
		}else {
			// Default app folder
			// Description html text
			imageView.setImageResource(previewImageIds[pageIndex]);
			// Html.fromHtml calls getDrawable once per img tag to build its image spans; no tag
			// handler is passed, so tags it does not know are dropped.
			Spanned html = Html.fromHtml(stepHtmlArray[pageIndex],
					this, null);
			descriptionText.setText(html);
			// For Google Play builds with pageType 2, Start appears only on index 4, the last
			// preview, and is hidden on the others. In other builds the button keeps the
			// visibility the layout gave it.
			if (AppConfig.isGooglePlayBuild()){
                if(pageType == 2){
                    if(pageIndex==previewImageIds.length-1) {
                        startButton.setVisibility(View.VISIBLE);
                        startButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onStartPressed();
                            }
                        });
                    }else{
                        startButton.setVisibility(View.GONE);
                    }
                }
			}
		}
	}

	@Override
	public Drawable getDrawable(String source) {
		int id = 0;
		if (source.equals("img_num_how_to_melnevex_1.png")) {
			id = R.drawable.how_to_number_1;
		}
		if (source.equals("img_num_how_to_melnevex_2.png")) {
			id = R.drawable.how_to_number_2;
		}
		if (source.equals("img_num_how_to_melnevex_3.png")) {
			id = R.drawable.how_to_number_3;
		}
		if (source.equals("img_num_how_to_melnevex_4.png")) {
			id = R.drawable.how_to_number_4;
		}
		if (source.equals("img_num_how_to_melnevex_5.png")) {
			id = R.drawable.how_to_number_5;
		}
		if (source.equals("img_facebook_how_to_melnevex.png")) {
			id = R.drawable.how_to_facebook;
		}
		LevelListDrawable d = new LevelListDrawable();
		Drawable empty = getResources().getDrawable(id);
		d.addLevel(0, 0, empty);
		d.setBounds(0, 0, empty.getIntrinsicWidth(),
				empty.getIntrinsicHeight());
		return d;
	}

    /**
     * Called by the Start button on the last page on both display paths; the subclass decides what
     * starting means.
     */
    public abstract void onStartPressed();
	

}
