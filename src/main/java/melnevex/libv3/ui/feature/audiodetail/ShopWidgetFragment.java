/*
 * A shop tab screen that inflates one of four layouts by the type given at construction, loads
 * widget data through a RoboSpice service on first start and hands it to a child fragment it
 * creates once and updates afterwards. Types 1 to 3 fetch a fixed root widget, take the id of its
 * first sub-widget and fetch that collection, which is shown as a list or grid chosen by an
 * integer resource. Type 4 fetches an audio widget, first loading the widget package when its id
 * is still empty, shows the books in an audio fragment and then fills in their prices by product
 * id. Child fragments call back through a shared listener that evicts cached entries and reloads.
 * The flags loaded and refreshing, the stored collection id, the audio list and the product map
 * are shared across these asynchronous callbacks.
 */
package melnevex.libv3.ui.feature.audiodetail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import melnevex.lib.tracking.Analytics;
import melnevex.lib.config.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.libv3.R;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.service.audio.AudioPriceService;
import melnevex.libv3.service.shop.ObAudioWidgetCoreRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.tabs.FragmentCallback;

public class ShopWidgetFragment extends Fragment {
    /**
     * Child fragments are created on the first result and kept, so later results update them in
     * place instead of replacing them.
     */
    private WidgetListFragment widgetGridFragment;
    private SubWidgetFragment widgetListFragment;
    private AudioDetailFragment audioListFragment;

