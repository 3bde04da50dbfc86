/*
 * Holds one audiobook library entry. It is filled either by JSON binding through the no-argument
 * constructor, with unknown keys ignored, or by copying from an ObAudioUserData. The copy
 * constructor sets all nine fields.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.v3.audio.model.ObAudioUserData;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioLibraryInfo {
	@JsonProperty("audioId")
	int audioId;

	@JsonProperty("title")
	String title;

	@JsonProperty("coverImageUrl")
	String coverImageUrl;

	@JsonProperty("issueDate")
	String issueDate;

	@JsonProperty("addedDate")
	String addedDate;

	@JsonProperty("isRemove")
	boolean isRemove;

	@JsonProperty("narrator")
	String narrator;

	@JsonProperty("author")
	String author;

	@JsonProperty("duration")
	int duration;

	public int getAudioId() {
		return audioId;
	}

	public String getTitle() {
		return title;
	}

	public String getCoverImageUrl() {
		return coverImageUrl;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public String getAddedDate() {
		return addedDate;
	}

	public boolean isRemove() {
		return isRemove;
	}

	public String getNarrator() {
		return narrator;
	}

	public String getAuthor() {
		return author;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * JSON binding needs this constructor because another one is declared; it creates the object
	 * before fields are set from the matching keys.
	 */
	public AudioLibraryInfo() {
		super();
	}

	/**
	 * The source's image URL becomes coverImageUrl and its audiobook id becomes audioId, while the
	 * dates are copied as strings unchanged; a null argument throws NullPointerException at the
	 * first read.
	 */
	public AudioLibraryInfo(ObAudioUserData obAudioUserData) {
		super();
		audioId = obAudioUserData.getAudiobookId();
		issueDate = obAudioUserData.getIssueDate();
		addedDate = obAudioUserData.getAddedDate();
		isRemove = obAudioUserData.isRemove();
		author = obAudioUserData.getAuthor();
		duration = obAudioUserData.getDuration();
		narrator = obAudioUserData.getNarrator();
		title = obAudioUserData.getTitle();
		coverImageUrl = obAudioUserData.getImageUrl();

	}

	/**
	 * Prints only the id, title, cover URL and the two dates; the other four fields are left out.
	 */
	@Override
	public String toString() {
		return "AudioRetrieveLibraryInfo [audioId=" + audioId + ", title=" + title + ", coverImageUrl=" + coverImageUrl
				+ ", issueDate=" + issueDate + ", addedDate=" + addedDate + "]";
	}

}
