/*
 * Runs a chosen test class through JUnitCore as a program. It sets the Robolectric property and
 * the arguments property, runs the class, prints each failure's stack trace, and exits with 0 on
 * success or 1 otherwise. main runs ShrinkerRun, and LibraryExample calls start with itself.
 */
package com.ixvozo.shrinker.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command: runs the app in Robolectric, its host here, as a tap on its icon would.
 * Arguments: a folder of pictures to put on the device, then the texts of the views to tap, one
 * screen after another. Each screen is printed and saved as a PNG under target/screens.
 */
public final class StartShrinker {

	public static void main(String[] args) {
		start(ShrinkerRun.class, args);
	}

	/** Runs the run class in Robolectric with the arguments, and exits with its outcome. */
	static void start(Class<?> run, String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// The run is loaded by Robolectric's own class loader, so the arguments travel as a property.
		System.setProperty(ShrinkerRun.ARGUMENTS_PROPERTY, String.join("\n", args));
		Result result = new JUnitCore().run(run);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit code is the only outcome a caller of the command sees.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
