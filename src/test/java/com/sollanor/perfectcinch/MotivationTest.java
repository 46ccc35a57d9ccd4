/*
 * Checks the motivation page: images loaded from the pins board that AppHost serves from
 * src/test/resources/pins, paging, voting and the list kept for the next start. The helpers find
 * the MotivationFragment, its vertical pager and the item fragment showing now. Downloads and vote
 * calls run on other threads, so the test waits for them with AppHost.waitFor. The last part
 * resets the process and points the app at a pins server that is stopped, so only the cached list
 * can supply the images.
 */
package com.sollanor.perfectcinch;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.sollanor.perfectcinch.database.Vote;
import com.sollanor.perfectcinch.helpers.ImageHelper;
import com.sollanor.perfectcinch.ui.MotivationFragment;
import com.sollanor.perfectcinch.ui.MotivationItemFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.List;

import standin.PinsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MotivationTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    private static Activity launchWithImages() throws Exception {
        Activity activity = AppHost.launchInTrial();
        // The board holds three images. Their loading runs off the main thread, so the test polls
        // until all three are in the list.
        AppHost.waitFor(() -> ImageHelper.getInstance().getResistCount() == 3);
        return activity;
    }

    private static MotivationFragment page(Activity activity) {
        for (Fragment page : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (page instanceof MotivationFragment) {
                return (MotivationFragment) page;
            }
        }
        throw new AssertionError("No motivation page");
    }

    private static ViewPager pager(Activity activity) {
        return (ViewPager) page(activity).getView().findViewById(R.id.resistPager);
    }

    /**
     * The page that shows now.
     */
    private static MotivationItemFragment current(Activity activity) {
        // The pager's index picks the URL from ImageHelper's list. The item fragment with that URL
        // is then found among the child fragments.
        String url = ImageHelper.getInstance().getResistItem(pager(activity).getCurrentItem());
        for (Fragment item : page(activity).getChildFragmentManager().getFragments()) {
            // The pager keeps neighbouring fragments too, and some may have no view. Only the one
            // with the URL and a live view is the page on screen.
            if (item != null && url.equals(((MotivationItemFragment) item).getUrl()) && item.getView() != null) {
                return (MotivationItemFragment) item;
            }
        }
        throw new AssertionError("No page for " + url);
    }

    private static int storedVote(String url) {
        List<Vote> votes = Vote.find(Vote.class, "url = ?", url);
        // -1 means no vote row exists for the URL at all.
        return votes.isEmpty() ? -1 : votes.get(0).vote;
    }

    @Test
    public void imagesPageVotesAndDownVotedImagesAreDropped() throws Exception {
        Activity activity = launchWithImages();
        MotivationItemFragment first = current(activity);
        assertTrue(first.getUrl().endsWith("/736x/blue.png"));
        // The image, 60 by 90, in place of the square loading placeholder.
        ImageView image = (ImageView) first.getView().findViewById(R.id.imageResistContent);
        // The served image is 60 by 90, so width × 3 equals height × 2 (180 = 180). The square
        // placeholder never passes this.
        AppHost.waitFor(() -> image.getDrawable().getIntrinsicWidth() * 3 == image.getDrawable().getIntrinsicHeight() * 2);

        first.getView().findViewById(R.id.resistScrollDown).performClick();
        AppHost.settle();
        MotivationItemFragment second = current(activity);
        assertTrue(second.getUrl().endsWith("/736x/green.png"));

        ImageView up = (ImageView) second.getView().findViewById(R.id.resistUpvote);
        up.performClick();
        // A second tap on up clears the vote. The colour filter marks the pressed state and goes
        // with it.
        assertEquals(Vote.VOTE_UP, storedVote(second.getUrl()));
        assertNotNull(up.getColorFilter());
        up.performClick();
        assertEquals(Vote.VOTE_NONE, storedVote(second.getUrl()));
        assertNull(up.getColorFilter());

        String downVoted = second.getUrl();
        second.getView().findViewById(R.id.resistDownvote).performClick();
        assertEquals(Vote.VOTE_DOWN, storedVote(downVoted));
        // The down-voted image is taken out after a delay. Idling the looper 400 ms lets that run,
        // leaving two images with red now showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(2, ImageHelper.getInstance().getResistCount());
        assertFalse(ImageHelper.getInstance().getItemPosition(downVoted) >= 0);
        assertTrue(current(activity).getUrl().endsWith("/736x/red.png"));
        // Three vote calls reach the app's server, for up, cleared and down. The third must carry
        // vote=2.
        AppHost.waitFor(() -> AppHost.server.getReceived().size() == 3);
        assertTrue(AppHost.server.getReceived().get(2).startsWith("/vote?vote=2&url="));

        // The next start, with the pins service down, shows the cached list without that image.
        AppHost.reset();
        // A second pins server on the same files, stopped at once, so its board URL cannot be
        // reached.
        PinsServer down = new PinsServer(new File("src/test/resources/pins"));
        down.stop();
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("pref_pins_url", down.getBoardUrl()).commit();
        activity = AppHost.launch();
        // Two images with blue first prove the list came from the saved copy, without the
        // down-voted image.
        assertEquals(2, ImageHelper.getInstance().getResistCount());
        assertTrue(current(activity).getUrl().endsWith("/736x/blue.png"));
    }
}