    /**
     * Values 1 to 4 pick the layout, the container and the display-mode resource; any other value
     * inflates nothing, so onCreateView returns null.
     */
    private int layoutType;
    /**
     * Started in onStart and told to stop in onStop, so requests are only issued while the
     * fragment is started.
     */
    private ApiSpiceService spiceManager = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);
    /**
     * Set before the first load so a later onStart does not request again; cleared by
     * showLoadFailure and refresh so the next load can run.
     */
    private boolean loaded;
    private boolean refreshing;
    private View rootView;
    /**
     * The same list instance is handed to AudioDetailFragment, so it is cleared and refilled
     * rather than replaced on each audio load.
     */
    private List<AudioBookInfo> audioItems = new ArrayList<AudioBookInfo>();
    /**
     * Collection id taken from the root widget; refresh builds a cache key from it.
     */
    private String widgetId="";
    /**
     * Passed to every child fragment so a pull-to-refresh there reloads through this fragment.
     */
    private CompleteCallback refreshListener = new CompleteCallback(){

        @Override
        public void onComplete() {
            refresh();
        }
    };
    private FragmentCallback parentListener;
    /**
     * Maps a product id to all books sharing it, so one price can be applied to several items,
     * e.g. two books with product "p1" both get p1's price.
     */
    private Map<String,List<AudioBookInfo>> itemsByCode = new HashMap<String,List<AudioBookInfo>>();


    //region fragment life cycle handle

    public ShopWidgetFragment() {

    }

    /**
     * Android recreates fragments through the no-argument constructor, which leaves layoutType at
     * 0 and parentListener null.
     */
    public ShopWidgetFragment(int type, FragmentCallback listener){
        layoutType = type;
        parentListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.setValue("Current_Screen","Shop New Stand");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept across view recreation, so the child fragments and their state
        // survive tab switches.
        if(rootView==null){
            if(layoutType==1){
                rootView = inflater.inflate(R.layout.shop_first_tab, container, false);

            }else if(layoutType==2){
                rootView = inflater.inflate(R.layout.shop_second_tab, container, false);

            }else if(layoutType==3){
                rootView = inflater.inflate(R.layout.shop_third_tab, container, false);

            }else if(layoutType==4){
                rootView = inflater.inflate(R.layout.shop_audio_tab, container, false);
            }
        }else{
            // A view can have only one parent, so it is detached from the old container before
            // being returned again.
            if (rootView.getParent() != null) ((ViewGroup)rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();

        spiceManager.start(getActivity());

        // Only the first start loads; returning from the background reuses what is already shown.
        if(!loaded) {
            loaded = true;

            loadData();
        }

    }

    @Override
    public void onStop() {
        spiceManager.shouldStop();
        // Frees decoded images while the screen is not visible.
        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    //endregion



    private void loadMainWidget(){
        // The root widget only names the collection; its first sub-widget's id is what gets loaded
        // and shown.
        String id = "0.bandapp";
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetWidgetByID(id);
        spiceManager.execute(request, new RequestListener<WidgetRequestResult>() {
            @Override
            public void onRequestSuccess(WidgetRequestResult result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                showLoadFailure();
            }

            public void handleResult(WidgetRequestResult result){

                if(hasValidResult(result)){

                    //Get id of main widget/collection
                    String id = result.getResult().getSubListSubwidgets().isEmpty() ? null : result.getResult().getSubListSubwidgets().get(0).getId();
                    // An empty sub-widget list yields a null id, which ends with the error toast
                    // and no second request.
                    if(id==null || id.isEmpty()){
                        showFetchError();
                    }else{
                        // Kept so refresh can evict the collection's cache entry by its key.
                        widgetId = id;

                        loadWidget(id);
                    }

                }
            }
        });
    }

    private void loadAudioWidget(){

        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestAudioWidget(AppConfig.audioWidgetId,0,25);

        // Cleared before the request so a refresh does not append the new items to the old ones.
        audioItems.clear();
        // Cached under the audio widget id for 900000 ms, which is 15 minutes, so repeat loads
        // within that window are served from cache until refresh evicts it.
        spiceManager.execute(request, AppConfig.audioWidgetId, 900000L, new RequestListener<ObAudioWidgetCoreRequestResult>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                showLoadFailure();
            }

            @Override
            public void onRequestSuccess(ObAudioWidgetCoreRequestResult obSubWidgetCore_ObCoreError_ObPagin_Ob_Get_Tag_Obj) {
                handleAudioResult(obSubWidgetCore_ObCoreError_ObPagin_Ob_Get_Tag_Obj);
            }

            public void handleAudioResult(ObAudioWidgetCoreRequestResult result){

                // The loading view is hidden even when the result turns out empty.
                rootView.findViewById(R.id.loading_view).setVisibility(View.GONE);
                // An empty or missing result leaves the list cleared with no toast and no fragment
                // change.
                if(result!=null && result.getResult()!=null && result.getResult().getWidgets().size()!=0){

                    audioItems.addAll(result.getResult().getWidgets());

                    // Both branches show the items and request prices; they differ only in which
                    // flag they set.
                    if(refreshing){
                        refreshing=false;
                        showAudioFragment(result);
                        fetchPrices(audioItems);
                    }else{
                        showAudioFragment(result);
                        fetchPrices(audioItems);
                        loaded=true;
                    }


                }

            }
        });
    }

    private void loadData(){

        // The audio widget id lives in AppConfig; the package request is expected to fill it
        // before loadAudioWidget uses it as request id and cache key.
        if (layoutType == 4) {
            //Load the audio widget package first when its id is not known yet
            if ("".equals(AppConfig.audioWidgetId))
                ObServiceContext.getInstance().startGetAudioWidgetPackage(spiceManager,new RequestListener() {
                    @Override
                    public void onRequestFailure(SpiceException e) {
                        showLoadFailure();
                    }

                    @Override
                    public void onRequestSuccess(Object result) {
                        loadAudioWidget();
                    }
                });
            else {
                loadAudioWidget();
            }

        } else {
            loadMainWidget();
        }
    }

    /**
     * Second step of the main load, fetching the collection whose id came from the root widget.
     */
    private void loadWidget(String id) {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetWidgetByID(id);
        spiceManager.execute(request, new RequestListener<WidgetRequestResult>() {
            @Override
            public void onRequestSuccess(WidgetRequestResult result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                showLoadFailure();
            }

            public void handleResult(WidgetRequestResult result) {


                // Hidden before validation so a bad result does not leave the spinner showing;
                // hasValidResult shows the toast itself.
                rootView.findViewById(R.id.loading_view).setVisibility(View.GONE);
                if (hasValidResult(result)) {

                    if (refreshing) {
                        refreshing = false;
                        showByType(result);
                    } else {
                        showByType(result);
                        loaded = true;
                    }
                }
            }
        });
    }

    /**
     * Setting refreshing tells the result handlers this load updates the existing child fragment
     * rather than being the first show.
     */
    private void refresh() {

        loaded = false;
        refreshing = true;

        // The root entry, the collection entry and the audio entry are all evicted, so none is
        // served from cache. Each widget key is the prefix followed by the widget id.
        spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget0.bandapp");
        spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + widgetId);
        spiceManager.removeDataFromCache(ObAudioWidgetCoreRequestResult.class, AppConfig.audioWidgetId);
        // Reruns the same path as the first load, now forced past the cache by the evictions
        // above.
        loadData();

    }

    /**
     * Shows the collection as a list; the container id depends on layoutType, matching the layout
     * inflated in onCreateView.
     */
    private void showWidgetFragment(WidgetRequestResult result){

        FragmentManager fm = getFragmentManager();
        FragmentTransaction trail = fm.beginTransaction();


        if (widgetListFragment == null) {
            widgetListFragment = new SubWidgetFragment(layoutType, result,refreshListener);

            if(layoutType==1)
                trail.replace(R.id.first_tab_container, widgetListFragment);
            else if(layoutType==2)
                trail.replace(R.id.second_tab_container, widgetListFragment);
            else if(layoutType==3)
                trail.replace(R.id.third_tab_container, widgetListFragment);
            else if(layoutType==4)
                trail.replace(R.id.audio_tab_container,widgetListFragment);

            trail.setTransition(4096);
            trail.commit();
        } else {
            // Later results replace the list's data and the list is told to redraw and to show its
            // refreshing state.
            widgetListFragment.setWidgets(result.getResult().getSubListSubwidgets());
            widgetListFragment.notifyDataChanged();
            widgetListFragment.setRefreshing(true);
        }
    }

    /**
     * Grid counterpart of showWidgetFragment, with the same create-once, update-later rule.
     */
    private void showGridFragment(WidgetRequestResult result) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction trail = fm.beginTransaction();

        if (widgetGridFragment == null) {
            widgetGridFragment = new WidgetListFragment(layoutType, result,refreshListener);

            if(layoutType==1)
                trail.replace(R.id.first_tab_container, widgetGridFragment);
            else if(layoutType==2)
                trail.replace(R.id.second_tab_container, widgetGridFragment);
            else if(layoutType==3)
                trail.replace(R.id.third_tab_container, widgetGridFragment);
            else if(layoutType==4)
                trail.replace(R.id.audio_tab_container, widgetGridFragment);

            trail.setTransition(4096);
            trail.commit();
        } else {
            widgetGridFragment.setWidgets(result.getResult().getSubListSubwidgets());
            widgetGridFragment.refresh();
            widgetGridFragment.setRefreshing(true);
        }
    }

    private void showInSlotB(WidgetRequestResult result){
        // Display mode 1 shows a list and 2 a grid; any other value shows nothing.
        int type = getResources().getInteger(R.integer.first_tab_display_mode);
        if (type==1) {
            showWidgetFragment(result);
        } else if (type==2) {
            showGridFragment(result);
        }
    }

    private void showInSlotC(WidgetRequestResult result){
        int type = getResources().getInteger(R.integer.second_tab_display_mode);
        if (type==1) {
            showWidgetFragment(result);
        } else if (type==2) {
            showGridFragment(result);
        }
    }

    private void showInSlotD(WidgetRequestResult result){
        int type = getResources().getInteger(R.integer.third_tab_display_mode);
        if (type==1) {
            showWidgetFragment(result);
        } else if (type==2) {
            showGridFragment(result);
        }
    }

    private void showInSlotA(WidgetRequestResult result){

        int type = getResources().getInteger(R.integer.audio_tab_display_mode);
        if (type==1) {
            showWidgetFragment(result);
        } else if (type==2) {
            showGridFragment(result);
        }
    }

    /**
     * Maps the tab type to its display-mode resource; types outside 1 to 4 show nothing.
     */
    private void showByType(WidgetRequestResult result){
        if (layoutType == 1) {
            showInSlotB(result);
        } else if (layoutType == 2) {
            showInSlotC(result);
        } else if (layoutType == 3) {
            showInSlotD(result);
        } else if (layoutType == 4) {
            showInSlotA(result);
        }
    }

    private void showFetchError(){
        Toast.makeText(getActivity(),"Fetch data error.",Toast.LENGTH_LONG).show();
    }

    /**
     * Clearing loaded lets the next onStart try the whole load again.
     */
    private void showLoadFailure(){
        rootView.findViewById(R.id.loading_view).setVisibility(View.GONE);
        showFetchError();
        loaded = false;
    }

    /**
     * Toasts itself on any invalid case, so callers only branch on the return; a null result
     * throws inside the try and ends as false with the same toast.
     */
    private boolean hasValidResult(WidgetRequestResult result){

            boolean hasResult = false;
            try{

                if(result.getResult()!=null && result.getResult().getSubListSubwidgets()!=null){
                    hasResult = true;

                }else{
                    showFetchError();
                }

            }catch(Exception ex){
                showFetchError();
            }
        return hasResult;
    }

    /**
     * Each price is matched to its books by code through the map, then the whole list is pushed to
     * the audio fragment.
     */
    private void applyPrices(List<PriceInfo> prices, Map<String, List<AudioBookInfo>> itemsByCode) {
        for(PriceInfo price:prices){

            List<AudioBookInfo> itemList = itemsByCode.get(price.getCode());

            for(AudioBookInfo item:itemList){
                item.setPriceInfo(price.parseToolderPrice());
            }
        }


        this.audioListFragment.setItems(audioItems);
    }

    /**
     * Builds the product id list and the code-to-books map in one pass, then requests all prices
     * at once.
     */
    private void fetchPrices(List<AudioBookInfo> itemIds) {
        AudioPriceService as = new AudioPriceService(getActivity(), spiceManager);

        ArrayList<String> productIdList = new ArrayList<String>();
        final List<PriceInfo> prices = new ArrayList<PriceInfo>();

        for (AudioBookInfo book : itemIds) {
            String productId = book.getPaysbuyProductId();

            // Books without a product id are left out of both the request and the map.
            if (productId != null && !productId.isEmpty()) {

                productIdList.add(productId);

                // The map is a field, so entries from earlier loads stay in it and new books are
                // added to them.
                List<AudioBookInfo> itemList = this.itemsByCode.get(productId);
                if(itemList==null){
                    itemList= new ArrayList<AudioBookInfo>();
                    itemsByCode.put(productId,itemList);
                }


                itemList.add(book);
            }
        }

        as.loadPrices(productIdList, new AudioPriceService.PriceCallback() {
            @Override
            public void onSuccess(ArrayList<PriceInfo> priceInfo) {
                // The received prices are copied into the local list before being applied.
                prices.clear();
                prices.addAll(priceInfo);

                applyPrices(priceInfo,ShopWidgetFragment.this.itemsByCode);

            }

            // On error no prices are applied and the items stay as shown.
            @Override
            public void onError() {

            }
        });
    }

    /**
     * The audio fragment reads the shared audioItems list, so later results only need to re-set it
     * and show the refreshing state.
     */
    private void showAudioFragment(ObAudioWidgetCoreRequestResult result){
        FragmentManager fm = getFragmentManager();
        FragmentTransaction trail = fm.beginTransaction();

        if (audioListFragment == null) {
            audioListFragment= new AudioDetailFragment(layoutType, audioItems,refreshListener);

            trail.replace(R.id.audio_tab_container, audioListFragment);


            trail.setTransition(4096);
            trail.commit();

        } else {
            this.audioListFragment.setItems(audioItems);
            this.audioListFragment.setRefreshing(true);
        }
    }
}
