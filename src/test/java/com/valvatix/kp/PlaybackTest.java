/*
 * Tests sound playback from phrase lists and from the phrase detail, along with the history and
 * favourites tabs. Starting a phrase switches its control to stop until its chain of sounds ends.
 * The helpers either let settle run playback to the end or poll from the test thread while the
 * clock stands still, so only a stop can end playback early. Favourites and history are read back
 * through tabs 1 and 2, and are checked again after the activity is destroyed and started afresh.
 */
package com.valvatix.kp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 9 to 11: play and stop, history, favourites. */
public class PlaybackTest extends AppTestBase {

    private void selectTab(int index) {
        // Selecting through the action bar and then settling lets the tab's list be rebuilt before
        // texts() reads it.
        bar().selectTab(bar().getTabAt(index));
        settle();
    }

    /** Waits for the playback to end while no time passes, so no sound can finish by itself. */
    private void assertEndsWithoutTimePassing() throws InterruptedException {
        // Runs up to 300 rounds of 10 ms, each running only main-looper tasks already due, and
        // stops once s_pendingTasks reaches zero; the assertion fails if the stop left work
        // pending after about three seconds.
        for (int i = 0; i < 300 && s_pendingTasks.get() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(0, s_pendingTasks.get());
    }

    /** Waits, with no time passing, until the first sound of the chain plays. */
    private void awaitPlaying() throws InterruptedException {
        // Does not idle the looper, since the first player has to be created and started off the
        // main thread; fails after about three seconds (300 × 10 ms) if that never happens.
        for (int i = 0; i < 300 && (m_players.isEmpty() || m_players.get(0).getState() != ShadowMediaPlayer.State.STARTED); i++) {
            Thread.sleep(10);
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, m_players.get(0).getState());
    }

    private Menu menu() {
        return shadowOf(m_activity).getOptionsMenu();
    }

    @Test
    public void aPhrasePlayedFromAListGoesBackToPlayAndFirstIntoHistory() {
        start(null);
        tap("Greetings");
        View play = actionButton("Good morning");
        play.performClick();
        // The button already reads Stop right after the click, before any queued task runs.
        assertEquals("Stop", play.getContentDescription());
        settle();
        assertEquals("Play", play.getContentDescription());
        assertEquals(3, m_players.size());

        actionButton("Hello").performClick();
        settle();
        actionButton("Good morning").performClick();
        settle();
        m_activity.onBackPressed();
        settle();
        selectTab(2);
        // History lists the most recent phrase first and each phrase once: Good morning, played
        // first and last, heads the list above Hello.
        assertEquals(Arrays.asList("Good morning", "Hello"), texts());
    }

    @Test
    public void stopEndsThePlaybackEarly() throws InterruptedException {
        start(null);
        tap("Greetings");
        View button = actionButton("Good morning");
        button.performClick();
        awaitPlaying();
        button.performClick();
        assertEquals("Play", button.getContentDescription());
        assertEndsWithoutTimePassing();
    }

    @Test
    public void theDetailMenuSwapsPlayAndStopWhilePlaying() throws InterruptedException {
        start(null);
        tap("Greetings");
        tap("Good morning");
        // While a phrase plays, the menu offers stop and hides play; once settle lets the sounds
        // finish, play shows again.
        shadowOf(m_activity).clickMenuItem(R.id.action_play);
        assertTrue(menu().findItem(R.id.action_stop).isVisible());
        assertFalse(menu().findItem(R.id.action_play).isVisible());
        settle();
        assertTrue(menu().findItem(R.id.action_play).isVisible());

        // Cleared so that awaitPlaying waits for the new chain's first player and not the finished
        // one.
        m_players.clear();
        shadowOf(m_activity).clickMenuItem(R.id.action_play);
        awaitPlaying();
        shadowOf(m_activity).clickMenuItem(R.id.action_stop);
        assertTrue(menu().findItem(R.id.action_play).isVisible());
        assertEndsWithoutTimePassing();
    }

    @Test
    public void favouritesAreAddedWithTheirTokensRemovedAndKeptAcrossRestarts() {
        start(null);
        tap("Greetings");
        tap("Good morning");
        tapToken(0);
        // Item 1 of the token's choice dialog turns the phrase into Good evening, the text the
        // favourites tab shows below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        clickMenu(R.id.action_add_favorite);
        assertTrue(menu().findItem(R.id.action_remove_favorite).isVisible());
        assertFalse(menu().findItem(R.id.action_add_favorite).isVisible());
        m_activity.onBackPressed();
        settle();
        actionButton("Hello").performClick();
        settle();
        m_activity.onBackPressed();
        settle();
        selectTab(1);
        // Only the favourite made in the detail shows; Hello was played but not favourited.
        assertEquals(Arrays.asList("Good evening"), texts());

        m_controller.pause().stop().destroy();
        start(null);
        selectTab(1);
        assertEquals(Arrays.asList("Good evening"), texts());
        selectTab(2);
        // History holds only Hello, because opening a phrase and adding it as a favourite plays
        // nothing.
        assertEquals(Arrays.asList("Hello"), texts());

        selectTab(1);
        tap("Good evening");
        assertTrue(menu().findItem(R.id.action_remove_favorite).isVisible());
        clickMenu(R.id.action_remove_favorite);
        assertTrue(menu().findItem(R.id.action_add_favorite).isVisible());
        m_activity.onBackPressed();
        settle();
        // Removing the favourite from the detail empties the favourites tab once back on the tabs.
        assertEquals(Collections.emptyList(), texts());
    }
}
