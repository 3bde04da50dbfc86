/*
 * Describes a store category: code, display name, search keyword, summary and subcategories. The
 * Type constructor fills the name from string resources and the code from the CODE_ constants.
 * same() treats two categories as equal when code and keyword match. cloneToKeyword() makes a
 * keyword variant that shares the subcategory list. Parceling carries only code, name, keyword and
 * summary, so an unparcelled copy has no subcategories.
 */
package melnevex.lib.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.R;

public class CategoryInfo implements Parcelable {
    public static final String  CODE_FEATURE = "_Features";
    public static final String  CODE_TOPSELLER = "_TopSellers";
    public static final String  CODE_NEWARRIVAL = "_NewArrivals";
    public static final String  CODE_SPECIALISSUES = "_SpecialIssues";
    public static final String  CODE_FREE = "_free";
    public static final String  CODE_ALL = "_All";
    public static final String  CODE_LIBRARIES = "_Libraries";
    public static final String  CODE_EMPTY = "empty";

    public static final String KEYWORD_TOPFREE = "#topfree";
    public static final String KEYWORD_TOPPAID = "#toppaid";
    public static final String KEYWORD_LOCAL_SHORTY = "shorty";
    public static final String KEYWORD_EMPTY = "";

    public static enum Type {
        Feature, TopSeller, NewArrival, SpecialIssue, Free, All, LIBRARIES
    }
    
	private String categoryCode;
	/**
	 * Starts non-null, but the constructors and setKeyWord() store whatever they are given. same()
	 * calls equals() on the other category's keyword, so a null there throws.
	 */
	private String keyword = KEYWORD_EMPTY;
	
	private String categoryName;
	private List<CategoryInfo> subcategories = new ArrayList<CategoryInfo>();
	
	private String summary;

	/**
	 * Reads fields in the order writeToParcel() writes them: code, name, keyword, summary.
	 * Subcategories are not parcelled, so the copy gets the empty list from the default
	 * constructor.
	 */
	public static final Parcelable.Creator<CategoryInfo> CREATOR = new Parcelable.Creator<CategoryInfo>() {
		public CategoryInfo createFromParcel(Parcel in) {
			
			CategoryInfo ci = new CategoryInfo();
			ci.categoryCode = in.readString();
			ci.categoryName = in.readString();
			ci.keyword = in.readString();
			ci.summary = in.readString();
			return ci;
		}

		public CategoryInfo[] newArray(int size) {
			return new CategoryInfo[size];
		}
	};
	
    /**
     * A null type skips the switch, so name and code stay null and no Resources are needed.
     */
    public CategoryInfo()
    {
        this(null, KEYWORD_EMPTY, null);
    }

	/**
	 * resources must be non-null whenever nameCodeId is. keyword is stored as given, whatever the
	 * switch does.
	 */
	public CategoryInfo(Type nameCodeId, String keyword, Resources resources)
	{
		if (nameCodeId != null) {
            switch (nameCodeId) {
                case Feature:
                    categoryName = resources.getString(R.string.categoryFeature);
                    categoryCode = CODE_FEATURE;
                    break;
                
                case TopSeller:
                    categoryName = resources.getString(R.string.categoryTopSeller);
                    categoryCode = CODE_TOPSELLER;
                    break;
                
                case NewArrival:
                    categoryName = resources.getString(R.string.categoryNewArrival);
                    categoryCode = CODE_NEWARRIVAL;
                    break;
                
                case SpecialIssue:
                    categoryName = resources.getString(R.string.categorySpecialIssue);
                    categoryCode = CODE_SPECIALISSUES;
                    break;
                
                case Free:
                    categoryName = resources.getString(R.string.categoryFree);
                    categoryCode = CODE_FREE;
                    break;

                case All:
                    categoryName = resources.getString(R.string.categoryAll);
                    categoryCode = CODE_ALL;
                    break;
                    
                case LIBRARIES:
                    categoryName = resources.getString(R.string.categoryLibraries);
                    categoryCode = CODE_LIBRARIES;
                    break;
            }
		}
		this.keyword = keyword;
	}
	
    /**
     * Equal when both code and keyword match; ci, its code and its keyword must be non-null.
     * Example: a Feature category with KEYWORD_EMPTY compared with its cloneToKeyword("#topfree")
     * copy gives false.
     */
    public boolean same(CategoryInfo ci)
    {
        return (ci.getCategoryCode().equals(categoryCode)  && ci.getKeyWord().equals(keyword));
    }

	public CategoryInfo cloneToKeyword(String keyword) 
	{
		CategoryInfo c = new CategoryInfo();
		c.categoryCode = categoryCode;
		c.categoryName = categoryName;
		// The subcategory list is shared, not copied, so adding to one category's list changes the
		// clone's too.
		c.subcategories = subcategories;
		c.summary = summary;
		
		c.keyword = keyword;
				
		return c;
	}

	public void setSubcategories(List<CategoryInfo> subcategories) {
		this.subcategories = subcategories;
	}

	public List<CategoryInfo> getSubcategories() {
		return subcategories;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public String getCategoryCode() {
		return categoryCode;
	}
	
	public void setKeyWord(String keyword) {
		this.keyword = keyword;
	}

	public String getKeyWord() {
		return keyword;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSummary() {
		return summary;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(categoryCode);
		dest.writeString(categoryName);
		dest.writeString(keyword);
		dest.writeString(summary);
	}

	/**
	 * Allocates height × rowBytes bytes, enough for every pixel row including row padding, and
	 * copies the pixels in. Afterwards the buffer's position sits after the copied data, so a
	 * reader must rewind() it first.
	 */
	ByteBuffer copyToBuffer(Bitmap bitmap)
	{
		ByteBuffer dst = ByteBuffer.allocateDirect(bitmap.getHeight() * bitmap.getRowBytes());
		bitmap.copyPixelsToBuffer(dst);
		return dst;
	}
}
