package at.dorvimex.SchwedenApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startPaintsMainMenu() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println(a.getTitle());
		assertTrue(a.findViewById(10011) instanceof EditText);
	}
}
