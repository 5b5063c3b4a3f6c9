/*
 * Builds every widget by hand with TestDevice.attrs and TestDevice.inflated instead of from a
 * layout resource. The widgets go into one HomeLayout, which becomes the activity's content, and
 * the code then reads back what each one shows. The main looper is idled after each step that
 * posts work. That way the views are laid out and the spinner's dialog fragment exists before they
 * are read.
 */
package com.ixvozo.shrinker.start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvozo.commons.R;
import com.ixvozo.commons.TwoStatePreferenceWrapper;
import com.ixvozo.commons.widget.CustomSpinner;
import com.ixvozo.commons.widget.FakeActionView;
import com.ixvozo.commons.widget.HomeLayout;
import com.ixvozo.commons.widget.HomeResult;
import com.ixvozo.commons.widget.HomeTile;
import com.ixvozo.commons.widget.SpannedYellowTextView;
import com.ixvozo.shrinker.TestDevice;
import com.ixvozo.toolkit.RawResourceLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;

/**
 * An example caller of the library calls that the app itself does not make: one screen placing the
 * commons widgets with their attributes (as a layout would), a pick in the spinner, a preference
 * toggled through TwoStatePreferenceWrapper, and a raw resource read through the toolkit's
 * RawResourceLoader. Runs in Robolectric like the start command, prints what each shows or returns
 * and saves the screen as target/screens/library-example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryExample {

	public static void main(String[] args) {
		// StartShrinker.start runs this class as a Robolectric test and exits with its outcome.
		StartShrinker.start(LibraryExample.class, args);
	}

	/** The view with the id a layout gives it, placed below and right of the views with those ids (0: none). */
	private static <T extends View> T withId(T view, int id, int... belowAndRightOf) {
		view.setId(id);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The first id becomes the BELOW rule and any later ones RIGHT_OF; e.g. (R.id.title,
		// R.id.image) puts the view below the title and right of the image.
		for (int i = 0; i < belowAndRightOf.length; i++) {
			params.addRule(i == 0 ? RelativeLayout.BELOW : RelativeLayout.RIGHT_OF, belowAndRightOf[i]);
		}
		// These params replace any the view had, so callers that need another size set it after
		// this call, as the progress bars and the legend do.
		view.setLayoutParams(params);
		return view;
	}

	@Test
	public void run() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The tile's children come in layout order: an image, a title right of the image, and a
		// description below the title and right of the image. The value attribute is twice the
		// threshold.
		HomeTile tile = TestDevice.inflated(new HomeTile(activity, TestDevice.attrs("title", "Pictures on the card",
				"description", "@string/tile_desc_mb", "value", "4194304", "threshold", "2097152")),
				withId(new ImageView(activity), R.id.image), withId(new TextView(activity), R.id.title, 0, R.id.image),
				withId(new TextView(activity), R.id.description, R.id.title, R.id.image));
		// A grey bar holding two darker-or-plain FrameLayouts, the second right of the first; 24
		// is a height in pixels.
		RelativeLayout bars = withId(new RelativeLayout(activity), R.id.progress_bg);
		// Replaces the RelativeLayout params that withId set, giving the bars the full width.
		bars.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 24));
		bars.setBackgroundColor(Color.LTGRAY);
		bars.addView(withId(new FrameLayout(activity), R.id.progress));
		bars.getChildAt(0).setBackgroundColor(Color.DKGRAY);
		bars.addView(withId(new FrameLayout(activity), R.id.progress_to_save, 0, R.id.progress));
		HomeResult result = new HomeResult(activity, TestDevice.attrs("title", " to clean", "used", "300000",
				"cache", "100000", "max", "1200000", "threshold", "1000000", "buttonText", "Clean"));
		result.setOrientation(LinearLayout.VERTICAL);
		// The legend is a plain 24 by 24 pixel view.
		View legend = withId(new View(activity), R.id.legend_color_view);
		legend.setLayoutParams(new ViewGroup.LayoutParams(24, 24));
		TestDevice.inflated(result, legend, withId(new TextView(activity), R.id.title),
				withId(new TextView(activity), R.id.desc1), withId(new TextView(activity), R.id.desc2), bars,
				withId(new Button(activity), R.id.button_cleanall));
		CustomSpinner spinner = new CustomSpinner(activity, TestDevice.attrs("prompt", "@string/sort_by",
				"entries", "@array/images_sort_order"));
		SpannedYellowTextView yellow = new SpannedYellowTextView(activity, TestDevice.attrs());
		yellow.setText("The card is almost full", TextView.BufferType.SPANNABLE);
		HomeLayout screen = new HomeLayout(activity, TestDevice.attrs());
		screen.setOrientation(LinearLayout.VERTICAL);
		// FakeActionView goes first, so screen.getChildAt(0) below finds it.
		TestDevice.inflated(screen, new FakeActionView(activity), tile, result, spinner, yellow);
		activity.setContentView(screen);
		// Runs the posted layout and attribute work before anything is read.
		ShadowLooper.idleMainLooper();

		TextView value = (TextView) tile.findViewById(R.id.description);
		// warning is true only when the description's colour equals the warning colour resource
		// exactly.
		boolean warning = value.getCurrentTextColor() == activity.getResources().getColor(R.color.text_level_warning);
		System.out.println("tile: " + ((TextView) tile.findViewById(R.id.title)).getText() + ", " + value.getText()
				+ (warning ? " in the warning colour" : " in the normal colour"));
		System.out.println("result: " + ((TextView) result.findViewById(R.id.title)).getText() + ", used "
				+ ((TextView) result.findViewById(R.id.desc1)).getText() + " of "
				+ ((TextView) result.findViewById(R.id.desc2)).getText());
		Spanned spanned = (Spanned) yellow.getText();
		// Takes the first foreground span that the yellow text view put on the text; the print
		// then shows the words that span covers.
		ForegroundColorSpan span = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)[0];
		System.out.println("yellow text: " + spanned + ", in the warning colour: "
				+ spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)));
		FakeActionView separator = (FakeActionView) screen.getChildAt(0);
		System.out.println("fake action view: the action bar separator, " + separator.getDrawable().getIntrinsicWidth()
				+ "x" + separator.getDrawable().getIntrinsicHeight());

		System.out.println("spinner: " + spinner.getText());
		// The click leads to a fragment tagged dialog_spinner, and idling lets that fragment
		// transaction run so findFragmentByTag returns it.
		spinner.performClick();
		ShadowLooper.idleMainLooper();
		View dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog_spinner").getView();
		// Position 2 counts from zero, so it is the third entry, which the next print calls entry
		// 3.
		shadowOf(TestDevice.find(dialog, ListView.class)).performItemClick(2);
		ShadowLooper.idleMainLooper();
		System.out.println("spinner after picking entry 3: " + spinner.getText());

		// A fresh CheckBoxPreference, so the first print shows its initial state and the second
		// print shows the opposite.
		TwoStatePreferenceWrapper preference = new TwoStatePreferenceWrapper(new CheckBoxPreference(activity));
		System.out.println("preference checked: " + preference.isChecked());
		preference.setChecked(!preference.isChecked());
		System.out.println("preference checked after the toggle: " + preference.isChecked());

		InputStream raw = RawResourceLoader.getRawResource("res/raw/greeting.txt").call();
		// Decoded as UTF-8 and trimmed, so a trailing newline in the file is not printed.
		System.out.println("raw resource res/raw/greeting.txt: " + new String(raw.readAllBytes(), "UTF-8").trim());
		raw.close();
		// With a null dialog, only the activity's window is drawn.
		System.out.println("(saved " + ShrinkerRun.savePng(activity, null, "library-example") + ")");
	}
}
