/*
 * Keeps the user's follows in memory and mirrors follow flags onto a cached widget tree, shared
 * through one lazily created instance. fetchFollowInfo asks the service for follow info of types 1
 * to 4 and replaces the list with a non-null result. followByCode and followFromWidget build an
 * entry from a dotted id, then pass it to updateFollow. updateFollow adds or removes the entry in
 * the list, then sets isFollow on the matching widget under child 0 or 1 of the widget given to
 * setWidget. Widget marking is skipped while no widget is set.
 */
package melnevex.libv3.utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import melnevex.libv3.service.shop.GetUserFollowInfo;
import melnevex.libv3.service.shop.GetUserFollowRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.common.BrowseEvent;
import melnevex.libv3.ui.common.EventBus;

public class FollowManager {

    /**
     * Built on the first getInstance call; every caller then shares its follows and widget.
     */
    private static FollowManager instance = null;

    /**
     * setFollows stores the caller's list object itself, so later add, remove and clear calls
     * change that list.
     */
    private List<GetUserFollowInfo> follows = new ArrayList<GetUserFollowInfo>();

    /**
     * Root whose first two children hold the groups searched by updateFollow; null turns off
     * widget marking.
     */
    private WidgetInfo widget = null;

    private android.support.v4.app.FragmentActivity fragment;

    private WeakReference<android.support.v4.app.FragmentActivity> fragmentRef;

    private FollowManager(){
    }

    public static FollowManager getInstance(){
        if(instance == null)
            instance = new FollowManager();

        return instance;
    }

    public void setFragment(android.support.v4.app.FragmentActivity fragment){
        // Held only weakly, so the activity can still be garbage collected.
        this.fragmentRef = new WeakReference<android.support.v4.app.FragmentActivity>(fragment);
    }

