/*
 * Reads a reply whose payload sits under the data key as an AudioBookInfo, returned by getResult,
 * and keeps the apiVersion string beside it.
 */
package melnevex.libv3.service.shop;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ObAudioWidgetCoreRequestResult extends ResultHolder<AudioBookInfo>
{
	/**
	 * Null when the reply has no data key, since no default is set.
	 */
	@JsonProperty("data")
	private AudioBookInfo _result;

	@JsonProperty("apiVersion")
	private String _apiVersion;

	public ObAudioWidgetCoreRequestResult()
	{

	}

	@Override
	public AudioBookInfo getResult()
	{
		return _result;
	}


	public String getApiVersion()
	{
		return _apiVersion;
	}
}
