/*
 * Robolectric tests for the about screen, the link tracker and the share-the-app chooser. Each
 * test builds one activity through Robolectric, drives it, and then checks the intents it starts,
 * the analytics hits it records and the views it shows. The link tracker test compares analytics
 * hit counts before and after each case, so hits from earlier cases never count against later
 * ones. A TestDevice instance supplies the application context and the installed apps that the
 * sharing chooser lists.
 */
package com.ixvozo.shrinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvozo.commons.activity.SharingAppActivity;
import com.ixvozo.shrinker.android.activity.AboutActivity;
import com.ixvozo.shrinker.android.activity.LinkTrackerActivity;
import com.ixvozo.toolkit.ganalytics.GoogleAnalyticsWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** About and links, share the app. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

	/**
	 * Per-test device: the share test installs apps into it, and its app field is the context
	 * passed to SharingAppActivity.
	 */
	private final TestDevice device = new TestDevice();

	/**
	 * Collects the target of every URLSpan in the view's text, in span order. The cast to Spanned
	 * assumes the text was set with links; plain text that is not a Spanned would throw
	 * ClassCastException here.
	 */
	private static List<String> links(TextView view) {
		Spanned text = (Spanned) view.getText();
		List<String> urls = new ArrayList<String>();
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			urls.add(span.getURL());
		}
		return urls;
	}

	/**
	 * Launches the link tracker with a VIEW intent for the given URI, or with no data when uri is
	 * null.
	 */
	private LinkTrackerActivity track(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri == null ? null : Uri.parse(uri));
		if (uri != null) {
			// For a real URI, it first checks that the manifest routes this VIEW intent to
			// LinkTrackerActivity, so the test fails if the intent filter stops matching the
			// prefixed scheme.
			assertEquals(LinkTrackerActivity.class.getName(), TestDevice.resolveActivity(intent).activityInfo.name);
		}
		// setup() runs create, start and resume, so whatever the tracker starts or finishes during
		// those steps is visible on return.
		return Robolectric.buildActivity(LinkTrackerActivity.class, intent).setup().get();
	}

	@Test
	public void aboutShowsVersionAndBothLinks() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_number)).getText().toString());
		// Links from both text views are merged, so the checks below don't depend on which view
		// holds which link.
		List<String> urls = links((TextView) about.findViewById(R.id.link_terms_of_service));
		urls.addAll(links((TextView) about.findViewById(R.id.link_privacy_policy)));
		assertTrue(urls.contains("com.ixvozo.shrinker.about://http://www.mobile-tools.example/static/terms-mobile"));
		assertTrue(urls.contains("com.ixvozo.shrinker.about://http://www.mobile-tools.example/privacy"));
	}

	@Test
	public void trackerStripsEachPrefixTracksTermsAndPrivacyAndOpensTheLink() {
		// Each row holds a prefix, a target URL and the expected analytics hit. A null hit means
		// that prefix must record nothing, as the help row does.
		String[][] cases = {
				{ "com.ixvozo.shrinker.activation://", "http://www.mobile-tools.example/static/terms-mobile",
						"event Activation screen Action / Button Clicked / Terms Clicked" },
				{ "com.ixvozo.shrinker.about://", "http://www.mobile-tools.example/privacy",
						"event About screen Action / Button Clicked / Privacy Clicked" },
				{ "com.ixvozo.shrinker.help://", "http://www.mobile-tools.example/help", null } };
		for (String[] c : cases) {
			// Saves the hit count before launching, so that only this case's hits are inspected.
			int hits = GoogleAnalyticsWrapper.getHits().size();
			LinkTrackerActivity tracker = track(c[0] + c[1]);
			Intent opened = shadowOf(tracker).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals(c[1], opened.getDataString());
			assertTrue(tracker.isFinishing());
			// The sublist from the saved count to the current size holds exactly the hits that
			// this launch added.
			List<String> newHits = GoogleAnalyticsWrapper.getHits().subList(hits, GoogleAnalyticsWrapper.getHits().size());
			assertEquals(c[2] == null ? 0 : 1, newHits.size());
			if (c[2] != null) {
				assertEquals(c[2], newHits.get(0));
			}
		}
		// With no data, the tracker must finish without opening anything.
		LinkTrackerActivity empty = track(null);
		assertTrue(empty.isFinishing());
		assertNull(shadowOf(empty).getNextStartedActivity());
	}

	@Test
	public void shareTheAppListsTextTargetsAndSendsTheMessage() {
		device.installApp("com.example.mail", "com.example.mail.Compose", "Mail", "text/plain", Intent.ACTION_SEND);
		device.installApp("com.example.chat", "com.example.chat.Send", "Chat", "text/plain", Intent.ACTION_SEND);
		device.installApp("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity", "Bluetooth",
				"text/plain", Intent.ACTION_SEND);
		device.installApp("com.example.gallery", "com.example.gallery.Import", "Gallery", "image/*", Intent.ACTION_SEND);
		Intent start = SharingAppActivity.getCallingIntent(device.app, R.string.dialog_share_title, R.drawable.dialog_share_icon,
				R.string.message_share_title, R.string.message_share_text, R.string.message_share_text_html);
		SharingAppActivity activity = Robolectric.buildActivity(SharingAppActivity.class, start).setup().get();
		ListView list = TestDevice.find(activity.getWindow().getDecorView(), ListView.class);
		assertEquals(2, list.getAdapter().getCount());
		// The list order isn't fixed by the test, so the Chat position is taken from the first
		// item's title.
		int chat = "Chat".equals(((com.ixvozo.commons.data.ApplicationInfo) list.getAdapter().getItem(0)).getTitle()) ? 0 : 1;
		shadowOf(list).performItemClick(chat);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.example.chat.Send", sent.getComponent().getClassName());
		assertEquals("text/plain", sent.getType());
		// The subject, plain text and HTML extras must each equal the string resource passed to
		// getCallingIntent.
		assertEquals(device.app.getString(R.string.message_share_title), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(device.app.getString(R.string.message_share_text), sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(device.app.getString(R.string.message_share_text_html), sent.getStringExtra(Intent.EXTRA_HTML_TEXT));
	}
}
