package com.valvatix.kp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import contentserver.ContentServerStandIn;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 15 to 18: pack details and buying, owned packs, installing a pack, the debug reset. */
public class BillingTest extends AppTestBase {
    private ContentServerStandIn m_server;

    @Before
    public void startServer() throws IOException {
        m_server = new ContentServerStandIn(ContentServerStandIn.DEFAULT_ROOT, 443).start();
    }

    @After
    public void stopServer() {
        m_server.stop();
    }

    private int buttonImage(String phrase) {
        // Reads which drawable resource the row's action button was made from, so a test can tell
        // a buy button (buy_download) from a play button (media_play).
        return shadowOf(((ImageView) actionButton(phrase)).getDrawable()).getCreatedFromResId();
    }

    private File packFile(String name) throws IOException {
        // Canonical form makes the path compare equal to the paths the app opens, as in the
        // m_openedFiles check; an empty name gives the pack directory itself.
        return new File(m_activity.getFilesDir(), "content_packs/pack_food/" + name).getCanonicalFile();
    }

    private Iterable<String> owned() {
        // Asks billing for this package's owned in-app items and returns the product ids from the
        // response bundle; the debug-reset tests compare this with an empty list or a one-item
        // list.
        return m_billing.getPurchases(3, "com.valvatix.kp", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    /** Starts the app as a new process, with a file in its files directory and a pack owned. */
    private File startWithAFileAndAnOwnedPack(boolean debuggable) throws IOException {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Sets or clears only the debuggable bit and leaves the other application flags as they
        // were, since whether the start resets anything depends on this bit.
        info.flags = debuggable ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
        // Both static flags go back to false so that this start runs the once-per-process reset,
        // even after a start made earlier in the same JVM.
        Virginizer.appDirectoryCleared = false;
        Virginizer.purchasesCleared = false;
        File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "old");
        // The file must be newly created, so its later absence proves that the start deleted it.
        assertTrue(old.createNewFile());
        m_billing.grantForTest("pack_food");
        start(null);
        return old;
    }

    @Test
    public void theBuyButtonShowsThePacksDetailsAndBuyLeavesItUnbought() throws IOException {
        start(null);
        tap("Food");
        // Clicking the action of a phrase from an unowned pack opens that pack's buy dialog rather
        // than playing.
        actionButton("I would like 1 bowls of rice").performClick();
        settle();
        // The dialog is back after the activity is recreated.
        recreate(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Food pack @ $0.99", shadowOf(dialog).getTitle());
        String description = ((TextView) dialog.findViewById(R.id.description)).getText().toString();
        assertTrue(description.startsWith("Phrases for the market and the restaurant."));
        assertTrue(description.endsWith(" * Nice to meet you\r\n * I would like 1 bowls of rice\r\n"));

        // The positive button goes through the buy flow, but nothing is granted here, so the row
        // keeps its buy icon and no pack directory is created.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(R.drawable.buy_download, buttonImage("I would like 1 bowls of rice"));
        assertFalse(packFile("").exists());
    }

    @Test
    public void anOwnedPackIsInstalledAndItsPhrasesOpenAndPlayFromIt() throws IOException {
        m_billing.grantForTest("pack_food");
        // As on a device, billing connects before the first content discovery has downloaded.
        m_backgroundHold = new CountDownLatch(1);
        // While the latch holds background work back, the activity is built and the main looper
        // drained, so billing has reported the owned pack before discovery arrives; counting down
        // then lets the download run.
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();
        m_activity = m_controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        m_backgroundHold.countDown();
        // The download's progress dialog is the first dialog shown in this test; it is captured
        // before settle so its title and progress can still be read after it closes.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress.isShowing());
        settle();
        assertEquals("Downloading", shadowOf(progress).getTitle());
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertTrue(packFile("info.json").exists());

        tap("Greetings");
        assertEquals(1, Collections.frequency(texts(), "Nice to meet you"));
        assertEquals(R.drawable.media_play, buttonImage("Nice to meet you"));
        actionButton("Nice to meet you").performClick();
        settle();
        // Playback opens the sound from the installed pack's directory rather than from the base
        // pack.
        assertTrue(m_openedFiles.contains(packFile("nice_01.ogg").getPath()));

        m_activity.onBackPressed();
        settle();
        tap("Food");
        assertEquals(1, Collections.frequency(texts(), "I would like 1 bowls of rice"));
        assertEquals(R.drawable.media_play, buttonImage("I would like 1 bowls of rice"));
        // Clearing the list makes the count below cover only this phrase's playback.
        m_players.clear();
        actionButton("I would like 1 bowls of rice").performClick();
        settle();
        // The pack has no number sounds: 1.ogg comes from the base pack.
        assertEquals(5, m_players.size());
        for (ShadowMediaPlayer player : m_players) {
            assertNotNull(player.getDataSource());
        }
        tap("I would like 1 bowls of rice");
        assertEquals("I would like 1 bowls of rice", detailText().getText().toString());
    }

    @Test
    public void aCompletedPurchaseMakesThePackOwned() {
        start(null);
        m_billing.grantForTest("pack_food");
        // Feeds the activity a result as the purchase flow would return it; because the grant came
        // after start, the play icon below follows from handling this result.
        m_activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        settle();
        tap("Greetings");
        assertEquals(R.drawable.media_play, buttonImage("Nice to meet you"));
    }

    @Test
    public void aDebuggableStartClearsTheFilesAndConsumesThePurchasesOncePerProcess() throws IOException {
        File old = startWithAFileAndAnOwnedPack(true);
        assertFalse(old.exists());
        // The first debuggable start emptied the files directory and left billing with no owned
        // items.
        assertEquals(Collections.emptyList(), owned());

        assertTrue(old.createNewFile());
        m_billing.grantForTest("pack_food");
        // A second start without resetting the Virginizer flags counts as the same process, so
        // neither the new file nor the new grant is cleared, and the granted pack installs again.
        m_controller.pause().stop().destroy();
        start(null);
        assertTrue(old.exists());
        assertTrue(packFile("info.json").exists());
    }

    @Test
    public void aNonDebuggableStartIsUntouched() throws IOException {
        File old = startWithAFileAndAnOwnedPack(false);
        assertTrue(old.exists());
        assertEquals(Collections.singletonList("pack_food"), owned());
    }
}
