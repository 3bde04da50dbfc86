/*
 * Shows offline storage usage for the current user as an expandable list whose first row is a
 * settings card and whose other rows are downloaded items, each with a tick icon and a delete
 * badge. The switches and the cache limit are stored in per-user library preferences keyed by the
 * session account's user id. The seek bars map slider progress to megabytes offset by
 * storageManager.maxCacheMb. Loading goes through storageManager.loadLibraryItems with a
 * UsageItemCallback: clear prepares the card, setItems rebuilds groups behind the settings row,
 * and setTotalSize applies the measured size through updateStorage. Set Limit measures the cache
 * and, above the limit, trims it in an AsyncTaskRunner before reloading through refreshData.
 */
package melnevex.libv3.ui.base.fragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppDateUtils;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.account.LibraryIssue;
import melnevex.lib.ui.bookmark.ProgressListener;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.v3.download.adapter.usage.MagazineUsageItem;
import melnevex.lib.v3.download.adapter.usage.UsageItem;
import melnevex.lib.v3.download.adapter.usage.UsageItemCallback;
import melnevex.lib.v3.util.AsyncTaskRunner;
import melnevex.lib.v3.util.LibraryManager;
import melnevex.libv3.R;
import melnevex.libv3.SwipeDetector;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.custom.PopupDialog;
import melnevex.libv3.utilities.AppContextHolder;
import melnevex.libv3.utilities.OfflineStorageManager;

public class StorageUsageFragment extends Fragment
{
  /**
   * Built by createAdapter, which reads groups directly; every change to groups is followed by
   * notify calls on this adapter.
   */
  private BaseExpandableListAdapter adapter;
  private ImageLoader imageLoader = ImageLoader.getInstance();
  /**
   * Touch helper handed to each usage row, and also used to slide a row back after its item has
   * been removed.
   */
  private SwipeDetector listStateHelper = new SwipeDetector();
  private ExpandableListView listView;
  /**
   * Wrapper built on the first onCreateView and reused afterwards, so the list, the adapter and
   * the settings widgets held in fields outlive a recreated fragment view.
   */
  private FrameLayout container;
  private View rootView;

  private final String logTag = "FragmentQuickSettingStorageUsage ";

