/*
 * A radio stream record that can optionally be backed by a Parse ParseObject. When that object is
 * attached, the name getters read from it, and setName and setUrl write into it and queue a
 * saveEventually. The local fields are used whenever no object is attached. The class is
 * Parcelable: writeToParcel and readFromParcel move a fixed subset of fields in matching order.
 * Channel streams can also hold child streams in a list.
 */
package com.pelnebex.android.app.radio.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnebex.android.app.util.Constants;
import com.pelnebex.android.app.util.FileUtil;
import com.pelnebex.android.app.util.TimeUtils;
import com.parse.ParseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Stream implements Serializable, Parcelable {
	private static final long serialVersionUID = 4109045777298515866L;
	/**
	 * Null unless setStreamParseObject is called. While it is set, getName and getCachedFileName
	 * read "name" from it instead of the name field.
	 */
	private ParseObject streamParseObject;
	private String objectId;
	private String name;
	private String shortName;
	private String author;
	private String url;
	private String imageUrl;
	private String length;
	private String description;
	private String streamType;
	private String bandwidth;
	private String parentChannel;
	private String language;
	private String cachedFileName;
	private String cachedFileUrl;
	private boolean shared;
	private boolean favorited = false;
	private Date createDate;
	private String createDateDisplay;
	private String numberOfFavorites;
	private String averageRating;
	private boolean rated = false;
	private boolean channelFile;
	/**
	 * Starts at Constants.MEDIA_STOP and is the only int carried through the Parcel.
	 */
	private int actionState = Constants.MEDIA_STOP;

	/**
	 * Created eagerly so addChildStream and getChildStream work without setup. Child streams are
	 * not parceled.
	 */
	private ArrayList<Stream> childStreams = new ArrayList<Stream>();

	/**
	 * Rebuilds a Stream from a Parcel produced by writeToParcel. The fields must be read in
	 * exactly the order they were written.
	 */
	public Stream(Parcel in) {
		super();
		readFromParcel(in);
	}

	public Stream() {

	}

	/**
	 * Prefers the name on the attached ParseObject over the local field. For "local_file" streams
	 * it cuts at the first "_20", e.g. "Evening_20x" becomes "Evening".
	 */
	public String getName() {
		String streamName;
		if (streamParseObject != null)
			streamName = streamParseObject.getString("name");
		else
			streamName = name;

		// Remove time stamping from recorded stream name
		if ("local_file".equalsIgnoreCase(streamType)) {
			// The check on streamType is case-insensitive. Because it is called on the literal, a
			// null streamType just skips the trim.
			if (streamName.indexOf("_20") > -1)
				streamName = streamName.substring(0, streamName.indexOf("_20"));
		}
		return streamName;
	}

	/**
	 * Same source as getName but never trims, so "Evening_20x" stays "Evening_20x". ParseHelper
	 * falls back to this when a name has no "_20".
	 */
	public String getCachedFileName() {
		String streamName;
		if (streamParseObject != null)
			streamName = streamParseObject.getString("name");
		else
			streamName = name;
		return streamName;
	}

	/**
	 * Writes through to the attached ParseObject and queues a save, then also updates the local
	 * field. toString, getShortName and writeToParcel read the local field, so the two copies are
	 * kept in step.
	 */
	public void setName(String name) {
		if (this.streamParseObject != null) {
			this.streamParseObject.put("name", name);
			this.streamParseObject.saveEventually();
		}
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		if (this.streamParseObject != null) {
			this.streamParseObject.put("url", url);
			this.streamParseObject.saveEventually();
		}
		this.url = url;
	}

	public String getObjectId() {
		return objectId;
	}

	/**
	 * Written under the key "id" with no save call here, unlike setName and setUrl.
	 */
	public void setObjectId(String objectId) {
		if (this.streamParseObject != null)
			this.streamParseObject.put("id", objectId);
		this.objectId = objectId;
	}

	/**
	 * Uses the raw name field, so it shows the untrimmed name and ignores any attached
	 * ParseObject.
	 */
	public String toString() {
		return "name : " + this.name + "\n url : " + this.url + "\n objectid : " + this.objectId;

	}

	public int getActionState() {
		return actionState;
	}

	public void setActionState(int actionState) {
		this.actionState = actionState;
	}

	/**
	 * Returns 0 because only strings and an int are written, with no file descriptors.
	 */
	public int describeContents() {

		return 0;
	}

	/**
	 * The order here must match readFromParcel field for field. streamParseObject, childStreams,
	 * cachedFileName, createDate and the boolean flags are not written, so a parceled copy comes
	 * back with them at their defaults.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(objectId);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(url);
		dest.writeInt(actionState);
		dest.writeString(streamType);
		dest.writeString(bandwidth);
		dest.writeString(length);
		dest.writeString(parentChannel);
		dest.writeString(author);
		dest.writeString(language);
		dest.writeString(imageUrl);
		dest.writeString(cachedFileUrl);

		dest.writeString(numberOfFavorites);
		dest.writeString(averageRating);
	}

	private void readFromParcel(Parcel in) {

		objectId = in.readString();
		name = in.readString();
		description = in.readString();
		url = in.readString();
		actionState = in.readInt();
		streamType = in.readString();
		bandwidth = in.readString();
		length = in.readString();
		parentChannel = in.readString();
		author = in.readString();
		language = in.readString();
		imageUrl = in.readString();
		cachedFileUrl = in.readString();
		numberOfFavorites = in.readString();
		averageRating = in.readString();

	}

	/**
	 * Android uses this through Parcelable to rebuild Streams, for example Stream[] arrays from
	 * newArray.
	 */
	public static final Parcelable.Creator<Stream> CREATOR = new Parcelable.Creator<Stream>() {
		public Stream createFromParcel(Parcel in) {
			return new Stream(in);
		}

		public Stream[] newArray(int size) {
			return new Stream[size];
		}
	};

	public ParseObject getStreamParseObject() {
		return streamParseObject;
	}

	public void setStreamParseObject(ParseObject streamParseObject) {
		this.streamParseObject = streamParseObject;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public boolean isFavorited() {
		return favorited;
	}

	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLength() {
		String displayBytes;
		try {
			// For example, "2048" goes through FileUtil.getDisplayBytes. Text such as "abc", or a
			// null length, makes parseLong throw NumberFormatException, and the raw value
			// (possibly null) is returned.
			displayBytes = FileUtil.getDisplayBytes(Long.parseLong(length));
		} catch (NumberFormatException numFormatException) {
			numFormatException.printStackTrace();
			// not a valid long, show the raw value
			displayBytes = length;
		}

		return displayBytes;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getBandwidth() {
		return bandwidth;
	}

	public void setBandwidth(String bandwidth) {
		this.bandwidth = bandwidth;
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getParentChannel() {
		return parentChannel;
	}

	public void setParentChannel(String parentChannel) {
		this.parentChannel = parentChannel;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCachedFileUrl() {
		return cachedFileUrl;
	}

	public void setCachedFileUrl(String cachedFileUrl) {
		this.cachedFileUrl = cachedFileUrl;
	}

	public String getNumberOfFavorites() {
		// Substitutes "0" when no count has been set, for example for a Stream read from JSON by
		// ParseHelper.
		return numberOfFavorites == null ? "0" : numberOfFavorites;
	}

	public void setNumberOfFavorites(String numberOfFavorites) {
		this.numberOfFavorites = numberOfFavorites;
	}

	public String getAverageRating() {
		// Substitutes "0.00" when no rating has been set.
		return averageRating == null ? "0.00" : averageRating;
	}

	public void setAverageRating(String averageRating) {
		this.averageRating = averageRating;
	}

	public void setCachedFileName(String cachedFileName) {
		this.cachedFileName = cachedFileName;
	}

	public String getShortName() {
		// Recomputed from the raw name on every call, so a value given to setShortName is replaced
		// on the next read. For example, "Morning_2014" becomes "Morning". Unlike getName, this
		// trims for every stream type and never consults the ParseObject.
		shortName = name;
		if (name.contains("_20"))
			shortName = name.substring(0, name.indexOf("_20"));
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	/**
	 * Returns the live list, not a copy, so callers' changes affect this Stream.
	 */
	public ArrayList<Stream> getChildStreams() {
		return childStreams;
	}

	public void setChildStreams(ArrayList<Stream> childStreams) {
		this.childStreams = childStreams;
	}

	public void addChildStream(Stream stream) {
		this.childStreams.add(stream);
	}

	public Stream getChildStream(int i) {
		return this.childStreams.get(i);
	}

	public boolean isRated() {
		return rated;
	}

	public void setRated(boolean rated) {
		this.rated = rated;
	}

	public boolean isChannelFile() {
		// Worked out from streamType alone.
		return "private_channel_file".equalsIgnoreCase(getStreamType())
				|| "public_channel_file".equalsIgnoreCase(getStreamType());
	}

	public void setChannelFile(boolean channelFile) {
		this.channelFile = channelFile;
	}

	public String getCreateDateDisplay() {
		// Formats createDate through TimeUtils on each call and returns "" when no date is set.
		// The createDateDisplay field is not consulted.
		return (createDate != null) ? TimeUtils.formatCreateDate(createDate) : "";
	}

	public void setCreateDateDisplay(String createDateDisplay) {
		this.createDateDisplay = createDateDisplay;
	}

}
