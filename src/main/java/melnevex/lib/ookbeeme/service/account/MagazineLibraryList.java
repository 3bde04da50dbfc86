/*
 * Holds the items array of a magazine library reply as GetMagazineLibraryInfo entries.
 */
package melnevex.lib.ookbeeme.service.account;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.GetMagazineLibraryInfo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MagazineLibraryList {
	@JsonProperty(value = "items")
	private List<GetMagazineLibraryInfo> items = new ArrayList<GetMagazineLibraryInfo>();

	public List<GetMagazineLibraryInfo> getItems()
	{
		return items;
	}
}
