/*
 * Provides static file helpers for recordings and downloads on external storage. It reads raw text
 * resources, rewrites whole files as Base64 or back using a codec found by reflection, and creates
 * uniquely named timestamped files in the record and cache folders. It also lists recordings as
 * Stream beans, formats byte counts, and copies a recording into the ringtone folder before
 * registering it as the default ringtone. Paths join Environment.getExternalStorageDirectory()
 * with Constants folders. The lookups that check mount state return null or an empty list when
 * storage is not mounted.
 */
package com.pelnebex.android.app.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.pelnebex.android.app.radio.R;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.radio.util.Util;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FileUtil {
	/**
	 * Used with integer division, so 1,572,864 bytes gives 1 megabyte, not 1.5.
	 */
	private final static long MEGABYTE = 1024L * 1024L;
	
    /**
     * Each line gets a '\n' appended and the last one is dropped, so a two-line resource comes
     * back with exactly one separator. An IOException yields an empty string, and the finally
     * block closes the reader in both cases.
     */
    public static CharSequence readFile(Activity activity, int id) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(activity.getResources().openRawResource(id)));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');
            }
            // Chomp the last newline
            buffer.deleteCharAt(buffer.length() - 1);
            return buffer;
        } catch (IOException e) {
            return "";
        } finally {
            closeStream(in);
        }
    }
    
    /**
     * The codec class is loaded by name at runtime. Any failure, including a missing class, is
     * printed and leaves buf null, so callers must check for null. The receiver passed to invoke
     * is ignored because encodeBase64 is static.
     */
    public static byte[] encodeBase64(byte[] bytes) {
    	byte[] buf = null;
    	try {
	    	final Class Base64 = Class.forName("org.apache.commons.codec.binary.Base64");
	    	Class[] argsClass = new Class[] { byte[].class };
	    	Method metodo = Base64.getMethod("encodeBase64", argsClass);
	    	buf = (byte[])metodo.invoke(Base64, new Object[] { bytes });
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	
        return buf;
    }
    
    /**
     * Mirrors encodeBase64: a null return means the lookup or the decode failed.
     */
    public static byte[] decodeBase64(byte[] bytes) {
    	byte[] buf = null;
    	try {
	    	final Class Base64 = Class.forName("org.apache.commons.codec.binary.Base64");
	    	Class[] argsClass = new Class[] { byte[].class };
	    	Method metodo = Base64.getMethod("decodeBase64", argsClass);
	    	buf = (byte[])metodo.invoke(Base64, new Object[] { bytes });
    	} catch (Exception e) {
			e.printStackTrace();
		}
        return buf;
    }
    
    /**
     * Loads the whole file into one array, so the size must fit in an int index.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
	
	    // Get the size of the file
	    long length = file.length();
	
	    if (length > Integer.MAX_VALUE) {
	        // File is too large
	        throw new IOException("File exceeds max value: " + Integer.MAX_VALUE);
	    }
	
	    // Create the byte array to hold the data
	    byte[] bytes = new byte[(int)length];
	
	    // Read in the bytes
	    int offset = 0;
	    int numRead = 0;
	    // A single read may return fewer bytes than asked, so the loop continues until the array
	    // is full or read returns -1. A file that shrank while being read leaves offset short and
	    // triggers the exception below.
	    while (offset < bytes.length
	           && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
	        offset += numRead;
	    }
	
	    // Ensure all the bytes have been read in
	    if (offset < bytes.length) {
	        throw new IOException("Could not completely read file"+file.getName());
	    }
	
	    // Close the input stream and return bytes
	    is.close();
	    return bytes;
	}
	
	/**
	 * Decode base 64 encoded file into binary
	 * @param file. encoded file
	 * @throws IOException
	 */
	public static void decodeBase64File(File file) throws IOException {
		// The bytes must be fully read before the output stream opens, because opening with append
		// false empties the file.
		byte[] bytes = getBytesFromFile(file);
		DataOutputStream dis = null;
		
		try {
			byte[] result = decodeBase64(bytes);
			// Checked before the file is opened, which truncates it.
			if (result == null)
				throw new IOException("Could not decode file " + file.getName());
			dis = new DataOutputStream(new FileOutputStream(file, false));
			dis.write(result);
		} finally {
			if (dis != null) {
				dis.close();
			}
		}
	}
    
    /**
     * Rewrites the file in place as Base64 text, which grows it by about a third: every 3 input
     * bytes become 4 characters.
     */
    public static void encodeFileToBase64(File file) throws IOException {
    	byte[] bytes = getBytesFromFile(file);
    	DataOutputStream dis = null;
    	
    	try {
	    	byte[] result = encodeBase64(bytes);
	    	// Checked before the file is opened, which truncates it.
	    	if (result == null)
	    		throw new IOException("Could not encode file " + file.getName());
	    	dis = new DataOutputStream(new FileOutputStream(file, false));
	    	dis.write(result);
    	} finally {
    		if (dis != null) {
    			dis.close();
    		}
    	}
    }
    
    /**
     * Close errors are swallowed so that a failing close in a finally block cannot replace the
     * method's result.
     */
    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Do nothing
            }
        }
    }
    
    /**
     * Returns the folder path without creating it, or null when external storage is not mounted.
     */
    public static File getLruCacheDir() {
    	File mediaStorage = null;
    	String state = Environment.getExternalStorageState();
    	if (!Environment.MEDIA_MOUNTED.equals(state)) {
    		return null;
    	} else {
    		// LRU_CACHE_DIR is already a full path under external storage.
    		mediaStorage = new File(Constants.LRU_CACHE_DIR);
    	}
    	
    	return mediaStorage;
    }
    
	/**
	 * Returns null only when storage is unmounted. A missing or unreadable folder gives an empty
	 * list, because list() returns null and the loop is skipped.
	 */
	public static List<String> getFileListInCleverFolder() {
    	List<String> fileList = null;
    	
    	File mediaStorage = null;
    	String state = Environment.getExternalStorageState();
    	if (!Environment.MEDIA_MOUNTED.equals(state)) {
    		return null;
    	} else {
    		mediaStorage = new File(Environment.getExternalStorageDirectory() + "/" + Constants.RECORD_DIR);
    		
    		String[] fileArr = mediaStorage.list();
    		fileList = new ArrayList<String>();
    		if (fileArr != null) {
    			for (int i = 0; i < fileArr.length; i++) {
	    			fileList.add(fileArr[i]);
	    		}
    		}
    	}
    	
    	return fileList;
    }
    
    /**
     * Always returns a list, empty when storage is unmounted or the folder cannot be listed. Each
     * entry's url and cached url are both its absolute path, its length is the byte count as a
     * decimal string, and its create date comes from the file's last-modified time.
     */
    public static List<Stream> getRecordedFileList() {
    	List<Stream> fileList = new ArrayList<Stream>();
    	
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		File dir = new File(Environment.getExternalStorageDirectory() + "/" + Constants.RECORD_DIR);
    		Log.d("FileUtil", dir.getAbsolutePath());
    		if (dir != null) {
    			File[] files = dir.listFiles();    			
	    		if (files != null) {	    			
	    			for (int i = 0; i < files.length; i++) {
	    				Stream stream = new Stream();
	    				stream.setName(files[i].getName());
	    				stream.setLength("" + files[i].length());
	    				stream.setUrl(files[i].getAbsolutePath());
	    				stream.setCachedFileUrl(files[i].getAbsolutePath());
	    				stream.setStreamType(Constants.STREAM_TYPE_LOCAL_FILE);
	    				stream.setCreateDate(new Date(files[i].lastModified()));
	    				fileList.add(stream);
	    			}
	    		}
    		}
    	}
    	
    	return fileList;
    }
    
    /**
     * Names the file as prefix, "_", then the .crm timestamp. createNewFile returns false when the
     * name already exists, so two calls with the same prefix in the same second give a file and
     * then null.
     */
    public static File getNewStreamRecordFile(String prepend) {
    	File file = null;
    	try {
	    	File f = new File(Environment.getExternalStorageDirectory() + "/" + Constants.RECORD_DIR);
	    	f.mkdirs();
    		
	    	String _fileName = Util.trim(prepend) + "_" + String.format(Constants.STREAM_RECORD_FILENAME_PATTERN, Calendar.getInstance());
			Log.d("FileName", _fileName);  		
	    	File f1 = new File(Environment.getExternalStorageDirectory() + "/" + Constants.RECORD_DIR + "/" + _fileName);
	    	if (f1.createNewFile()) {
	    		file = f1;
	    	}
    	} catch (IOException e) {
    		
    	}
    	
    	return file;
    }
    
    /**
     * The name still ends in ".crm", because getNewDownloadFile formats it with
     * STREAM_RECORD_FILENAME_PATTERN.
     */
    public static File getNewPodcastRecordFile(String fileName) {
    	return getNewDownloadFile(fileName, Environment.getExternalStorageDirectory() + "/" + Constants.RECORD_DIR);
    }
    
    /**
     * Same null result as getNewStreamRecordFile when the name is taken or creation fails. dir is
     * the folder's full path.
     */
    private static File getNewDownloadFile(String fileName, String dir) {
    	// Failed folder creation is not checked here. It shows up as an IOException from
    	// createNewFile, which is caught and turned into a null return.
    	File file = null;
    	String _fileNameTrim = Util.trim(fileName);
    	try {
    		File f = new File(dir);
    		f.mkdirs();
    		
    		String _fileName = _fileNameTrim + "_" + String.format(Constants.STREAM_RECORD_FILENAME_PATTERN, Calendar.getInstance());
			Log.d("FileName", _fileName);  		
    		File f1 = new File(dir + "/" + _fileName);
    		if (f1.createNewFile()) {
    			file = f1;
    		}
    	} catch (IOException e) {
    		
    	}
    	
    	return file;
    }
    
    /**
     * LRU_CACHE_DIR is passed as is, because it is already a full path.
     */
    public static File getNewTempLruCacheFile(String fileName) {
    	return getNewDownloadFile(fileName, Constants.LRU_CACHE_DIR);
    }
    
    
    /**
     * No check is made that the path exists. A null cached url makes the File constructor throw.
     */
    public static File getLocalFileToUpload(Stream stream) {
    	Log.d("FileUtil", "Stream.getCachedFileUrl is : " + stream.getCachedFileUrl());
    	return new File(stream.getCachedFileUrl());
    }
    
    public static long getMegaBytesFromBytes(long value) {    	
    	return value / MEGABYTE;
    }
    
    /**
     * exp is the whole power of 1024 at or below the value and selects a prefix letter. For
     * example, 1536 gives exp 1, 'K' and 1536/1024, so "1.5 KB". Values under 1024 print as whole
     * bytes, such as "512 B". Formatting uses the default locale, so the decimal mark may be a
     * comma.
     */
    public static String humanReadableByteCount(long bytes) {
        int unit = 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = "" + ("KMGTPE").charAt(exp-1);
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
    
    /**
     * The float overload prints small values with a fraction, so 512f gives "512.0 B".
     */
    public static String humanReadableByteCount(float bytes) {
        int unit = 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = "" + ("KMGTPE").charAt(exp-1);
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
    
    /**
     * Which overload runs depends on the argument's static type, so long and float inputs format
     * small values differently.
     */
    public static String getDisplayBytes(long bytes) {
    	return humanReadableByteCount(bytes);
    }
    
    public static String getDisplayBytes(float bytes) {
    	return humanReadableByteCount(bytes);
    }
    
    /**
     * The name is resolved inside RECORD_DIR, and the boolean result of delete is ignored.
     */
    public static void deleteFile(String fileName) {
    	File file = new File(Environment.getExternalStorageDirectory() + "/" + Constants.RECORD_DIR + "/" + fileName);
    	Log.d("FileUtil", "Deleting file : " + Environment.getExternalStorageDirectory() + "/" + Constants.RECORD_DIR + "/" + fileName);
    	file.delete();
    }
    
    /**
     * Keeps everything from the first "_20" in the old name and puts the new name in front of it.
     * Without "_20", substring(-1) throws, and the catch returns null. A failed renameTo is not
     * detected, so a non-null result does not prove the file moved.
     */
    public static File renameFile(String oldName, String newName) {
    	File newFile = null;
    	
    	try {
	    	String tmpStr = oldName.substring(oldName.indexOf("_20"));
	    	File oldFile = new File(getAbsoluteFilePath(oldName));
	    	newFile = new File(getAbsoluteFilePath(newName + tmpStr));
	    	oldFile.renameTo(newFile);
    	} catch (Exception e) {
    		e.printStackTrace();
    		newFile = null;
    	}
   	   	
    	return newFile;
    }
    
    /**
     * Joins the name to the record folder with no check on what the name contains.
     */
    public static String getAbsoluteFilePath(String name) {
    	return Environment.getExternalStorageDirectory() + "/" + Constants.RECORD_DIR + "/" + name;
    }
    
    /**
     * Comparing canonical paths rejects names such as "../x" that resolve outside base. Requiring
     * the trailing separator also rejects a sibling folder whose name starts with base's name, and
     * a name that resolves to base itself.
     */
    private static File resolveInside(File base, String name) throws IOException {
    	File file = new File(base, name);
    	String basePath = base.getCanonicalPath();
    	if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
    		throw new IOException("Invalid file name: " + name);
    	}
    	return file;
    }
    
    /**
     * replace swaps every "crm" in the name, not only the extension, so "crmshow.crm" becomes
     * "mp3show.mp3". Unlike the Stream overload, this one does not create the ringtone folder
     * first.
     */
    public static void moveToRingtoneFolder(String fileName) throws IOException {
    	File oldFile = resolveInside(new File(Environment.getExternalStorageDirectory() + "/" + Constants.RECORD_DIR), fileName);
    	String newName = null;
    	
    	if (fileName.indexOf(".crm") > -1) {
    		newName = fileName.replace("crm", "mp3");
    	} else {
    		newName = fileName;
    	}
    	
    	File newFile = resolveInside(new File(Environment.getExternalStorageDirectory() + "/" + Constants.RINGTONE_DIR), newName);
    	Files.move(oldFile, newFile);
    }
    
    /**
     * Copies rather than moves, so the cached file stays in place. The name always ends in ".mp3":
     * "clip" becomes "clip.mp3" and "a.crm" becomes "a.mp3".
     */
    public static File moveToRingtoneFolder(Stream stream) throws IOException {
    	File oldFile = new File(stream.getCachedFileUrl());
    	String name = stream.getName();
    	
    	if (name.indexOf(".crm") > -1) {
    		name = name.replace("crm", "mp3");
    	}

    	if (!name.endsWith(".mp3")) {
    		name = name.concat(".mp3");
    	}

    	File newFile = resolveInside(new File(Environment.getExternalStorageDirectory() + "/" + Constants.RINGTONE_DIR), name);
    	newFile.getParentFile().mkdirs();
    	Files.copy(oldFile, newFile);

    	return newFile;
    }
    
    /**
     * Copies the file into the ringtone folder, builds a media row flagged only as a ringtone, and
     * sets the inserted URI as the default ringtone. An IOException from the copy is logged and
     * stops the method before the media store is touched.
     */
    public static void makeRingtone(Context context, Stream stream) {
    	try {
			File newFile = moveToRingtoneFolder(stream);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, newFile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, stream.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			String appName = context.getString(R.string.app_name);
			values.put(MediaStore.Audio.Media.ARTIST, appName);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(newFile.getAbsolutePath());
			// Earlier rows with the same title are removed first, so repeated calls do not leave
			// duplicate entries.
			context.getContentResolver().delete(uri, MediaStore.MediaColumns.TITLE + "=?", new String[] { stream.getName() });
			Uri newUri = context.getContentResolver().insert(uri, values);
			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
		} catch (IOException e) {
			Log.e("FileUtil", e.getMessage());
			e.printStackTrace();
		}
    }
    
    /**
     * Unlike the rest of the class, this is an instance method. Its result is "/" plus the
     * lowercased country, a fixed host suffix, rootFolder, and the last path segment with "crm"
     * changed to "mp3". For example, "/x/a.crm" with country "US" gives "/us." followed by the
     * suffix, rootFolder and "a.mp3".
     */
    public String getUploadBucketName(String filePath, String rootFolder, String country) {
		String shortName = filePath.substring(filePath.lastIndexOf("/") + 1);
		shortName = shortName.replace("crm", "mp3");
		return "/" + country.toLowerCase() + ".pelnebex.com/" + rootFolder + "/" + shortName;
	}
}
