/*
 * Shows one magazine issue as a list item: its cover, title lines, an optional due date and a
 * download progress overlay. bindIssue fills the child views from a MagazineIssueInfo and moves
 * the single progressListener from the previously bound issue to the new one. It shows progress
 * only when the DownloadManager's current task is working on an issue with the same code. The
 * listener's onDownloadStarted posts a Runnable that re-reads the current task and updates the
 * ProgressButton, and onDownloadFinished hides the overlay. showProgress relies on bindIssue
 * having run first, because it uses the bound issueInfo.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.f2prateek.progressbutton.ProgressButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import melnevex.lib.DownloadManager;
import melnevex.lib.ImageOptions;
import melnevex.lib.R;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ui.bookmark.DownloadListener;
import melnevex.lib.ui.bookmark.ViewPairListener;
import melnevex.lib.ui.callback.issue.IssueItem;

public class MagazineIssueItemView extends LinearLayout {
  /**
   * Caches the child views found once in the constructor, so later binds do not have to look them
   * up again.
   */
  private IssueHolder holder;
  private DisplayImageOptions displayOptions;
  private MagazineIssueInfo issueInfo;

  private Handler handler = new Handler();
  private Runnable pendingUpdate;
  private ViewPairListener callback;

  /**
   * Static, so the cover size is shared by all instances, and each new instance overwrites it with
   * its own cover's layout size.
   */
  public static int coverWidth;

  public static int coverHeight;

  public MagazineIssueItemView(Context context) {
    super(context);
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.magazine_issue_item, this, true);

    displayOptions = ImageOptions.getInstance().getFadeOptions();

    if (holder == null) {
      holder = new IssueHolder();

      holder.cover = (ObMagazineImageView) findViewById(R.id.magazine_cover);
      // These are the layout param values from the inflated XML, so they are either pixel sizes or
      // the negative MATCH_PARENT or WRAP_CONTENT constants.
      coverWidth = holder.cover.getLayoutParams().width;
      coverHeight = holder.cover.getLayoutParams().height;

      holder.dueDateText = (TextView) findViewById(R.id.due_date_text);
      holder.titleText = (TextView) findViewById(R.id.title_text);
      holder.issueText = (TextView) findViewById(R.id.issue_name_text);
      holder.loadingBar = (ProgressBar) findViewById(R.id.loading_progress);

      holder.progressContainer = findViewById(R.id.download_progress_container);
      holder.closeButton = (ImageButton) holder.progressContainer.findViewById(R.id.cancel_download_button);
      // Cancelling stops whatever download the manager is running, then detaches this row's
      // listener from its bound issue so no later progress events reopen the overlay.
      holder.closeButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          DownloadManager.getInstance().stopCurrent();
          issueInfo.removeProgressDownloadCoverListener(progressListener);
          holder.progressContainer.setVisibility(View.INVISIBLE);
        }
      });

      holder.progressButton = (ProgressButton) holder.progressContainer.findViewById(R.id.download_progress_button);

      holder.progressButton.setProgressColor(Color.BLACK);

      Drawable checkDrawable = getResources().getDrawable(R.drawable.progress_button_icon);
      // The icon is made fully transparent and used for both pinned states, so the button only
      // draws its progress ring and toggling the pin never shows an icon.
      checkDrawable.setAlpha(0);

      holder.progressButton.setPinned(true);
      holder.progressButton.setUnpinnedDrawable(checkDrawable);
      holder.progressButton.setPinnedDrawable(checkDrawable);

      setTag(holder);
    } else {
      holder = (IssueHolder) getTag();
    }
  }

  /**
   * GONE removes the overlay from layout, whereas the other paths use INVISIBLE, which keeps its
   * space.
   */
  public void setProgressVisible(boolean isProgress) {
    if (isProgress) {
      holder.progressContainer.setVisibility(View.VISIBLE);
    } else {
      holder.progressContainer.setVisibility(View.GONE);
    }
  }

  /**
   * displayIssueMode non-zero puts the issue name in the title, and nextPrevCode 2 selects the
   * next arrow while any other value selects the previous arrow.
   */
  public void bindIssue(final MagazineIssueInfo newIssueInfo, ImageLoader imageLoader, boolean onlyMagazine,
      boolean reversMagazineName, boolean showArrows, int nextPrevCode, int displayIssueMode) {
 
    // A recycled row would otherwise keep receiving progress events for the issue it showed
    // before.
    if (issueInfo != null) {
      issueInfo.removeProgressDownloadCoverListener(progressListener);
    }

    // Issues are matched by code, and the listener is attached to the task's own IssueItem rather
    // than to newIssueInfo, because that object is the one receiving the download updates.
    if (DownloadManager.getInstance().getCurrentTask() != null
        && DownloadManager.getInstance().getCurrentTask().getCurrentIssue().getIssueCode().equals(newIssueInfo.getIssueCode())) {
      DownloadManager.getInstance().getCurrentTask()
          .getCurrentIssue()
          .setProgressDownloadCoverListener(progressListener);

      // The cover downloads before the content, so cover percent is shown first, and content
      // percent is shown only once the cover is done and the task reports ready.
      if (!newIssueInfo.isDownloadedCover()) {
        holder.progressContainer.setVisibility(View.VISIBLE);
        int percent = newIssueInfo.getCurrentCoverPercent();
        holder.progressButton.setProgress(percent);
      } else if (!newIssueInfo.isDownloadedContent()
          && DownloadManager.getInstance().getCurrentTask().isReady()) {
        holder.progressContainer.setVisibility(View.VISIBLE);

        int percent = newIssueInfo.getCurrentContentPercent();
        // Values above 100 are skipped, so the button keeps its last valid progress.
        if (percent <= 100) {
          holder.progressButton.setProgress(percent);
        }
      } else {
        holder.progressContainer.setVisibility(View.INVISIBLE);
      }
      requestLayout();
      invalidate();
    } else {
      // No matching download is running, so any listener left on this issue from an earlier bind
      // is dropped.
      newIssueInfo.removeProgressDownloadCoverListener(progressListener);

      holder.progressContainer.setVisibility(View.INVISIBLE);
    }

    ObMagazineImageView cover = holder.cover;

    // Clears the previous issue's bitmap so a recycled row does not flash the old cover while the
    // new one loads.
    cover.setImageBitmap(null);
    
    cover.setShowCorner(newIssueInfo.isSample());
    if (holder.dueDateText != null) {
      if (newIssueInfo.getDueDate() != null && !newIssueInfo.getDueDate().isEmpty()) {
        holder.dueDateText.setVisibility(View.VISIBLE);
        String dueDate = getResources().getString(R.string.due_date_label);
        dueDate = dueDate + " " + newIssueInfo.getDueDate();
        holder.dueDateText.setText(dueDate);
      } else {
        holder.dueDateText.setVisibility(View.GONE);
      }
    }
    // For example, mode 1 with showArrows true and nextPrevCode 2 shows only the issue name plus
    // the next arrow. Mode 0 with onlyMagazine true shows only the magazine name and hides the
    // arrows whatever showArrows says.
    if (displayIssueMode != 0) {
      holder.titleText.setText(newIssueInfo.getIssueName());
      holder.issueText.setVisibility(View.GONE);
      if (showArrows) {
        if (nextPrevCode == 2) {
          cover.enableNextArrow();
        } else {
          cover.enablePrevArrow();
        }
      } else {
        cover.hideArrows();
      }
      
    } else {
      if (onlyMagazine) {
        holder.titleText.setText(newIssueInfo.getMagazineName());

        if (holder.issueText.getVisibility() != View.GONE) holder.issueText.setVisibility(View.GONE);

        cover.hideArrows();
      } else {
        if (holder.issueText.getVisibility() != View.VISIBLE) holder.issueText.setVisibility(View.VISIBLE);
        holder.titleText.setText(newIssueInfo.getMagazineName());
        holder.issueText.setText(newIssueInfo.getIssueName());
        if (showArrows) {
          if (nextPrevCode == 2) {
            cover.enableNextArrow();
          } else {
            cover.enablePrevArrow();
          }
        } else {
          cover.hideArrows();
        }
      }
    }
    

    String localCoverPath = newIssueInfo.getCoverPath();
    String coverUrl = newIssueInfo.getCoverUrl();

    // Samples load their cover from the web, owned issues from the local file
    if (newIssueInfo.isSample()) {
      if (coverUrl != null && !coverUrl.isEmpty()) imageLoader.displayImage(coverUrl, cover);
    } else {
      if (localCoverPath != null && !localCoverPath.isEmpty()) {
        imageLoader.displayImage("enfile://" + localCoverPath, cover, displayOptions);
      }
    }

    if (holder.loadingBar.getVisibility() != View.GONE) holder.loadingBar.setVisibility(View.GONE);

    // This runs after the progress block on purpose: complete issues show the mark and always end
    // with the overlay hidden, overriding what was set above.
    if (!newIssueInfo.isCompleteInfo()) 
      cover.setShowMark(false);
    else {
      cover.setShowMark(true);
      holder.progressContainer.setVisibility(View.INVISIBLE);
    }
    
   

    // Assigned last, so the removal at the start of the next bind detaches from this issue.
    issueInfo = newIssueInfo;
  }

  /**
   * The listener is attached to the bound issue itself, not to the download task's copy.
   */
  public void showProgress() {
    holder.progressContainer.setVisibility(View.VISIBLE);
    holder.progressButton.setProgress(0);
    holder.progressButton.setMax(100);
    issueInfo.setProgressDownloadCoverListener(progressListener);
  }

  /**
   * Shared by every bind of this row, so adding and removing it by reference keeps at most the one
   * listener per row that the bind logic attaches.
   */
  private DownloadListener progressListener = new DownloadListener() {
    @Override
    public void onDownloadStarted() {
      Log.d("LYu.UpdateProgress.onRefresh", "update Info" + issueInfo.hashCode() + " itemviewCode "
          + MagazineIssueItemView.this.hashCode());

      // Each start notification cancels the update still waiting in the queue, so a burst of
      // notifications collapses into a single UI refresh.
      if (pendingUpdate != null) MagazineIssueItemView.this.removeCallbacks(pendingUpdate);

      pendingUpdate = new Runnable() {
        @Override
        public void run() {

          Log.d("LYu.UpdateProgress", "run update");

          // The runnable re-reads the live task state instead of trusting the notification, so it
          // reflects progress at the moment it runs.
          if (DownloadManager.getInstance() == null || DownloadManager.getInstance().getCurrentTask() == null)
            return;

          IssueItem updateInfo = DownloadManager.getInstance().getCurrentTask().getCurrentIssue();
          if (updateInfo == null) return;
          // The row may have been rebound to another issue since the post, so updates for a
          // different issue code are dropped.
          if (!updateInfo.getIssueCode().equals(issueInfo.getIssueCode())) return;

          if (!updateInfo.isDownloadedCover()) {
            Log.d("LYu.UpdateProgress", "onUpdate Cover" + updateInfo.getCurrentCoverPercent());

            holder.progressButton.setProgress(updateInfo.getCurrentCoverPercent());
            requestLayout();
            invalidate();
          } else {
            if (updateInfo.isDownloadedContent()) {
              Log.d("LYu.UpdateProgress", "end update");
              holder.progressContainer.setVisibility(View.INVISIBLE);
            } else {
              Log.d("LYu.UpdateProgress", "onUpdate Content" + updateInfo.getCurrentContentPercent());

              holder.progressContainer.setVisibility(View.VISIBLE);

              int percent = updateInfo.getCurrentContentPercent();
              if (percent <= 100) {
                holder.progressButton.setProgress(percent);

                requestLayout();
                invalidate();
              }
            }
          }
        }
      };

      // post queues the update on the view's message queue, so the views are changed on the UI
      // thread.
      MagazineIssueItemView.this.post(pendingUpdate);
    }

    @Override
    public void onDownloadFinished() {
      // Uses the Handler created with the view rather than the pending-update mechanism, so
      // finishing does not cancel a queued progress update.
      handler.post(new Runnable() {
        @Override
        public void run() {
          holder.progressContainer.setVisibility(View.INVISIBLE);
        }
      });
    }

  };

  public MagazineIssueInfo getIssueInfo() {
    return issueInfo;
  }

  public void setCallback(ViewPairListener callback) {
    this.callback = callback;
  }

  static class IssueHolder {
    private ObMagazineImageView cover;
    private TextView dueDateText;
    private TextView titleText;
    private TextView issueText;
    private ProgressBar loadingBar;
    private View progressContainer;
    private ImageButton closeButton;
    private ProgressButton progressButton;
  }
}
