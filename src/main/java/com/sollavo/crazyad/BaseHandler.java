/*
 * Subclasses reach the owner through mOwner.get(), which returns null once the owner has been
 * garbage collected.
 */
package com.sollavo.crazyad;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A Handler of the creating (UI) thread that holds its owner only weakly, so a pending message
 * does not keep a finished screen alive. Messages are delivered even when the owner is null.
 */
public class BaseHandler<T> extends Handler {
	protected WeakReference<T> mOwner;

	public BaseHandler(T owner) {
		mOwner = new WeakReference<T>(owner);
	}
}
