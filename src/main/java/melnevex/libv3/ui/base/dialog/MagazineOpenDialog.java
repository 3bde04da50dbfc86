/*
 * Shows an "opening" dialog and, in most constructors, starts opening a magazine issue through
 * OfflineStorageManager, passing this dialog along. The BookInfo constructors copy shop data into
 * a new MagazineIssueInfo, set a support format and a fixed issue date, and force the magazine
 * type from read_mode. They then start the download and record the names with Analytics. The two
 * text-only constructors just show the message. The dialog dismisses itself whenever its window
 * loses focus.
 */
package melnevex.libv3.ui.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.libv3.R;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.utilities.OfflineStorageManager;

public class MagazineOpenDialog extends Dialog{
    /**
     * Set only by the two BookInfo constructors. In the MagazineIssueInfo constructor the
     * parameter hides this field, so the field stays null there.
     */
    MagazineIssueInfo issueInfo;
    private FragmentActivity host;
    private int openMode;

    public MagazineOpenDialog(Context activity, FragmentActivity fg, String text, List<BookInfo> thisBookInfo, int read_mode) {
        super(activity, R.style.dialog_open_magazine_theme);
        setContentView(R.layout.dialog_open_magzine);
        host = fg;
        // With no FragmentActivity given, activity must itself be a FragmentActivity, or this cast
        // throws ClassCastException.
        if(host == null) {
            host = (FragmentActivity) activity;
        }

        TextView tv = (TextView) this.findViewById(R.id.tv);
        // An empty text falls back to the default opening message; a null text throws at equals.
        tv.setText(text.equals("") ? "Opening please wait..." : text);

        // Read First Element on list BookInfo to set MagazineIssueInfo
        BookInfo bookInfo = thisBookInfo.get(0);
        // Only element 0 is used; an empty list throws IndexOutOfBoundsException at the get above.
        issueInfo = new MagazineIssueInfo();
        openMode = read_mode;
        issueInfo.setCoverUrl(bookInfo.getCoverUrl());
        issueInfo.setReadDirection(bookInfo.getReadDirection());
        issueInfo.setMagazineIssueCode(bookInfo.getCode());
        issueInfo.setMagazineName(bookInfo.getMagazineName());
        issueInfo.setMagazineType(bookInfo.getMagazineType());
        issueInfo.setIssueName(bookInfo.getIssueName());
        issueInfo.setHeadCode(bookInfo.getHeadCode());

        List<Integer> sublist = bookInfo.getSublistSupportedMediaInfo();
        if(!sublist.isEmpty()){
            // byteValue keeps only the low 8 bits, so for example 259 also compares equal to 3
            // here.
            if(sublist.get(0).byteValue() == 3){
                issueInfo.setStringListSupportFormat("3");
                issueInfo.parseStringListSupportToList();
            }
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

        // A fixed literal date is always set; if parsing failed, the date would stay unset and no
        // error would be raised.
        try {
            issueInfo.setIssueDate(dateFormat.parse("2014/01/01"));
        }catch (Exception e){
            // Do Nothing
        }

        // Whatever type was copied from BookInfo is overwritten: read_mode 1 gives type 1, and any
        // other value gives type 0.
        if(read_mode == 1){
            issueInfo.setMagazineType(1);

            OfflineStorageManager.getInstance().startDownloadIfAllowed(null, issueInfo, null, this);

        }else{
            issueInfo.setMagazineType(0);

            OfflineStorageManager.getInstance().startDownloadIfAllowed(null, issueInfo, null, this);
        }
        // Records the magazine and issue names joined by " | " under the key Read_Magazine.
        melnevex.lib.tracking.Analytics.setValue("Read_Magazine" , issueInfo.getMagazineName() + " | " + issueInfo.getIssueName() );
    }

    public MagazineOpenDialog(Context activity, FragmentActivity fg, String text, BookInfo bookInfo, int read_mode) {
        super(activity, R.style.dialog_open_magazine_theme);
        setContentView(R.layout.dialog_open_magzine);
        host = fg;
        if(host == null) {
            host = (FragmentActivity) activity;
        }

        TextView tv = (TextView) this.findViewById(R.id.tv);
        tv.setText(text.equals("") ? "Opening please wait..." : text);

        issueInfo = new MagazineIssueInfo();
        openMode = read_mode;
        issueInfo.setCoverUrl(bookInfo.getCoverUrl());
        // Unlike the list constructor, this one does not copy the read direction from BookInfo.
        issueInfo.setMagazineIssueCode(bookInfo.getCode());
        issueInfo.setMagazineName(bookInfo.getMagazineName());
        issueInfo.setMagazineType(bookInfo.getMagazineType());
        issueInfo.setIssueName(bookInfo.getIssueName());
        issueInfo.setHeadCode(bookInfo.getHeadCode());

        List<Integer> sublist = bookInfo.getSublistSupportedMediaInfo();
        if(!sublist.isEmpty()){
            if(sublist.get(0).byteValue() == 3){
                issueInfo.setStringListSupportFormat("3");
                issueInfo.parseStringListSupportToList();
            }
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

        try {
            issueInfo.setIssueDate(dateFormat.parse("2014/01/01"));
        }catch (Exception e){
            // Do Nothing
        }

        if(read_mode == 1){
            issueInfo.setMagazineType(1);

            OfflineStorageManager.getInstance().startDownloadIfAllowed(null, issueInfo, null, this);

        }else{
            issueInfo.setMagazineType(0);

            OfflineStorageManager.getInstance().startDownloadIfAllowed(null, issueInfo, null, this);
        }
        melnevex.lib.tracking.Analytics.setValue("Read_Magazine" , issueInfo.getMagazineName() + " | " + issueInfo.getIssueName() );
    }

    /**
     * Changes the type on the caller's own MagazineIssueInfo before starting the download.
     */
    public MagazineOpenDialog(Context activity, String text, MagazineIssueInfo issueInfo, int read_mode) {
        super(activity,  R.style.dialog_open_magazine_theme);
        setContentView(R.layout.dialog_open_magzine);

        TextView tv = (TextView)this.findViewById(R.id.tv);
        tv.setText(text.equals("") ? "Opening please wait..." : text);

        openMode = read_mode;

        if(read_mode == 1){
            issueInfo.setMagazineType(1);

            OfflineStorageManager.getInstance().startDownloadIfAllowed(null, issueInfo, null, this);

        }else{
            issueInfo.setMagazineType(0);

            OfflineStorageManager.getInstance().startDownloadIfAllowed(null, issueInfo, null, this);
        }
        melnevex.lib.tracking.Analytics.setValue("Read_Magazine" , issueInfo.getMagazineName() + " | " + issueInfo.getIssueName() );
    }

    /**
     * Shows text exactly as given, with no default message for empty text.
     */
    public MagazineOpenDialog(Context activity, String text) {
        super(activity, R.style.dialog_open_magazine_theme);
        setContentView(R.layout.dialog_open_magzine);

        TextView tv = (TextView)this.findViewById(R.id.tv);
        tv.setText(text);
    }

    public MagazineOpenDialog(Context activity) {
        super(activity, R.style.dialog_open_magazine_theme);
        setContentView(R.layout.dialog_open_magzine);

        TextView tv = (TextView)this.findViewById(R.id.tv);
        tv.setText("Opening please wait...");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Any focus loss, such as another window coming to the front, dismisses the dialog before
        // the base handling runs.
        if(!hasFocus)
        {
            dismiss();
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
