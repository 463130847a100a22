/*
 * Collects the app's shared constants: integer codes for media service commands, status strings
 * and bundle keys passed between components, storage class and column names (the PARSE_ keys),
 * stream type tags, result limits, recording limits, timestamp filename formats, storage folders,
 * fragment tags, shared-preference keys and a sort-order enum. FileUtil builds its paths from
 * RECORD_DIR, RINGTONE_DIR and LRU_CACHE_DIR, names new files with STREAM_RECORD_FILENAME_PATTERN,
 * and tags listed recordings with STREAM_TYPE_LOCAL_FILE. Several strings here are equal by value,
 * so changing one can silently break a comparison against another.
 */
package com.pelnebex.android.app.util;

import android.os.Environment;

public class Constants {
	// Service action
	public static final int MEDIA_STOP = 0;
	/**
	 * The MEDIA_ codes use each value from 0 through 12 exactly once, so a new action needs an
	 * unused number such as 13 to stay distinguishable from the rest.
	 */
	public static final int MEDIA_PLAY_SINGLE = 1;
	public static final int MEDIA_PAUSE = 2;
    public static final int MEDIA_DOWNLOAD_STREAM = 3;
    public static final int MEDIA_UPLOAD = 4;
    public static final int MEDIA_TIMER = 5;
    public static final int MEDIA_PLAY_MULTIPLE = 6;
    public static final int MEDIA_DOWNLOAD_MULTIPLE = 7;
    public static final int MEDIA_SEEK_TO = 8;
    public static final int MEDIA_RECORD = 9;
    public static final int MEDIA_DOWNLOAD_FILE = 10;
    public static final int MEDIA_DOWNLOAD_FILE_AND_MAKE_RINGTONE = 11;
    public static final int MEDIA_DOWNLOAD_FILE_AND_PLAY = 12;
	
    /**
     * SERVICE_ACTION and BUNDLE_ACTION are both "ACTION", so they name the same key in any bundle
     * that uses either one.
     */
    public static final String SERVICE_ACTION = "ACTION";
    public static final String SERVICE_ACTION_PLAY = "PLAY";
    public static final String SERVICE_ACTION_STOP = "STOP";
    public static final String SERVICE_ACTION_PREPARING = "PREPARING";
    public static final String SERVICE_ACTION_BUFFERING = "BUFFERING";
    /**
     * Some values differ from their constant names: BUFFER_COMPLETE is "BUFFERING_COMPLETE" and
     * DOWNLOAD_COMPLETE is "DOWNLOADING_COMPLETE". Compare received actions against these
     * constants rather than against strings written from the names.
     */
    public static final String SERVICE_ACTION_BUFFER_COMPLETE = "BUFFERING_COMPLETE";
    public static final String SERVICE_ACTION_DOWNLOADING = "DOWNLOADING";
    public static final String SERVICE_ACTION_DOWNLOADING_PROGRESS = "DOWNLOADING_PROGRESS";
    public static final String SERVICE_ACTION_DOWNLOAD_COMPLETE = "DOWNLOADING_COMPLETE";
    public static final String SERVICE_ACTION_DOWNLOAD_COMPLETE_BY_MAX = "DOWNLOADING_COMPLETE_BY_MAX";
    public static final String SERVICE_ACTION_ERROR = "ERROR";
    public static final String SERVICE_ACTION_RECORDING = "RECORDING";
    public static final String SERVICE_ACTION_RECORDING_COMPLETE = "RECORDING_COMPLETE";
    public static final String SERVICE_ACTION_RECORDING_PROGRESS = "RECORDING_PROGRESS";
    public static final String SERVICE_ACTION_UPLOADING_COMPLETE = "UPLOADING_COMPLETE";
    public static final String SERVICE_ACTION_UPLOADING_PROGRESS = "UPLOADING_PROGRESS";
	
	// Broadcast bundle parameter
	public static final String BUNDLE_ACTION = "ACTION";
	public static final String BUNDLE_NAME = "NAME";
	public static final String BUNDLE_USERNAME = "USERNAME";
	public static final String BUNDLE_PROGRESS = "PROGRESS";
	public static final String BUNDLE_MP_DURATION = "DURATION";
	public static final String BUNDLE_MP_CURRENT_POSITION = "CURRENT_POSITION";
	public static final String BUNDLE_URL = "URL";
	public static final String BUNDLE_STREAM = "STREAM";
	public static final String BUNDLE_STREAM_LIST = "STREAM_LIST";
	/**
	 * Unlike its neighbours, this key has no BUNDLE_ prefix, and its string repeats the constant
	 * name.
	 */
	public static final String TIMER_VALUE = "TIMER_VALUE";
    public static final String PARSE_STREAM = "Stream";
    public static final String PARSE_COMMENT = "Comments";
    public static final String PARSE_FAVORITES = "Favorites";
    public static final String PARSE_RATING = "Rating";
    public static final String PARSE_USER = "User";
    
