/*
 * Starts MainActivity and checks the first screen: a resumed ComicsFragment in the content frame,
 * an action bar title drawn through CustomTypefaceSpan, and a four-row drawer. It then picks
 * Shorts and recreates the activity as a rotation would, expecting the same section back. Each
 * switch waits for loads to end so background feed requests do not run into the next step.
 */
package net.dalrino.cnh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.widget.ListView;

import net.dalrino.cnh.Fragments.ComicsFragment;
import net.dalrino.cnh.Fragments.ShortsFragment;
import net.dalrino.cnh.Helpers.CustomTypefaceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app starts on the comics with its drawer, and a rotation keeps the section. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void startsOnComicsAndKeepsTheSectionAcrossRecreation() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof ComicsFragment);
        assertTrue(shown.isResumed());
        CharSequence title = activity.getSupportActionBar().getTitle();
        assertEquals("Comics", title.toString());
        // Exactly one typeface span covers the title.
        assertEquals(1, ((Spanned) title).getSpans(0, title.length(), CustomTypefaceSpan.class).length);

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals(4, drawer.getCount());
        String[] rows = {"News", "Comics", "Shorts", "Seizure mode"};
        for (int i = 0; i < rows.length; i++)
            assertEquals(rows[i], drawer.getItemAtPosition(i));

        drawer.performItemClick(null, 2, 2);
        idleUntilLoaded();
        assertEquals("Shorts", activity.getSupportActionBar().getTitle().toString());

        // recreate goes through saving and restoring instance state, so Shorts must come back from
        // saved state rather than the default comics section.
        activity = controller.recreate().get();
        idleUntilLoaded();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShortsFragment);
        assertEquals("Shorts", activity.getSupportActionBar().getTitle().toString());
    }
}