  private TextView totalText, freeText, usedText, emptyText, limitText;
  private OfflineStorageManager storageManager;
  /**
   * Rows of the list. Index 0 is a placeholder MagazineUsageItem with download state 0 that
   * renders as the settings card, and each rebuild re-adds it before the loaded items.
   */
  private List<UsageItem> groups = new ArrayList<>();
  private int position = 0;
  private SeekBar usageSeekBar, limitSeekBar;
  private Switch askDeleteSwitch, autoDeleteSwitch;
  private LinearLayout loadingLayout;
  /**
   * Last size delivered to the Set Limit listener, compared against selectedLimitBytes.
   */
  private long usedBytes;
  /**
   * Limit captured when Set Limit is tapped: the stored limit in MB times bytesPerMb.
   */
  private long selectedLimitBytes;
  private LoadingDialogHelper progressDialog;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    progressDialog = new LoadingDialogHelper(getActivity());
    // The singleton is fetched before any view exists because binding the settings card, loading,
    // trimming, ticking and deleting all go through it.
    storageManager = OfflineStorageManager.getInstance();
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Only the first call inflates and builds the list; later calls hand back the same container
    // with its existing state.
    if (this.container == null)
    {
      rootView = inflater.inflate(R.layout.fragment_storage_usage, container, false);

      initList(rootView);

      setupContainer();
      this.container.addView(rootView);

      return this.container;
    }
    else
    {
      // A view can have only one parent, so the cached container is detached from its previous
      // parent before the framework attaches it again; adding it while still attached would throw.
      ViewGroup parent = (ViewGroup) this.container.getParent();
      if (parent != null) parent.removeView(this.container);
      return this.container;
    }
  }

  private void setupContainer()
  {
    // One LayoutParams instance is applied to both the container and the inflated layout; its 8dp
    // margins inset the card-backgrounded layout inside the full-size frame.
    FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);
    container = new FrameLayout(getActivity());
    container.setLayoutParams(fl);

    // Converts 8dp to pixels for the current screen density, e.g. 16 at a density of 2.0; the cast
    // drops any fraction.
    float d = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
    int m = (int) d;
    fl.setMargins(m, m, m, m);

    rootView.setLayoutParams(fl);
    rootView.setBackgroundResource(R.drawable.card_background);
  }

  private void initList(View v)
  {
    listView = (ExpandableListView) v.findViewById(R.id.usageList);
    // A transparent drawable replaces the default expand arrow on group rows.
    listView.setGroupIndicator(new ColorDrawable(this.getResources().getColor(android.R.color.transparent)));
    setupGroupClickListener();
    emptyText = (TextView) v.findViewById(R.id.emptyText);
    adapter = createAdapter();
    listView.setAdapter(adapter);
    listStateHelper.setListView(listView);

    // Seeds the settings row so the card can render before any items have loaded.
    final MagazineUsageItem groupItem = new MagazineUsageItem();
    groups.clear();
    groupItem.setDownloadState(0);
    groups.add(groupItem);
  }

  private void setupGroupClickListener()
  {
    // Consuming every group click keeps rows from expanding or collapsing, so taps reach only the
    // icons and touch handlers inside each row.
    listView.setOnGroupClickListener(new ExpandableListView
        .OnGroupClickListener()
    {
      @Override
      public boolean onGroupClick(ExpandableListView expandableListView, View view, int position, long l)
      {
        return true;
      }
    });
  }

  private BaseExpandableListAdapter createAdapter()
  {
    return new
        BaseExpandableListAdapter()
        {
          @Override
          public Object getChild(int parentPosition, int childPosition)
          {
            return getChildItem(parentPosition, childPosition);
          }

          @Override
          public Object getGroup(int parentPosition)
          {
            return getGroupItem(parentPosition);
          }

          public UsageItem getChildItem(int parentPosition, int childPosition)
          {
            // Children come from the group item itself; getChildrenCount reports the size of the
            // same list, which bounds the indexes the list view asks for.
            UsageItem item = groups.get(parentPosition)
                .getChildren().get(childPosition);

            return item;
          }

          @Override
          public long getChildId(int parentPosition, int childPosition)
          {
            return childPosition;
          }

          @Override
          public View getChildView(int parentPosition, int childPosition, boolean b, View view, ViewGroup viewGroup)
          {
            return null;
          }

          @Override
          public int getChildTypeCount()
          {
            return 1;
          }

          @Override
          public int getChildrenCount(int i)
          {
            return groups.get(i).getChildren().size();
          }

          public UsageItem getGroupItem(int position)
          {
            return groups.get(position);
          }

          @Override
          public int getGroupCount()
          {
            return groups.size();
          }

          @Override
          public long getGroupId(int i)
          {
            return i;
          }

          @Override
          public View getGroupView(int position, boolean isExpanded,
                                   View itemView, ViewGroup viewGroup)
          {
            UsageItem item;
            UsageItemView v;
            ImageView tick, del;
            // The row's download state doubles as its view type, so a recycled itemView always
            // comes from a row of the same state and can be cast straight to that kind of view.
            switch (getGroupType(position))
            {
              case 0:
                // Settings widgets are bound only when the card is first created; a recycled card
                // keeps its listeners and the field references set by bindSettingViews.
                if (itemView == null)
                {
                  itemView = new
                      ContainerView(getActivity());
                  bindSettingViews(itemView);
                }

                break;
              case 1:
                item = getGroupItem(position);

                if (itemView == null)
                {
                  itemView =
                      new UsageItemView(getActivity(), imageLoader);
                }

                // Recycled usage rows are rebound each time, which re-attaches the touch helper
                // and the tick and delete listeners for the item now shown.
                v = (UsageItemView) itemView;
                v.bindItem(item);
                tick = (ImageView) v.findViewById(R.id.checkIcon);
                del = (ImageView) v.findViewById(R.id.deleteIcon);
                v.setTouchListener(listStateHelper);

                setupCheckIcon(item, tick);
                setupDeleteClick(item, v);
                break;
              case 2:
                item = getGroupItem(position);
                if (itemView == null)
                  itemView =
                      new UsageItemView(getActivity(),
                          imageLoader);

                v = (UsageItemView) itemView;
                v.bindItem(item);
                ImageView commercial = (ImageView) v.findViewById(R.id.commercialIcon);
                ImageView dummy = (ImageView) v.findViewById(R.id.checkIcon);
                tick = (ImageView) v.findViewById(R.id.deleteIcon);

                // State-2 rows hide the commercial icon and clear its listener, while the
                // checkIcon view still drives the item's tick setting.
                commercial.setVisibility(View.GONE);
                commercial.setOnClickListener(null);
                v.setTouchListener(listStateHelper);

                setupCheckIcon(item, dummy);
                setupDeleteClick(item, v);
                break;
              case 3:
                item = getGroupItem(position);
                // Title rows show only the item's title, inflated from item_group_main.
                if (itemView == null)
                  itemView =
                      getActivity().getLayoutInflater().inflate
                          (R.layout.item_group_main, null);

                ((TextView) itemView.findViewById(R.id.itemGroupMainTitle)).setText(item.getTitle
                    ());
                break;
            }

            return itemView;
          }

          @Override
          public boolean hasStableIds()
          {
            return false;
          }

          @Override
          public boolean isChildSelectable(int i, int i1)
          {
            return true;
          }

          @Override
          public int getGroupTypeCount()
          {
            //0 - settings page, 1 and 2 - usage items, 3 - title row
            return 4;
          }

          @Override
          public int getGroupType(int position)
          {
            // Must stay between 0 and 3 to fit getGroupTypeCount.
            return groups.get(position).getDownloadState();
          }
        };
  }

  /**
   * Stores the card's widgets in fields that loadStorageInfo, the seek bar listeners and
   * refreshData all write to, so it must run before any of them; it also starts loadStorageInfo
   * and setupSeekBars itself.
   */
  private void bindSettingViews(final View itemView)
  {
    usedText = (TextView) itemView.findViewById(R.id.usedText);
    totalText = (TextView) itemView.findViewById(R.id.totalText);
    freeText = (TextView) itemView.findViewById(R.id.freeText);
    limitText = (TextView) itemView.findViewById(R.id.limitText);
    usageSeekBar = (SeekBar) itemView.findViewById(R.id.usageSeekBar);
    limitSeekBar = (SeekBar) itemView.findViewById(R.id.limitSeekBar);

    // Tints the limit bar's progress drawable grey with SRC_IN, keeping its shape and alpha.
    limitSeekBar.getProgressDrawable().setColorFilter(Color.parseColor("#A9A9A9"), PorterDuff.Mode.SRC_IN);

    loadingLayout = (LinearLayout) itemView.findViewById(R.id.loadingLayout);
    usedText.setText(AppContextHolder.getStringRes(getActivity(), R.string.settingsCacheSpaceUsed) + ": - ");

    askDeleteSwitch = (Switch) itemView.findViewById(R.id.askDeleteSwitch);
    autoDeleteSwitch = (Switch) itemView.findViewById(R.id.autoDeleteSwitch);

    CompoundButton.OnCheckedChangeListener onCheckedListener = new CompoundButton
        .OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b)
      {
        // One listener serves both switches. The view id picks which per-user preference is
        // written, and commit stores it synchronously.
        if (compoundButton.getId() == askDeleteSwitch.getId())
        {
          AppDateUtils.getLibraryPreferences(getActivity(), SessionManager.getInstance().getSession().getAccount().getUserId())
              .edit().putBoolean("key_user_storage_ask_before_delete", b).commit();
        }
        else if (compoundButton.getId() == autoDeleteSwitch.getId())
        {
          AppDateUtils.getLibraryPreferences(getActivity(), SessionManager.getInstance().getSession().getAccount().getUserId())
              .edit().putBoolean("key_user_storage_auto_delete", b).commit();

          // Turning auto delete on fades in autoDeleteLayout, and turning it off hides that layout
          // at once.
          animateLayout(b, itemView);
        }

        compoundButton.setChecked(b);
      }
    };

    // Initial states are set before the listener is attached, so restoring them writes nothing
    // back to preferences and runs no animation.
    askDeleteSwitch.setChecked(isAskBeforeDelete());
    autoDeleteSwitch.setChecked(isAutoDelete());
    askDeleteSwitch.setOnCheckedChangeListener(onCheckedListener);
    autoDeleteSwitch.setOnCheckedChangeListener(onCheckedListener);

    Button setLimitBtn = (Button) itemView.findViewById(R.id.setLimitButton);
    final ProgressBar bar = (ProgressBar) itemView.findViewById(R.id.setLimitProgress);
    // computeCacheSize reports through this listener: onUpdate shows the spinner, and onUpdateAt
    // delivers the measured cache size in bytes.
    final ProgressListener progressListener = new ProgressListener()
    {
      @Override
      public void onUpdateAt(long o)
      {
        // Skips all work if the measurement arrives after the fragment has been detached, when
        // getActivity may return null.
        if (isAdded())
        {
          // Recomputed only for the dialog text; the comparison below uses selectedLimitBytes from
          // the button tap. With a stored limit of 2000 MB, any measured size above 2000 times
          // bytesPerMb leads to trimming.
          int gb = getStorageLimit();
          long selectedBytes = storageManager.bytesPerMb * gb;

          bar.setVisibility(View.GONE);

          usedBytes = o;

          if (usedBytes > selectedLimitBytes)
          {
            // With ask-before-delete on, trimming waits for the user to confirm; with it off,
            // trimming starts at once.
            if (isAskBeforeDelete())
            {
              if (getActivity() != null)
              {
                DialogHelper.showDialog(getActivity(), true,
                    AppContextHolder.getStringRes(getActivity(), R.string.cacheLimitTitle) + "!",
                    AppContextHolder.getStringRes(getActivity(), R.string.cacheLimitMessage) + " " +
                        Formatter.formatFileSize(
                            getActivity(), selectedBytes) + " " + AppContextHolder.getStringRes(getActivity(),
                        R.string.cacheLimitMessageEnd),
                    AppContextHolder.getStringRes(getActivity(), R.string.dialogConfirm),
                    AppContextHolder.getStringRes(getActivity(), R.string.dialogCancel),
                    true,
                    true,
                    new DialogHelper.PrimaryCallback()
                    {
                      @Override
                      public void onSelected()
                      {
                        showClearDialog();
                      }
                    }, null);
              }
            }
            else showClearDialog();
          }

        }
      }

      @Override
      public void onUpdate()
      {
        bar.setVisibility(View.VISIBLE);
      }
    };

    setLimitBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // selectedLimitBytes must be set before computeCacheSize starts, because the listener
        // compares the result against it.
        int gb = getStorageLimit();
        selectedLimitBytes = gb * OfflineStorageManager.getInstance().bytesPerMb;
        storageManager.computeCacheSize(progressListener);
      }
    });

    animateLayout(isAutoDelete(), itemView);

    loadStorageInfo();
    setupSeekBars();
  }

  /**
   * Runs trimCacheToLimit through AsyncTaskRunner. onStart shows a PopupDialog and onWork trims.
   * onComplete, only while the fragment is still added, reloads this list, asks storageManager to
   * refresh the library fragments and dismisses the popup.
   */
  private void showClearDialog()
  {
    AsyncTaskRunner.TaskListener asyncListener = new AsyncTaskRunner.TaskListener()
    {
      // Kept between onStart and onComplete so that the same popup can be dismissed.
      PopupDialog dialog;

      @Override
      public void onStart()
      {
        dialog = new PopupDialog(getActivity());
        dialog.show();
      }

      @Override
      public void onComplete()
      {
        if (isAdded())
        {
          refreshData();
          storageManager.refreshLibraryFragments();
          dialog.dismiss();
        }
      }

      @Override
      public void onWork()
      {
        OfflineStorageManager.getInstance().trimCacheToLimit();
      }
    };

    AsyncTaskRunner runner = new AsyncTaskRunner();
    runner.execute(asyncListener);
  }

  /**
   * Slider progress p means a limit of p + maxCacheMb MB, so the slider's zero is the minimum
   * limit. With maxCacheMb at 500 and progress at 1500, usageSeekBar moves to 2000 and 2000 is
   * stored as the limit.
   */
  private void setupSeekBars()
  {
    limitSeekBar.setOnSeekBarChangeListener(new SeekBar
        .OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged
          (SeekBar seekBar, int progress, boolean dunno)
      {
        // Mirrors the chosen limit onto the usage bar, whose scale starts at zero MB instead of at
        // the minimum.
        usageSeekBar.setProgress((int)
            (progress + OfflineStorageManager.getInstance().maxCacheMb));

        // While dragging, the label is reformatted only on multiples of 5; onStopTrackingTouch
        // writes the exact value.
        if (progress % 5 == 0)
          limitText.setText(
              "" + Formatter.formatFileSize(getActivity(), progress * OfflineStorageManager.getInstance().bytesPerMb +
                  OfflineStorageManager.getInstance().maxCacheBytes
              )
          );
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
        limitText.setText(
            "" + Formatter.formatFileSize(getActivity(),
                (seekBar.getProgress() * OfflineStorageManager.getInstance().bytesPerMb) +
                    storageManager.maxCacheBytes
            )
        );

        usageSeekBar.setProgress((int) (seekBar.getProgress() +
            storageManager.maxCacheMb));

        // Only the released value is saved, in MB and including the maxCacheMb offset;
        // getStorageLimit reads it back.
        AppDateUtils.getLibraryPreferences(getActivity(),
            SessionManager.getInstance().getSession().getAccount().getUserId())
            .edit().putInt("key_user_storage_limit", (int)
            (seekBar.getProgress() + OfflineStorageManager.getInstance().maxCacheMb))
            .commit();
        Log.i(logTag, "putInt limit is" + seekBar.getProgress());
      }
    });

    //the usage bar is display-only, so it swallows all touches
    usageSeekBar.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent)
      {
        return true;
      }
    });
  }

  private void animateLayout(boolean expand, View v)
  {
    Animation alpha;
    LinearLayout layout = (LinearLayout) v.findViewById(R.id.autoDeleteLayout);

    if (expand)
    {
      // The fade-in comes from the platform's animation resources; hiding has no animation.
      alpha = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
      layout.startAnimation(alpha);
      layout.setVisibility(View.VISIBLE);
    }
    else
    {
      layout.setVisibility(View.GONE);
    }
  }

  private void loadStorageInfo()
  {
    // Reads the minimum limit, 500 MB if none is stored, into storageManager.maxCacheMb before
    // loading, because the slider ranges computed in clear subtract it.
    storageManager.maxCacheMb = AppDateUtils.getLibraryPreferences(getActivity(),
        SessionManager.getInstance().getSession().getAccount().getUserId())
        .getLong("key_user_storage_min_data_limit", 500);
    storageManager.loadLibraryItems(new
        UsageItemCallback()
    {
      // Folder names gathered in clear; setTotalSize shows emptyText when none were found.
      List<String> cachedFolders = new ArrayList<>();
      long totalBytes, usedBytes, totalMb, usedMb, sliderMax;
      // Read once, when the callback is built. clear and setTotalSize both use this captured value
      // and savedLimitBytes, even after updateStorage has rewritten the stored limit.
      int savedLimitMb = AppDateUtils.getLibraryPreferences(getActivity(),
          SessionManager.getInstance().getSession().getAccount().getUserId())
          .getInt("key_user_storage_limit", -1);
      long savedLimitBytes = (savedLimitMb) * storageManager.bytesPerMb;

      @Override
      public void clear()
      {
        // Disables the list and shows the loading layout, which setTotalSize hides again once the
        // size arrives.
        listView.setEnabled(false);
        loadingLayout.setVisibility(View.VISIBLE);

        // Starts from the last stored used size, 0 if none, so the bars have a value before the
        // real size is measured.
        usedBytes =
            AppDateUtils.getLibraryPreferences(getActivity(),
                SessionManager.getInstance().getSession().getAccount()
                    .getUserId()).getLong("key_user_storage_cache_space_used", 0);

        usedMb = usedBytes / storageManager.bytesPerMb;

        cachedFolders.addAll(storageManager.listMagazineFolders());
        cachedFolders.addAll(storageManager.listBookFolders());
        cachedFolders.addAll(storageManager.listAudioFolders());
        cachedFolders.addAll(storageManager.listEpubFolders());

        // totalBytes is the space available on external storage, not the device's capacity; the
        // usage bar's maximum adds the used cache to it.
        totalBytes = LibraryManager.rebuildContent().getAvailableBytes(Environment
            .getExternalStorageDirectory().getPath());
        totalMb = totalBytes / storageManager.bytesPerMb;

        // The limit slider covers the range from maxCacheMb up to free plus used. With 8000 MB
        // free, 1000 MB used and maxCacheMb at 500, limitSeekBar's maximum is 8500, usageSeekBar's
        // maximum is 9000 and its secondary progress shows 1000.
        sliderMax = totalMb + usedMb -
            storageManager.maxCacheMb;

        limitSeekBar.setMax((int) sliderMax);

        usageSeekBar.setMax((int) (totalMb + usedMb));

        usageSeekBar.setSecondaryProgress((int)
            usedMb);

        // A stored limit moves both bars to it; e.g. 2000 MB gives limit progress 1500 when
        // maxCacheMb is 500. With none stored (-1), the label shows the minimum, and that minimum
        // becomes the stored limit.
        if (savedLimitMb > -1)
        {
          limitSeekBar.setProgress((int) (savedLimitMb -
              storageManager.maxCacheMb));

          usageSeekBar.setProgress((int) (limitSeekBar.getProgress() +
              storageManager.maxCacheMb));

          limitText.setText(
              "" + Formatter.formatFileSize(getActivity(), savedLimitBytes));
        }
        else
        {
          limitText.setText(
              "" + Formatter.formatFileSize(getActivity(), storageManager.maxCacheBytes));

          AppDateUtils.getLibraryPreferences(getActivity(), SessionManager.getInstance().getSession().getAccount().getUserId())
              .edit().putInt("key_user_storage_limit", (int) storageManager.maxCacheMb)
              .commit();
        }

        // A used size of 0 shows the caption with a dash instead of a formatted size.
        if (usedBytes > 0)
        {
          usedText.setText(Formatter.formatFileSize(getActivity(), usedBytes));
        }
        else
        {
          usedText.setText(AppContextHolder.getStringRes(getActivity(), R.string.settingsCacheSpaceUsed)
              + ": - ");
        }

        if (savedLimitMb == -1)
        {
          AppDateUtils.getLibraryPreferences(getActivity(), SessionManager.getInstance().getSession().getAccount().getUserId())
              .edit().putInt("key_user_storage_limit", (int) storageManager.maxCacheMb)
              .commit();
        }

        String totalText = Formatter.formatFileSize(getActivity(), totalBytes);

        StorageUsageFragment.this.totalText.setText(totalText);
        // freeText shows the minimum limit, maxCacheBytes, not the available space.
        freeText.setText(
            "" + Formatter.formatFileSize(getActivity(), storageManager.maxCacheBytes));
      }

      @Override
      public void setItems(List<UsageItem> items)
      {
        // Skipped when detached. Otherwise groups is rebuilt with a fresh settings row first, so
        // the card stays at index 0, and the adapter re-queries every row.
        if (isAdded())
        {
          groups.clear();
          final MagazineUsageItem groupItem = new MagazineUsageItem();
          groupItem.setDownloadState(0);
          groups.add(groupItem);

          groups.addAll(items);

          adapter.notifyDataSetInvalidated();
          adapter.notifyDataSetChanged();

          listView.setEnabled(true);
        }
      }

      @Override
      public void setTotalSize(long o)
      {
        // updateStorage runs first because it rewrites the stored limit and recomputes maxCacheMb,
        // which the slider ranges below subtract.
        if (isAdded())
        {
          loadingLayout.setVisibility(View.GONE);
          usedBytes = o;
          usedMb = usedBytes / storageManager.bytesPerMb;
          updateStorage(usedMb);

          sliderMax = totalMb + usedMb -
              storageManager.maxCacheMb;

          limitSeekBar.setMax((int) sliderMax);

          usageSeekBar.setMax((int) (totalMb + usedMb));

          usageSeekBar.setSecondaryProgress((int)
              usedMb);

          if (savedLimitMb > -1)
          {
            limitSeekBar.setProgress((int) (savedLimitMb -
                storageManager.maxCacheMb));

            usageSeekBar.setProgress((int) (limitSeekBar.getProgress() +
                storageManager.maxCacheMb));

            limitText.setText(
                "" + Formatter.formatFileSize(getActivity(), savedLimitBytes));
          }
          else
          {
            limitText.setText(
                "" +
                    Formatter.formatFileSize(getActivity(), storageManager
                        .maxCacheBytes));

            AppDateUtils.getLibraryPreferences(getActivity(), SessionManager.getInstance().getSession().getAccount().getUserId())
                .edit().putInt("key_user_storage_limit", (int) storageManager.maxCacheMb)
                .commit();
          }

          // cachedFolders was filled in clear, so an empty storage shows emptyText even though the
          // settings row is still listed.
          if (cachedFolders.size() == 0)
          {
            StorageUsageFragment.this.emptyText.setVisibility(View.VISIBLE);
          }
          else
          {
            StorageUsageFragment.this.emptyText.setVisibility(View.GONE);
          }

          if (usedBytes > 0)
          {
            usedText.setText(Formatter.formatFileSize(getActivity(), usedBytes));
          }
          else
          {
            usedText.setText(AppContextHolder.getStringRes(getActivity(), R.string.settingsCacheSpaceUsed)
                + ": - ");
          }
        }
      }
    });
  }

  /**
   * Clamps the stored limit to the measured space and sets the minimum limit to the free space,
   * capped at 500 MB, then loads that minimum into storageManager. Example: with 8000 MB free,
   * 1000 used and a stored limit of 10000, the stored limit becomes 8000 (free space only); a
   * stored 2000 is written back unchanged; 300 MB free makes the minimum 300, otherwise it is 500.
   */
  private void updateStorage(long usedMb)
  {
    long totalBytes = LibraryManager.rebuildContent().getAvailableBytes(Environment
        .getExternalStorageDirectory().getPath());

    int savedLimitMb = AppDateUtils.getLibraryPreferences(getActivity(),
        SessionManager.getInstance().getSession().getAccount().getUserId())
        .getInt("key_user_storage_limit", -1);

    long totalMb = totalBytes / storageManager.bytesPerMb;

    if (savedLimitMb >= totalMb + usedMb)
    {
      AppDateUtils.getLibraryPreferences(getActivity(), SessionManager.getInstance().getSession().getAccount
          ().getUserId())
          .edit().putInt("key_user_storage_limit", (int) (totalBytes / storageManager.bytesPerMb)).commit();
    }
    else if (savedLimitMb < totalMb + usedMb)
    {
      AppDateUtils.getLibraryPreferences(getActivity(),
          SessionManager.getInstance().getSession().getAccount().getUserId())
          .edit().putInt("key_user_storage_limit", savedLimitMb).commit();
    }

    if (totalMb < 500L)
    {
      AppDateUtils.getLibraryPreferences(getActivity(), SessionManager.getInstance().getSession
          ().getAccount().getUserId())
          .edit().putLong("key_user_storage_min_data_limit", totalMb).commit();


    }
    else
    {
      AppDateUtils.getLibraryPreferences(getActivity(), SessionManager.getInstance().getSession
          ().getAccount().getUserId())
          .edit().putLong("key_user_storage_min_data_limit",
          500L).commit();
    }

    storageManager.maxCacheMb = AppDateUtils.getLibraryPreferences(getActivity(),
        SessionManager.getInstance().getSession().getAccount().getUserId())
        .getLong("key_user_storage_min_data_limit", 500);
    // maxCacheBytes is derived from the MB value just read, so the two fields stay in step for the
    // labels and slider maths.
    storageManager.maxCacheBytes = OfflineStorageManager.getInstance().maxCacheMb * storageManager.bytesPerMb;
  }

  /**
   * Reloads rows and sizes after trimming or deleting. Unlike loadStorageInfo, it leaves the
   * slider ranges and the limit label alone and updates only the usage bar's secondary progress,
   * emptyText, usedText and totalText.
   */
  public void refreshData()
  {
    storageManager.loadLibraryItems(new UsageItemCallback()
    {
      List<String> cachedFolders = new ArrayList<>();
      long usedBytes, usedMb;

      @Override
      public void clear()
      {
        listView.setEnabled(false);
        cachedFolders.addAll(storageManager.listMagazineFolders());
        cachedFolders.addAll(storageManager.listBookFolders());
        cachedFolders.addAll(storageManager.listAudioFolders());
        cachedFolders.addAll(storageManager.listEpubFolders());

        loadingLayout.setVisibility(View.VISIBLE);
      }

      @Override
      public void setItems(List<UsageItem> items)
      {
        if (isAdded())
        {
          final MagazineUsageItem groupItem = new MagazineUsageItem();

          // The same rebuild as in loadStorageInfo: a new settings row at index 0, then the loaded
          // items.
          groups.clear();
          groupItem.setDownloadState(0);

          groups.add(groupItem);
          groups.addAll(items);

          adapter.notifyDataSetChanged();
          adapter.notifyDataSetInvalidated();
          listView.setEnabled(true);
        }
      }

      @Override
      public void setTotalSize(long o)
      {
        if (isAdded())
        {
          loadingLayout.setVisibility(View.GONE);
          usedBytes = o;
          usedMb = usedBytes / storageManager.bytesPerMb;
          // Still rewrites the stored limit and minimum through updateStorage, even though the
          // sliders are not reset here.
          updateStorage(usedMb);

          usageSeekBar.setSecondaryProgress((int) usedMb);

          if (cachedFolders.size() == 0)
          {
            emptyText.setVisibility(View.VISIBLE);
          }
          else
          {
            emptyText.setVisibility(View.GONE);
          }

          if (usedBytes > 0)
          {
            usedText.setText(Formatter.formatFileSize(getActivity(), usedBytes));
          }
          else
          {
            usedText.setText(AppContextHolder.getStringRes(getActivity(), R.string.settingsCacheSpaceUsed)
                + ": - ");
          }

          String totalText =
              Formatter.formatFileSize(getActivity(), LibraryManager.rebuildContent().getAvailableBytes
                  (Environment.getExternalStorageDirectory().getPath()));

          StorageUsageFragment.this.totalText.setText(totalText);
        }
      }
    });
  }

  private void setupCheckIcon(final UsageItem item, final ImageView tick)
  {
    // Each item's checkbox state is a boolean setting keyed by item.getStorageKey(). A click toggles the
    // setting, then redraws the icon from the stored value.
    if (storageManager.getBooleanSetting(item.getStorageKey()))
    {
      tick.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_on));
    }
    else
    {
      tick.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_off));
    }

    // The key is taken once per binding; each click reads the stored value again instead of
    // trusting the icon's current image.
    final String key = item.getStorageKey();
    tick.setOnClickListener
        (new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            storageManager.setBooleanSetting
                (key, !storageManager.getBooleanSetting(key));

            if (storageManager.getBooleanSetting(key))
            {
              tick.setImageDrawable(getResources().getDrawable
                  (R.drawable.checkbox_on));
            }
            else
            {
              tick.setImageDrawable(getResources().getDrawable
                  (R.drawable.checkbox_off));
            }
          }
        });
  }

  /**
   * A tap on the row's badge view asks the user to confirm deleting the item. On confirm, the row
   * slides back and leaves groups only when removeItem reports success, while refreshData and the
   * library refresh run either way.
   */
  private void setupDeleteClick(final UsageItem item,
                                final UsageItemView usageItemView)
  {
    usageItemView.getBadgeView().setOnClickListener(new View.OnClickListener()
    {
      String title;

      @Override
      public void onClick(View view)
      {
        if (item != null)
        {

          // States other than 0 and 1 use the title alone. For states 0 and 1, a library issue
          // supplies its title plus small title. Failing that, issue info appends the issue name
          // unless it equals the title ignoring case, e.g. title Weekly with issue name weekly
          // gives just Weekly.
          if (item.getDownloadState() != 0 && item
              .getDownloadState() != 1)
          {
            title = item.getTitle();
          }
          else
          {
            LibraryIssue issue = item.getLibraryItem();
            if (item.hasLibraryItem())
            {
              title = issue.getTitle() + " " + issue.getSmallTitle();

            }
            else
            {
              if (item.getIssueInfo() != null)
              {
                title = item.getTitle() + " " + item.getIssueInfo().getIssueName();
                if (item.getTitle()
                    .equalsIgnoreCase(item.getIssueInfo().getIssueName()))
                {
                  title = item.getTitle();
                }
              }
              else
              {
                title = item.getTitle();
              }
            }
          }

          Resources r = AppContextHolder.getResourcesFor(getActivity());
          DialogHelper.showDialog
              (getActivity(),
                  true,
                  r.getString
                      (R.string.deleteTitle) + "?",
                  r.getString(R.string.deleteMessage) + " " + title + " ?",
                  r.getString
                      (R.string.dialogConfirm),
                  r.getString
                      (R.string.dialogCancel),
                  true, true, new DialogHelper
                      .PrimaryCallback()
                  {
                    @Override
                    public void onSelected()
                    {
                      // The local list is changed only after storage removal succeeds; refreshData
                      // below reloads the list from storage in both cases.
                      if (storageManager.removeItem(item))
                      {
                        listStateHelper.slideBack
                            (usageItemView.getTouchView(),
                                usageItemView
                                    .getBadgeView());

                        groups.remove(item);
                        adapter
                            .notifyDataSetChanged();
                        adapter.notifyDataSetInvalidated
                            ();
                      }

                      refreshData();
                      storageManager.refreshLibraryFragments();
                    }
                  }, null);
        }
      }
    });
  }

  /**
   * Both switch getters return false when nothing is stored for this user.
   */
  private boolean isAskBeforeDelete()
  {
    return AppDateUtils.getLibraryPreferences(getActivity(), SessionManager.getInstance().getSession().getAccount().getUserId())
        .getBoolean("key_user_storage_ask_before_delete", false);
  }

  private boolean isAutoDelete()
  {
    return AppDateUtils.getLibraryPreferences(getActivity(), SessionManager.getInstance().getSession().getAccount().getUserId())
        .getBoolean("key_user_storage_auto_delete", false);
  }

  /**
   * Stored limit in MB, including the maxCacheMb offset, or -1 when none has been saved.
   */
  private int getStorageLimit()
  {
    return AppDateUtils.getLibraryPreferences(getActivity(), SessionManager.getInstance().getSession().getAccount().getUserId())
        .getInt("key_user_storage_limit", -1);
  }

}