    public void fetchFollowInfo(SpiceManager service){
        // The same type numbers the follow methods map to book category, magazine category, author
        // and publisher codes.
        List<Byte> types = new ArrayList<>();
        types.add(0, Byte.valueOf((byte) 1));
        types.add(1, Byte.valueOf((byte) 2));
        types.add(2, Byte.valueOf((byte) 3));
        types.add(3, Byte.valueOf((byte) 4));

        service.execute(ObServiceContext.getInstance().requestGetUserFollowInfo(types), new RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                handleResult((GetUserFollowRequestResult) result);
            }

            // A failed request leaves the current follows list as it was.
            @Override
            public void onRequestFailure(SpiceException spiceException) {

            }

            public void handleResult(GetUserFollowRequestResult result){
                // A null result or list keeps the previous follows instead of clearing them.
                if(result == null || result.getResult() == null)
                    return;

                setFollows(result.getResult());
            }

        });
    }

    public void setFollows(List<GetUserFollowInfo> follows) {
        this.follows = follows;
    }

    public List<GetUserFollowInfo> getFollows() {
        return follows;
    }

    public void setWidget(WidgetInfo widget) {
        this.widget = widget;
    }

    public WidgetInfo getWidget() {
        return widget;
    }

    public void followByCode(int type, int group, String code, String name, boolean isFollow){

        GetUserFollowInfo info = new GetUserFollowInfo();

        // The text before the first dot is the numeric id. For example, code "42.Author" with type
        // 4 becomes "42.Publisher" with id 42. A code with no dot makes substring throw, and a
        // non-numeric prefix makes parseInt throw.
        int index = code.indexOf(".");

        String idPart = code.substring(0, index);

        // Any other type keeps the code as passed.
        if(type == 1)
            code = idPart + ".BookCategory";
        else if(type == 2)
            code = idPart + ".MagazineCategory";
        else if(type == 4)
            code = idPart + ".Publisher";
        else if(type == 3)
            code = idPart + ".Author";

        info.setCode(code);
        info.setId(Integer.parseInt(idPart));
        info.setName(name);
        info.setType(type);

        // The widget check comes later in updateFollow, so the follows list is updated even when
        // no widget is set.
        updateFollow(info, group, isFollow);

    }

    /**
     * Unlike followByCode, nothing at all happens, not even the list update, when no widget is
     * set.
     */
    public void followFromWidget(WidgetInfo info, int type, boolean isPublisher, boolean isFollow, int group){
        int followType = 1;

        if(widget == null)
            return;

        GetUserFollowInfo follow = new GetUserFollowInfo();

        String idStr = info.getId();

        int index = idStr.indexOf(".");

        int realId = Integer.parseInt(idStr.substring(0, index));

        // isPublisher wins over type. For example, id "7.x" with type 2 and isPublisher false
        // gives code "7.MagazineCategory" with follow type 2.
        if(isPublisher) {
            idStr = info.getId().substring(0, index) + ".Publisher";
            followType = 4;
        }
        else if(type == 1)
            idStr = info.getId().substring(0, index) + ".BookCategory";
        else {
            idStr = info.getId().substring(0, index) + ".MagazineCategory";
            followType = 2;
        }


        follow.setCode(idStr);
        follow.setId(realId);
        follow.setName(info.getTitle());
        follow.setType(followType);

        // type is passed as the group, so type 1 marks in the first child and any other value in
        // the second.
        updateFollow(follow, type, isFollow);

    }

    public void updateFollow(GetUserFollowInfo info, int group, boolean isFollow) {

        // Unfollowing removes only the first entry with an equal code. Following appends without a
        // duplicate check, so following twice stores two entries.
        if(!isFollow){
            for(int i = 0; i < follows.size(); i++)
                if(follows.get(i).getCode().equals(info.getCode())){
                    follows.remove(i);
                    break;
                }
        }else
            this.follows.add(info);

        if(widget == null)
            return;

        // Publishers may appear in either group, so try both
        if(info.getType() == 4){
            // A publisher is looked up in the first group, then in the second only if the first
            // had no match.
            if(!markFollowInList(widget.getSubListSubwidgets().get(0).getSubListSubwidgets(), info, isFollow))
                markFollowInList(widget.getSubListSubwidgets().get(1).getSubListSubwidgets(), info, isFollow);
        }else{
            // group 1 picks the first child; any other value picks the second.
            markFollowInList(group == 1 ? widget.getSubListSubwidgets().get(0).getSubListSubwidgets() : widget.getSubListSubwidgets().get(1).getSubListSubwidgets(), info, isFollow);
        }

    }

    private boolean markFollowInList(List<WidgetInfo> list, GetUserFollowInfo info, boolean isFollow){
        String iconName = "";

        // The follow type picks a word the widget id must contain alongside the matching numeric
        // prefix. For example, type 3 with id 42 matches a widget id "42.author": the prefix
        // before the dot is "42" and the id contains "author".
        if(info.getType() == 3)
            iconName = "author";
        else if(info.getType() == 4)
            iconName = "publisher";
        else if(info.getType() == 1)
            iconName = "categories_book";
        else if(info.getType() == 2)
            iconName = "categories_magazine";

        String realId = String.valueOf(info.getId());

        for (int i = 0; i < list.size(); i++){
            WidgetInfo w = list.get(i);

            String idStr = w.getId();

            int idIndex = idStr.indexOf(".");

            // A widget id with no dot makes substring throw here.
            if(idStr.substring(0, idIndex).equals(realId) && idStr.contains(iconName)){
                list.get(i).setIsFollow(isFollow);
                return true;
            }
        }

        // Fall back to the nested widgets of the first entry
        list = list.get(0).getSubListSubwidgets();

        // Only the first widget's children are searched at this level; an empty list makes get(0)
        // above throw.
        for (int i = 0; i < list.size(); i++){
            WidgetInfo w = list.get(i);

            String idStr = w.getId();

            int idIndex = idStr.indexOf(".");

            if(idStr.substring(0, idIndex).equals(realId) && idStr.contains(iconName))
            {
                list.get(i).setIsFollow(isFollow);
                return true;
            }
        }

        // For publishers, false makes updateFollow try the second group.
        return false;
    }

    public void clearFollows(){
        // Empties the list in place, so a list handed to setFollows is emptied as well.
        this.follows.clear();
    }

    public void showLoginPrompt(){
        // Posts a TYPE_REFRESH browse event with no payload on the shared EventBus; what follows
        // is up to its subscribers.
        EventBus.getInstance().postEvent(new BrowseEvent(BrowseEvent.TYPE_REFRESH,null));
    }

    public void refreshWishList(){
        // Posts a TYPE_REGISTER browse event with no payload on the shared EventBus.
        EventBus.getInstance().postEvent(new BrowseEvent(BrowseEvent.TYPE_REGISTER,null));
    }

}
