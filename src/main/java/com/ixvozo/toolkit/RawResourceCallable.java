/*
 * Keeps a class loader and a resource path so the resource can be opened later; each call returns
 * a fresh stream that the caller must close.
 */
package com.ixvozo.toolkit;

import android.content.res.Resources;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Opens a raw resource from the class path each time it is called.
 */
final class RawResourceCallable implements Callable<InputStream> {

	private final ClassLoader mLoader;
	private final String mFullPath;
	private final String mPath;

	RawResourceCallable(ClassLoader loader, String fullPath, String path) {
		mLoader = loader;
		mFullPath = fullPath;
		mPath = path;
	}

	@Override
	public InputStream call() {
		InputStream is = mLoader.getResourceAsStream(mFullPath);
		if (is == null) {
			// The error reports the short path, not the full class-path name.
			throw new Resources.NotFoundException(mPath);
		}
		return is;
	}
}
