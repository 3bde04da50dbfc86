/*
 * Holds the single rating summary under GetItemRatingResult. Unlike its siblings it extends no
 * ResultHolder, and getResult returns null when the key is absent.
 */
package melnevex.libv3.service.shop;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ItemRatingRequestResult
{
	@JsonProperty("GetItemRatingResult")
	private ItemRatingInfo mResult;
	
	public ItemRatingRequestResult()
	{
		
	}
	
	public ItemRatingInfo getResult()
	{
		return mResult;
	}
	
}