    public static final String PARSE_COL_FAVORITE = "favorite";
    public static final String PARSE_COL_RATING = "rating";
    public static final String PARSE_COL_AUTHOR = "author";
    public static final String PARSE_COL_COMMENT = "comment";
	
	// Language 
	public static final String LANGUAGE_ALL = "All";
	
    // Parse column names
    public static final String PARSE_COL_NAME = "name";
    public static final String PARSE_COL_STATION = "station";
    /**
     * PARSE_COL_STREAM has the same value as PARSE_STREAM ("Stream"), so one string serves both as
     * a class name and as a column name.
     */
    public static final String PARSE_COL_STREAM = "Stream";
    public static final String PARSE_COL_STREAM_TYPE = "type";
    public static final String PARSE_COL_PUBLIC_CHANNEL = "public_channel";
    public static final String PARSE_COL_PUBLIC_CHANNEL_FILE = "public_channel_file";
    public static final String PARSE_COL_URL = "url";
    public static final String PARSE_COL_DESCRIPTION = "description";
    public static final String PARSE_COL_IMAGE_URL = "imageUrl";
    public static final String PARSE_COL_USER = "parseUser";
    public static final String PARSE_COL_USER_NAME = "username";
    public static final String PARSE_COL_CREATEDAT = "createdAt";
    /**
     * The stream id is read and written under the key "objectId", not under a column named after
     * streams.
     */
    public static final String PARSE_COL_STREAM_ID = "objectId";
    @Deprecated
    public static final String PARSE_COL_PARENT_STREAM = "parentStream";
    public static final String PARSE_COL_PARENT_STREAM_ID = "parentStreamId";
    public static final String PARSE_COL_LANGUAGE = "language";
    public static final String PARSE_COL_BANDWIDTH = "bandwidth";
    
    // Stream types
    public static final String STREAM_TYPE_STATION = Constants.PARSE_COL_STATION;
    /**
     * STREAM_TYPE_STATION and STREAM_TYPE_PUBLIC_CHANNEL reference column-name constants, so
     * renaming those columns also changes the type tags. STREAM_TYPE_PUBLIC_CHANNEL_FILE only
     * equals PARSE_COL_PUBLIC_CHANNEL_FILE as a literal, so it would not follow such a rename.
     */
    public static final String STREAM_TYPE_CONTAINS_CHANNEL = "channel";
    public static final String STREAM_TYPE_PRIVATE_CHANNEL = "private_channel";
    public static final String STREAM_TYPE_PUBLIC_CHANNEL = Constants.PARSE_COL_PUBLIC_CHANNEL;    
    public static final String STREAM_TYPE_PUBLIC_PRIVATE_CHANNEL = "public_private_channel";
    /**
     * FileUtil.getRecordedFileList gives this tag to every file it finds in the record folder.
     */
    public static final String STREAM_TYPE_LOCAL_FILE = "local_file";
    public static final String STREAM_TYPE_PRIVATE_CHANNEL_FILE = "private_channel_file";
    public static final String STREAM_TYPE_PUBLIC_CHANNEL_FILE = "public_channel_file";
    
    // Limits
    public static final int PARSE_STATION_RESULT_LIMT = 50;
    /**
     * These three caps differ per kind of query: stations 50, channels 400 and channel files 20.
     */
    public static final int PARSE_CHANNEL_RESULT_LIMT = 400;
    public static final int PARSE_CHANNEL_FILE_RESULT_LIMT = 20;
    
    // Record settings    
    public static final int MAX_RECORD_TIME = 120000;    
    /**
     * 50 * 1024 * 1024 evaluates to 52,428,800 bytes.
     */
    public static final int MAX_RECORD_FILE_SIZE = 50 * 1024 * 1024;
    
