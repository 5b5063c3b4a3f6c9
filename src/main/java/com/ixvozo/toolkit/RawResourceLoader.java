package com.ixvozo.toolkit;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public final class RawResourceLoader {

	private RawResourceLoader() {

	}

	public static Callable<InputStream> getRawResource(String path) {
		if (!path.startsWith("res/raw/")) {
			throw new IllegalArgumentException();
		}

		// Looked up on the class path, e.g. "res/raw/a" becomes "com/ixvozo/toolkit/res/raw/a".
		String resFullPath = "com/ixvozo/toolkit/" + path;
		ClassLoader loader = RawResourceLoader.class.getClassLoader();
		InputStream is = loader.getResourceAsStream(resFullPath);
		if (is == null) {
			throw new Resources.NotFoundException(path);
		}
		try {
			is.close();
		} catch (IOException e) {
			// the stream only showed that the resource exists
		}

		return new RawResourceCallable(loader, resFullPath, path);
	}
}
