package com.valvatix.kp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import contentserver.ContentServerStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Job 14: the buyable packs that the content server offers. */
public class DiscoveryTest extends AppTestBase {
    /**
     * The server's own copy of the discovery file, used as a known-good file to place in the app's
     * directory.
     */
    static final File DISCOVERY = new File(ContentServerStandIn.DEFAULT_ROOT, "app_content/v1.5/content_discovery.json");
    private ContentServerStandIn m_server;

    @After
    public void stopServer() {
        if (m_server != null) {
            m_server.stop();
        }
    }

    private void serve(File root) throws IOException {
        m_server = new ContentServerStandIn(root, 443).start();
    }

    private File discoveryFile() {
        return new File(m_activity.getFilesDir(), "content_discovery.json");
    }

    private void restart() {
        m_controller.pause().stop().destroy();
        start(null);
    }

    @Test
    public void theCompatiblePacksPhrasesShowAsBuyableInTheirCategories() throws IOException {
        serve(ContentServerStandIn.DEFAULT_ROOT);
        start(null);
        // Food comes from the discovered pack and is listed after the base pack's three
        // categories.
        assertEquals(Arrays.asList("Greetings", "Numbers", "Travel", "Food"), texts());
        tap("Greetings");
        assertEquals(Arrays.asList("Hello", "Good morning", "My name is []", "Nice to meet you"), texts());
        ImageView button = (ImageView) actionButton("Nice to meet you");
        // A phrase from an unowned pack gets the buy icon instead of play.
        assertEquals(R.drawable.buy_download, shadowOf(button.getDrawable()).getCreatedFromResId());

        tap("Nice to meet you");
        // Tapping an unowned phrase opens no phrase detail.
        assertNull(detailText());
        // The tapped list still follows a change of its phrases.
        m_activity.onLanguageSelected("fr");
        settle();
        // Index 3 is the pack's phrase after the three base Greetings phrases, now shown in
        // French.
        assertEquals("Enchant\u00e9", texts().get(3));
        m_activity.onBackPressed();
        settle();
        tap("Voyage");
        assertFalse(texts().contains("O\u00f9 est l'a\u00e9roport ?"));
    }

    @Test
    public void aSecondStartKeepsAFileOfTheSameLength() throws IOException {
        serve(ContentServerStandIn.DEFAULT_ROOT);
        start(null);
        String json = new String(Files.readAllBytes(discoveryFile().toPath()), StandardCharsets.UTF_8);
        // Upper-casing MEET keeps the byte length equal to the server's file, so the restart keeps
        // the stored file and shows the edited text.
        Files.write(discoveryFile().toPath(), json.replace("Nice to meet you", "Nice to MEET you").getBytes(StandardCharsets.UTF_8));

        restart();
        tap("Greetings");
        assertEquals("Nice to MEET you", texts().get(3));
    }

    @Test
    public void withTheServerDownTheAppStartsWithTheBasePack() {
        start(null);
        assertEquals(Arrays.asList("Greetings", "Numbers", "Travel"), texts());
        assertFalse(discoveryFile().exists());
    }

    @Test
    public void aServerAnswering404LeavesTheFileTheAppHad() throws IOException {
        // With an empty root, the server answers 404 for the discovery file.
        serve(new File("target/no_content"));
        start(null);
        // The file is placed after the first start, so the restart finds a stored file while the
        // server still answers 404.
        Files.copy(DISCOVERY.toPath(), discoveryFile().toPath());

        restart();
        assertEquals(Arrays.asList("Greetings", "Numbers", "Travel", "Food"), texts());
        // An equal length shows that the 404 neither deleted nor overwrote the stored file.
        assertEquals(DISCOVERY.length(), discoveryFile().length());
    }
}
