/*
 * Follows the launch path: the launcher intent opens TutorialScreen, which leads to
 * UDPBroadcastScreen, which leads to MainActivity. next asserts that an activity started the
 * expected screen and returns that intent, so the following activity can be built from it. The
 * first-start test pages to the end of the walkthrough. The later-start test presets preferences
 * so that each screen forwards on its own.
 */
package de.talvanor.ibiscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.talvanor.ibiscontrol");
    }

    static Intent next(Activity activity, Class<?> expected) {
        // Taking the next started intent consumes it, so each call checks a different start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void firstStartShowsTheWalkthroughWhoseLastPageContinuesToTheSearch() {
        TutorialScreen tutorial = Robolectric.buildActivity(TutorialScreen.class, launcher()).setup().get();
        View button = tutorial.findViewById(R.id.button);
        // The continue button stays hidden until the pager reaches item 4.
        assertEquals(View.GONE, button.getVisibility());

        ((ViewPager) tutorial.findViewById(R.id.view_pager)).setCurrentItem(4);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();

        next(tutorial, UDPBroadcastScreen.class);
        // The walkthrough stores the string "false", not a boolean, and later starts check for it.
        assertEquals("false", PreferenceManager.getDefaultSharedPreferences(tutorial).getString("first_time", null));
    }

    @Test
    public void laterStartWithAStoredAddressReachesTheMainScreenWithItsTabs() {
        // With first_time already "false" and an address stored, the walkthrough and the search
        // both forward at once, and no click is needed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("first_time", "false").putString("ip", "127.0.0.1").commit();

        TutorialScreen tutorial = Robolectric.buildActivity(TutorialScreen.class, launcher()).setup().get();
        Intent search = next(tutorial, UDPBroadcastScreen.class);
        UDPBroadcastScreen screen = Robolectric.buildActivity(UDPBroadcastScreen.class, search).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(screen, MainActivity.class)).setup().get();

        ActionBar bar = main.getActionBar();
        String[] expected = {"IBIS", "Ticket printer", "Pay desk", "Control"};
        assertEquals(expected.length, bar.getTabCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], bar.getTabAt(i).getText());
        }
        // With no bus saved yet, the title shows the default D92.
        assertEquals("Bus Panel Remote - D92", bar.getTitle());
    }
}
