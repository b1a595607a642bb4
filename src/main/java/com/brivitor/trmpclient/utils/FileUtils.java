/*
 * Manages files under the app's cache directory: it picks and records that directory, keeps
 * .nomedia markers in it, caches HTML pages in a "pages" subfolder, downloads images to files, and
 * lists or copies files. setCacheDir must run first, because every other path is built from
 * mCacheDir, which is empty until then and ends with "/" afterwards.
 */
package com.brivitor.trmpclient.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.channels.FileChannel;

public class FileUtils {

	private static String mCacheDir = "";

	public static void setCacheDir(Context context){
		// The external cache is chosen only when it exists and is writable; otherwise the internal
		// cache is used.
		File dir;
		if (context.getExternalCacheDir() != null
				&& context.getExternalCacheDir().canWrite()){
			dir = context.getExternalCacheDir();
		}
		else
			dir = context.getCacheDir();

		//только в начале сессии занесом
		if (mCacheDir.length()==0) {
			// "ldir" holds the last reported directory, so an analytics event goes out only on the
			// first call in a process and only when the directory has changed.
			String lastDir = Sets.getString("ldir", "");
			if (!dir.getAbsolutePath().equals(lastDir)) {
				Analytics.sendAction("Other", "CacheDir", dir.getAbsolutePath());
				Sets.set("ldir", dir.getAbsolutePath());
			}
		}
		mCacheDir = dir.getAbsolutePath() + "/";
		createNoMedia(dir);
	}

	public static String getCacheDir(){
		return mCacheDir;
	}

	public static String getPostersDir(Context context){
		File dir = new File(getCacheDir(),"posters");
		createNoMedia(dir);
		return  dir.getAbsolutePath() + "/";
	}

	private static void createNoMedia(File dir) {

		// An empty .nomedia file keeps the Android media scanner from indexing cached images;
		// directory creation and IO errors are ignored.
		File nomedia = new File(dir, ".nomedia");
		if (!nomedia.exists())
			try {
				if (!dir.exists())
					dir.mkdirs();
				nomedia.createNewFile();
			} catch (IOException io) {
			}
	}

	public static boolean downloadBitmapToFile(String src, File file) {

		InputStream inputStream = null;
		OutputStream outputStream = null;


		try {

			URL imageUrl = new URL(src);
			inputStream = imageUrl.openStream();
			imageUrl.openConnection();

			outputStream = new FileOutputStream(file);

			byte[] buffer = new byte[1024];
			int bufferLength = 0; //used to store a temporary size of the buffer
			// Copies in 1024-byte chunks until read returns -1; any failure returns false, and the
			// finally block closes whichever streams were opened.
			while ( (bufferLength = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, bufferLength);
			}

			outputStream.flush();
			outputStream.close();
			inputStream.close();
			return true;


		} catch (Exception e) {
			return false;
		} finally {
			try { if (outputStream != null) outputStream.close(); } catch (IOException ignored) { }
			try { if (inputStream != null) inputStream.close(); } catch (IOException ignored) { }
		}

	}

	public static String getCachedPage(String page) {
		File pageFile = new File(getCacheDir(), "pages/"+page);
		if (pageFile.exists()) {
			try {
				FileReader filereader = new FileReader(pageFile);
				BufferedReader bufferedReader = new BufferedReader(filereader);

				StringBuffer fileContent = new StringBuffer();

				String line = "";
				while ((line = bufferedReader.readLine()) != null) {
					// Line breaks are normalized to "\n" and the result is trimmed; a missing file
					// or a read error gives "".
					fileContent.append(line + "\n");
				}

				filereader.close();

				return fileContent.toString().trim();
			} catch (Exception e) {
				return "";
			}
		} else
			return "";

	}

	public static void saveCachedPage(String html_content, String page) {
		File dir = new File(getCacheDir(), "pages");
		dir.mkdirs();
		File f;
		FileOutputStream outStream = null;
		try {
			f = new File(dir, page);
			// An existing file is overwritten, since FileOutputStream truncates it; errors are
			// only logged.
			f.createNewFile();
			outStream = new FileOutputStream(f);
			OutputStreamWriter outWriter = new OutputStreamWriter(outStream);
			outWriter.append(html_content);
			outWriter.close();
			outStream.close();
		} catch (Exception e) {
			android.util.Log.d("toramp", page+" save to cache error:" + e.getMessage());
		} finally {
			try { if (outStream != null) outStream.close(); } catch (IOException ignored) { }
		}

	}

	public static File[] getFilesFromDir(String dirPath, String glob) {
		// The dot is escaped first so the later replacements add unescaped dots: "*.jpg" becomes
		// "\.jpg" then ".*?\.jpg", and "a?.txt" becomes "a.\.txt".
		final String regex = glob.replace(".", "\\.").
				replace("?", ".").       // convert wildcard to reg ex
				replace("*", ".*?");
		File dir = new File(dirPath);
		File[] ret = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.matches(regex);
			}
		});
		// listFiles returns null when the path is missing or not a directory, so an empty array is
		// returned instead.
		if (ret == null) ret = new File[0];
		return ret;
	}

	public static boolean copyFile(FileInputStream fromFile, 
								   FileOutputStream toFile)
			throws IOException {
		FileChannel fromChannel = null;
		FileChannel toChannel = null;
		try {
			fromChannel = fromFile.getChannel();
			toChannel = toFile.getChannel();
			// Transfers the whole source from position 0; the nested finally closes the target
			// channel even if closing the source throws.
			fromChannel.transferTo(0, fromChannel.size(), toChannel);
			return true;
		} finally {
			try {
				if (fromChannel != null) {
					fromChannel.close();
				}
			} finally {
				if (toChannel != null) {
					toChannel.close();
				}
			}
		}
	}
}
