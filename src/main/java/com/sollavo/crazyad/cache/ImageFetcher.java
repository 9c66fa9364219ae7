package com.sollavo.crazyad.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.sollavo.crazyad.CrazyAdApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The app's one image loader: fetches by HTTP GET into a disk cache in the cache dir, and reads
 * local files directly.
 */
public class ImageFetcher extends ImageWorker {
	private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;
	private static ImageFetcher sInstance;

	private File mCacheDir;

	private ImageFetcher(Context context) {
		super(context);
		mCacheDir = new File(mContext.getCacheDir(), "images");
		mCacheDir.mkdirs();
	}

	/**
	 * The context is used only when the first instance is made; later calls return that instance
	 * whatever they pass.
	 */
	public static synchronized ImageFetcher getInstance(Context context) {
		if (sInstance == null)
			sInstance = new ImageFetcher(context);
		return sInstance;
	}

	/** The shared instance, made from the application context if none exists yet. */
	public static synchronized ImageFetcher getInstance() {
		// Returns null while no instance exists and the application context is not yet set.
		if (sInstance == null && CrazyAdApplication.getContext() != null)
			sInstance = new ImageFetcher(CrazyAdApplication.getContext());
		return sInstance;
	}

	@Override
	protected Bitmap processBitmap(String url, int width, int height) {
		File file;
		if (url.startsWith("http://") || url.startsWith("https://")) {
			file = new File(mCacheDir, hashKey(url));
			// A cached file is reused as it is, with no check for a newer copy.
			if (!file.exists() && !download(url, file))
				return null;
		} else if (url.startsWith("file://")) {
			file = new File(Uri.parse(url).getPath());
		} else {
			file = new File(url);
		}
		if (!file.exists())
			return null;
		return decode(file.getAbsolutePath(), width, height);
	}

	private boolean download(String url, File file) {
		// The thread id in the temp name keeps two workers fetching the same url from writing one
		// file. Only a fully read stream is renamed into place.
		File tmp = new File(mCacheDir, file.getName() + ".tmp" + Thread.currentThread().getId());
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			in = conn.getInputStream();
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
			out.close();
			out = null;
			return tmp.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
			if (conn != null)
				conn.disconnect();
			// After a good rename the temp file no longer exists, so this removes only partial
			// downloads.
			tmp.delete();
		}
	}

	/** Decoded at the largest power-of-two reduction that stays at or above the wanted size. */
	private static Bitmap decode(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Example: a 1600x1200 file wanted at width 400 and height -1 tries 2 (800 wide) and 4
		// (400 wide), stops at 8 (200 wide), and decodes at 400x300. With a width of 0 or less it
		// decodes at full size.
		if (width > 0 && options.outWidth > 0) {
			while (options.outWidth / (sampleSize * 2) >= width
					&& (height <= 0 || options.outHeight / (sampleSize * 2) >= height))
				sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	private static String hashKey(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			// If hashing fails, the url's hashCode becomes the file name.
			return String.valueOf(url.hashCode());
		}
	}

	/** Empties the memory cache and trims the disk cache to its size, oldest files first. */
	public void closeCache() {
		flushCache();
		File[] files = mCacheDir.listFiles();
		if (files == null)
			return;
		long total = 0;
		for (File f : files)
			total += f.length();
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.valueOf(a.lastModified()).compareTo(Long.valueOf(b.lastModified()));
			}
		});
		// Removes files from oldest to newest by last-modified time until the total is at most
		// DISK_CACHE_SIZE; leftover temp files count toward the total too.
		for (int i = 0; i < files.length && total > DISK_CACHE_SIZE; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}
}
