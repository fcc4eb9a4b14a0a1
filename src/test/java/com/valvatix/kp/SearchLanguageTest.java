/*
 * Tests search, which replaces the tabs with a list of matching phrases, and the language choice,
 * which reloads category names and phrase texts. A search puts the action bar in standard
 * navigation with a result subtitle, and Up or back returns to the tabs. The chosen language is
 * kept in the default shared preferences under lang and survives a fresh start. A text missing in
 * that language shows its plain key.
 */
package com.valvatix.kp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 12 and 13: search, language. */
public class SearchLanguageTest extends AppTestBase {

    @Test
    public void aSearchListsTheMatchingPhrasesAndUpReturnsToTheTabs() {
        start(null);
        search("TICKETS");
        assertEquals("Result for: TICKETS", bar().getSubtitle());
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bar().getNavigationMode());
        assertEquals(Arrays.asList("I need 1 tickets"), texts());

        clickMenu(android.R.id.home);
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar().getNavigationMode());
        assertEquals(Arrays.asList("Greetings", "Numbers", "Travel"), texts());
    }

    @Test
    public void aSearchMatchingOnlyAChoiceListsThePhraseWithThatChoice() throws IOException {
        // An installed pack's phrase with two choices that match "tra", and one shown that doesn't.
        File pack = new File(RuntimeEnvironment.getApplication().getFilesDir(), "content_packs/pack_test");
        assertTrue(pack.mkdirs());
        // bus does not contain tra while train and tram do, so only a match on a choice other than
        // the shown one can put this phrase in the results.
        Files.write(new File(pack, "info.json").toPath(), ("[{\"Name\": \"Travel\", \"IconFile\": \"cat_travel\", \"Phrases\": "
                + "[{\"Text\": \"Take the {0}\", \"SoundFile\": \"take\", \"Tokens\": [[{\"Text\": \"bus\", \"SoundFile\": \"bus\"}, "
                + "{\"Text\": \"train\", \"SoundFile\": \"train\"}, {\"Text\": \"tram\", \"SoundFile\": \"tram\"}]]}]}]").getBytes());
        start(null);
        search("tra");
        // Only one row shows, with train, the first matching choice, in place of the token.
        assertEquals(Arrays.asList("Take the train"), texts());
        m_activity.onBackPressed();
        settle();
        search("tomorrow");
        // tomorrow matches a choice inside a base pack phrase that otherwise shows as Meet me
        // today at the market.
        assertEquals(Arrays.asList("Meet me tomorrow at the market"), texts());
        m_activity.onBackPressed();
        settle();
        search("no such words");
        assertEquals(Collections.emptyList(), texts());
    }

    private void chooseLanguage(String name) {
        clickMenu(R.id.action_language);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Clicks the item whose label equals the name; a name not in the list gives index -1.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(name));
        settle();
    }

    @Test
    public void aLanguageReloadsNamesAndTextsFallsBackToPlainKeysAndIsKept() {
        start(null);
        chooseLanguage("Fran\u00e7ais");
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(m_activity).getString("lang", ""));
        // The category names now come from the French texts.
        assertEquals(Arrays.asList("Salutations", "Nombres", "Voyage"), texts());
        tap("Salutations");
        assertEquals(Arrays.asList("Bonjour", "Bon matin", "Je m'appelle []"), texts());

        m_controller.pause().stop().destroy();
        start(null);
        assertEquals(Arrays.asList("Salutations", "Nombres", "Voyage"), texts());

        chooseLanguage("English");
        assertEquals(Arrays.asList("Greetings", "Numbers", "Travel"), texts());

        // The pack has no Russian: the plain keys show.
        chooseLanguage("Fran\u00e7ais");
        // Switching from French rather than from English proves that the English shown afterwards
        // comes from the key fallback and not from texts left on screen.
        chooseLanguage("\u0440\u0443\u0441\u0441\u043a\u0438\u0439");
        assertEquals(Arrays.asList("Greetings", "Numbers", "Travel"), texts());
    }
}
