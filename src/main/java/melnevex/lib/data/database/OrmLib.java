/*
 * Wraps one ORMLite row of the Library table and serves filtered lists from its foreign collection
 * of MagazineIssueInfo items. Each list getter walks _itemsMagIssueInfo once and picks items by
 * magazine type (0 for magazines, 1 for books), removal flag, sync flag or timestamp. It calls
 * parsePriceListToObject and parseStringListSupportToList on each item it returns, then hands back
 * a new ArrayList. The collection must be filled before any getter runs, by ORMLite when the row
 * is read or by setMagIssueInfoItems, because each getter calls iterator() on it at once.
 */
package melnevex.lib.data.database;

import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.MiscUtils;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@DatabaseTable(tableName = "Library")
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrmLib {

    /**
     * Primary key supplied by the caller through the constructor or setId; ORMLite does not
     * generate it.
     */
    @DatabaseField(id = true)
    private int id;
    /**
     * Child items ORMLite links to this row; it is the only data the list getters read.
     */
    @ForeignCollectionField
    private ForeignCollection<MagazineIssueInfo> _itemsMagIssueInfo;

    public OrmLib() { }

    public void setMagIssueInfoItems(ForeignCollection<MagazineIssueInfo> items) {
        _itemsMagIssueInfo = items;
    }

    public OrmLib(int id) {
        this.id = id;
    }

    /**
     *
     * @return list of mag
     */
    public List<MagazineIssueInfo> getMagItems() {
        List result = new ArrayList<MagazineIssueInfo>();
        Iterator<MagazineIssueInfo> it = _itemsMagIssueInfo.iterator();

        while(it.hasNext()){
            MagazineIssueInfo mag =  it.next();
            // Type 0 selects magazines, and only kept items are parsed, so book entries are left
            // unparsed here.
            if(mag.getMagazineType()==0){
                mag.parsePriceListToObject();
                mag.parseStringListSupportToList();
                result.add(mag);
            }
        }
        return result;
    }

    /**
     *
     * @return list of book
     */
    public List<MagazineIssueInfo> getBookItems() {
        List result = new ArrayList<MagazineIssueInfo>();
        Iterator<MagazineIssueInfo> it = _itemsMagIssueInfo.iterator();

        while(it.hasNext()){
            MagazineIssueInfo mag =  it.next();
            if(mag.getMagazineType()==1){
                mag.parsePriceListToObject();
                mag.parseStringListSupportToList();
                result.add(mag);
            }
        }
        return result;
    }

    /**
     *
     * @return list of mag and book that must be updated to server
     */
    public List<MagazineIssueInfo> getUnsyncItems(int type) {
        List result = new ArrayList<MagazineIssueInfo>();
        Iterator<MagazineIssueInfo> it = _itemsMagIssueInfo.iterator();

        while(it.hasNext()){
            MagazineIssueInfo mag =  it.next();
            // Every item is parsed before the flag check, including items that are not returned;
            // items of either type qualify when isMustUpdateToServer is true.
            mag.parsePriceListToObject();
            mag.parseStringListSupportToList();
            if(mag.isMustUpdateToServer()) {
                result.add(mag);
            }
        }
        return result;
    }

    /**
     * @param type mag or book
     *
     * @return list of mag or book
     */
    public List<MagazineIssueInfo> getItems(int type) {
        List<MagazineIssueInfo> result = new ArrayList<MagazineIssueInfo>();
        Iterator<MagazineIssueInfo> it = _itemsMagIssueInfo.iterator();
        while(it.hasNext()){
            MagazineIssueInfo mag =  it.next();
            // Generic form of the magazine and book getters: type 0 and type 1 select the same
            // items they do.
            if(mag.getMagazineType() == type) {
                mag.parsePriceListToObject();
                mag.parseStringListSupportToList();

                result.add(mag);
            }
        }
        return result;
    }

    /**
     *
     * @return list of mag and book
     */
    public List<MagazineIssueInfo> getItems() {
        List result = new ArrayList<MagazineIssueInfo>();
        Iterator<MagazineIssueInfo> it = _itemsMagIssueInfo.iterator();

        while(it.hasNext()){
            MagazineIssueInfo mag =  it.next();
            // Every item is parsed and returned in collection order; an empty collection gives an
            // empty list.
            mag.parsePriceListToObject();
            mag.parseStringListSupportToList();

            result.add(mag);
        }
        return result;
    }

    /**
     * @param type : mag or book
     */
    public List<MagazineIssueInfo> getItems(boolean isRemove,int type) {
        List<MagazineIssueInfo> result = new ArrayList<MagazineIssueInfo>();
        Iterator<MagazineIssueInfo> it = _itemsMagIssueInfo.iterator();
        while(it.hasNext()){
            MagazineIssueInfo mag =  it.next();
            // Both conditions must hold: with isRemove false and type 1, a book flagged removed is
            // left out, and so is every magazine.
            if(mag.getMagazineType() == type && mag.isRemove() == isRemove) {
                mag.parsePriceListToObject();
                mag.parseStringListSupportToList();

                result.add(mag);
            }
        }
        return result;
    }

    public List<MagazineIssueInfo> getItemsAfter(int type,String date){
        List<MagazineIssueInfo> result = new ArrayList<MagazineIssueInfo>();
        Iterator<MagazineIssueInfo> it = _itemsMagIssueInfo.iterator();
        // Stays 0 if the date cannot be parsed, so every dated item of the requested type with a
        // time after the epoch is then kept.
        long lastLoginTimeStamp = 0;
        long mItemTimeStamp ;
        try {
            lastLoginTimeStamp = MiscUtils.parseDateToMillis(date);
            Log.d("String", "" + lastLoginTimeStamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        while(it.hasNext()){
            MagazineIssueInfo mag =  it.next();
            // An entry with no timestamp is skipped; the entries after it are still checked.
            if(mag.getTimestamp() == null) continue;
            try {
                // An item whose timestamp fails to parse is skipped, even when it is flagged for
                // server update.
                mItemTimeStamp = MiscUtils.parseDateToMillis(mag.getTimestamp());
            } catch (ParseException e) {
                e.printStackTrace();
                continue;
            }

            // Kept when it is of the requested type and strictly newer than the cutoff, so an item
            // stamped exactly at the cutoff fails. Example: cutoff 1000 ms and an item of type 1
            // at 1500 ms is kept when type 1 is requested; when type 0 is requested it falls to
            // the next test.
            if(mag.getMagazineType() == type &&  mItemTimeStamp > lastLoginTimeStamp) {
                mag.parsePriceListToObject();
                mag.parseStringListSupportToList();

                result.add(mag);
            }
            else if(mag.isMustUpdateToServer()) {
                mag.parsePriceListToObject();
                mag.parseStringListSupportToList();

                result.add(mag);
            }
        }
        return result;
    }

    public List<MagazineIssueInfo> getMagItems(boolean isRemove) {
        List<MagazineIssueInfo> result =  getItems(isRemove, 0);
        return result;
    }

    public List<MagazineIssueInfo> getBookItems(boolean isRemove) {
        List<MagazineIssueInfo> result =  getItems(isRemove, 1);
        return result;
    }


    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }


}
