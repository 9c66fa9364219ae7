/*
 * Runs loads for ImageViews on a pool of three threads behind an LRU memory cache. loadImage
 * records which url each view now wants and shows either a cached bitmap at once or the loading
 * image. It then queues a task that waits out any pause, gets the bitmap from the subclass's
 * processBitmap, caches it and posts it to the main thread. Each task checks, before fetching and
 * again before showing, that the view still wants that url, so a recycled view never shows a stale
 * picture. setPauseWork and setExitTasksEarly steer the tasks through a shared lock.
 */
package com.sollavo.crazyad.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps into ImageViews off the UI thread, through a memory cache. Subclasses say where a
 * bitmap comes from (processBitmap).
 */
public abstract class ImageWorker {

	/** Lets a caller reshape the bitmap, or the view, just before the bitmap is shown. */
	public interface ResizeImageView {
		Bitmap resizeImageView(ImageView imageView, Bitmap bitmap);
	}

	protected Context mContext;
	protected int mImageWidth = -1;
	protected int mImageHeight = -1;
	private int mLoadingImage;
	private boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();
	private LruCache<String, Bitmap> mMemoryCache;
	/** The url each view waits for; a late bitmap for an older url is not shown. */
	private Map<ImageView, String> mViewUrls = new WeakHashMap<ImageView, String>();
	private ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	protected ImageWorker(Context context) {
		mContext = context.getApplicationContext();
		// The cache holds one eighth of the maximum heap, counted in KB. With a 256 MB heap that
		// is 32768 KB, and a 400x300 ARGB_8888 bitmap (1600 row bytes) counts as 468 of them.
		int cacheKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Floors at 1 so even a tiny bitmap takes up cache room.
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
			}
		};
	}

	/** The bitmap at url (http(s) address or local file path) scaled for width x height. */
	protected abstract Bitmap processBitmap(String url, int width, int height);

	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	/** Bitmaps are scaled down towards this size; a height of -1 keeps the ratio. */
	public void setDefaultImageSize(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
	}

	/**
	 * Shows the loading image, then the bitmap at url once it is had. extra1 and extra2 are
	 * unused.
	 */
	public void loadImage(final String url, final ImageView imageView, Object extra1,
			Object extra2, final ResizeImageView resizer) {
		if (imageView == null)
			return;
		synchronized (mViewUrls) {
			// Recorded before the url is checked, so an empty url still cancels an earlier load
			// for this view, since isWanted is false against it.
			mViewUrls.put(imageView, url);
		}
		if (url == null || url.length() == 0) {
			showLoadingImage(imageView);
			return;
		}
		final int width = mImageWidth;
		final int height = mImageHeight;
		// The size is part of the key, so one url loaded at two sizes is cached twice. The size is
		// read now, so a later setDefaultImageSize does not change this task.
		final String key = url + "#" + width + "x" + height;
		Bitmap cached = mMemoryCache.get(key);
		if (cached != null) {
			show(imageView, cached, resizer);
			return;
		}
		showLoadingImage(imageView);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (mPauseWorkLock) {
					// Waits until work resumes or tasks are told to exit; setPauseWork(false)
					// wakes all waiters.
					while (mPauseWork && !mExitTasksEarly) {
						try {
							mPauseWorkLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				// Checked before processBitmap so a view that has moved on costs no download.
				if (mExitTasksEarly || !isWanted(imageView, url))
					return;
				final Bitmap bitmap = processBitmap(url, width, height);
				if (bitmap == null)
					return;
				// Cached even if the view no longer wants it, so the next request for that key is
				// a hit.
				mMemoryCache.put(key, bitmap);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again because the view may have been rebound while this post
						// waited in the queue.
						if (!mExitTasksEarly && isWanted(imageView, url))
							show(imageView, bitmap, resizer);
					}
				});
			}
		});
	}

	private boolean isWanted(ImageView imageView, String url) {
		synchronized (mViewUrls) {
			return url.equals(mViewUrls.get(imageView));
		}
	}

	private void showLoadingImage(ImageView imageView) {
		if (mLoadingImage != 0)
			imageView.setImageResource(mLoadingImage);
	}

	private void show(ImageView imageView, Bitmap bitmap, ResizeImageView resizer) {
		if (resizer != null)
			bitmap = resizer.resizeImageView(imageView, bitmap);
		imageView.setImageBitmap(bitmap);
	}

	/** While paused (e.g. during a fling) no new bitmap is fetched. */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork)
				mPauseWorkLock.notifyAll();
		}
	}

	/** While set, queued loads are dropped and finished ones are not shown. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		// Wakes paused tasks so they see the flag and return.
		setPauseWork(false);
	}

	/** Empties the memory cache; the next load reads the disk cache again. */
	public void flushCache() {
		mMemoryCache.evictAll();
	}
}