    // File name patterns
    public static final String STREAM_RECORD_FILENAME_PATTERN = "%1$tY-%1$tm-%1$td_%1$tH-%1$tM-%1$tS.crm";
    /**
     * Each %1$t conversion reads the same single argument, so one Calendar fills
     * year-month-day_hour-minute-second. This pattern begins with an underscore so it can follow a
     * prefix directly. The stream pattern above ends in ".crm" and has no leading underscore,
     * because FileUtil inserts its own "_".
     */
    public static final String BROADCAST_RECORD_FILENAME = "_%1$tY-%1$tm-%1$td_%1$tH-%1$tM-%1$tS.3gp";
    /**
     * Produces the same timestamp as the stream pattern but ends in ".3gp".
     */
    public static final String PODCAST_RECORD_FILENAME_PATTERN = "%1$tY-%1$tm-%1$td_%1$tH-%1$tM-%1$tS.3gp";
    
    // Record file
    public static final String RECORD_DIR = "Android/data/com.pelnebex.android.radio";
    /**
     * RECORD_DIR and RINGTONE_DIR are relative, and FileUtil prefixes them with the external
     * storage directory. LRU_CACHE_DIR, further down, is already absolute and is evaluated once,
     * when the class loads.
     */
    public static final String RINGTONE_DIR = "ringtones";
    
    // User interface options    
    public enum SORT_BY {Latest, Rating, Favorited, Oldest};
    
    // Fragment tags
    public static final String FRAGMENT_STATION_LIST = "FRAG_STATION_LIST";
    public static final String FRAGMENT_CHANNEL_LIST = "FRAG_CHANNEL_LIST";
    public static final String FRAGMENT_CACHED_LIST = "FRAG_CACHED_LIST";
    public static final String FRAGMENT_FAVORITE_LIST = "FRAG_FAVORITE_LIST";
    public static final String FRAGMENT_DETAIL_TAG = "DETAIL_FRAGMENT";
    
    // Shared preference keys
    public static final String SHARED_PREF_SETTINGS = "SETTINGS";
    /**
     * These keys name stored lists and settings, so renaming one makes previously saved values
     * unreachable under the new key.
     */
    public static final String SHARED_PREF_STATION_LIST = "STATION_LIST";
    public static final String SHARED_PREF_CHANNEL_LIST = "CHANNEL_LIST";
    public static final String SHARED_PREF_CACHED_LIST = "CACHED_LIST";
    public static final String SHARED_PREF_FAVORITE_LIST = "FAVORITE_LIST";
    public static final String SHARED_PREF_SORT_BY = "SHARED_PREF_SORT_BY";
    public static final String KEY_USER_NAME = "USER_NAME";
    public static final String KEY_PREFERRED_LANGUAGE = "pref_languages";
    public static final String SHARED_PREF_USER_ANON_PODCAST = "USER_ANON_PODCAST";
    public static final String KEY_STOP_NOTIFY = "pref_stop_notifications";
    
    // User data
    public static final String STREAM_AUDIO_COMMENT = "STREAM_AUDIO_COMMENT";
    /**
     * This has the same value as LANGUAGE_ALL ("All"), so either constant matches the same stored
     * language choice.
     */
    public static final String ALL_LANGUAGES = "All";
    /**
     * The prefix begins and ends with underscores, which sets these names apart from ordinary user
     * names.
     */
    public static final String USER_ANON_PREFIX = "_ANONY_";
    public static final String USER_PASSWORD = "PASSWORD";
    
    // Cleanup
    public static final long MAX_LRU_CACHE_SIZE = 1024L * 1024 * 1024;
    
    // Sort by types
    public static final String SORT_BY_LATEST = "Latest";
    /**
     * The SORT_BY_ strings equal the SORT_BY enum names, so SORT_BY.valueOf on one of them returns
     * the matching constant. Renaming an enum member without renaming its string breaks that
     * lookup with an IllegalArgumentException.
     */
    public static final String SORT_BY_RATING = "Rating";
    public static final String SORT_BY_FAVORITED = "Favorited";
    public static final String SORT_BY_OLDEST = "Oldest";
    
    // HTTP
    public static final int HTTP_TIMEOUT = 20000;
    
    // Google Cloud Storage
    public static final String GCS_URL = "http://commondatastorage.googleapis.com";
    
    // Cache folder
    public static final String LRU_CACHE_DIR = Environment.getExternalStorageDirectory() + "/Android/data/com.pelnebex.android.radio.cache";
}
