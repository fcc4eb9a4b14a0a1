/*
 * Tests the first screen, browsing a category and opening a phrase, both in portrait and in
 * landscape, where the category grid and a category's phrases share the screen. Portrait tests go
 * from the tab grid to a category list to the phrase detail and back by Up or back. Landscape
 * tests check that both panes come back after the detail. assertStart holds the common start
 * state: three tabs, tab navigation on the first tab, and the base pack's category icons.
 */
package com.valvatix.kp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Jobs 1 to 3: start, browse a category, open a phrase. */
public class StartBrowseTest extends AppTestBase {

    private int imageOf(View cell, int viewId) {
        // Gives the resource id of the image in the given child view of a cell, to tell category
        // icons and action icons apart.
        return shadowOf(((ImageView) cell.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    private void assertStart() {
        assertEquals(Arrays.asList("Categories", "Favourites", "History"), tabs());
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar().getNavigationMode());
        assertEquals(0, bar().getSelectedNavigationIndex());
        assertEquals(R.drawable.cat_greetings, imageOf(cell("Greetings"), R.id.categoryIcon));
        assertEquals(R.drawable.cat_numbers, imageOf(cell("Numbers"), R.id.categoryIcon));
        assertEquals(R.drawable.cat_travel, imageOf(cell("Travel"), R.id.categoryIcon));
    }

    @Test
    public void startShowsTheTabsAndTheBasePackCategories() {
        start(null);
        assertStart();
        assertEquals(Arrays.asList("Greetings", "Numbers", "Travel"), texts());
    }

    @Test
    public void aRecreatedActivityShowsTheGridOnceAndARotationTheOtherLayout() {
        start(null);
        // Recreating in portrait must not duplicate the grid: the three categories show only once.
        recreate(null);
        assertStart();
        assertEquals(Arrays.asList("Greetings", "Numbers", "Travel"), texts());
        recreate("land");
        // After the rotation, the first category's phrases appear beside the grid.
        assertEquals(Arrays.asList("Greetings", "Numbers", "Travel", "Hello", "Good morning", "My name is []"), texts());
    }

    @Test
    @Config(qualifiers = "land")
    public void startInLandscapeShowsTheFirstCategoryBesideTheGrid() {
        start(null);
        assertStart();
        assertEquals(Arrays.asList("Greetings", "Numbers", "Travel", "Hello", "Good morning", "My name is []"), texts());
    }

    @Test
    public void aCategoryListsItsPhrasesAndUpGoesBack() {
        start(null);
        tap("Numbers");
        assertEquals(Arrays.asList("I need 1 tickets", "My phone number is 5555555555"), texts());
        assertEquals("Category: Numbers", bar().getSubtitle());
        assertEquals(R.drawable.cat_numbers, imageOf(cell("I need 1 tickets"), R.id.categoryIcon));
        // Each phrase row carries its category's icon and a play button.
        assertEquals(R.drawable.media_play, imageOf(cell("I need 1 tickets"), R.id.actionIcon));

        clickMenu(android.R.id.home);
        assertStart();
        // Up clears the category subtitle.
        assertNull(bar().getSubtitle());
        assertEquals(Arrays.asList("Greetings", "Numbers", "Travel"), texts());
    }

    @Test
    @Config(qualifiers = "land")
    public void aCategoryInLandscapeShowsBesideTheTabs() {
        start(null);
        tap("Travel");
        assertEquals(Arrays.asList("Greetings", "Numbers", "Travel", "I arrive on " + texts().get(3).substring(12),
                "Meet me today at the market"), texts());
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar().getNavigationMode());
    }

    private void assertPhraseDetailOfGoodMorning() {
        assertEquals("Good morning", detailText().getText().toString());
        assertEquals("Phrase", bar().getSubtitle());
        Spanned text = (Spanned) detailText().getText();
        ClickableSpan[] tokens = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, tokens.length);
        // In Good morning only morning is a link: there is exactly one clickable span, and it
        // covers that word.
        assertEquals("morning", text.subSequence(text.getSpanStart(tokens[0]), text.getSpanEnd(tokens[0])).toString());
    }

    @Test
    public void aPhraseOpensWithItsTokensAsLinksAndUpAndBackReturn() {
        start(null);
        tap("Greetings");
        tap("Good morning");
        assertPhraseDetailOfGoodMorning();

        clickMenu(android.R.id.home);
        assertEquals("Category: Greetings", bar().getSubtitle());
        assertTrue(texts().contains("Good morning"));
        m_activity.onBackPressed();
        settle();
        assertStart();
    }

    @Test
    @Config(qualifiers = "land")
    public void aPhraseOpensInLandscapeAndBackReturnsToBothPanes() {
        start(null);
        tap("Good morning");
        assertPhraseDetailOfGoodMorning();
        // In landscape the detail replaces both lists, leaving the phrase as the only text.
        assertEquals(Arrays.asList("Good morning"), texts());

        m_activity.onBackPressed();
        settle();
        assertStart();
        assertEquals(Arrays.asList("Greetings", "Numbers", "Travel", "Hello", "Good morning", "My name is []"), texts());
    }

    @Test
    @Config(qualifiers = "land")
    public void aPhraseOpenedFromAnotherTabInLandscapeReturnsToThatTab() {
        start(null);
        tap("Hello");
        // Makes Hello a favourite so the favourites tab has a row to open.
        clickMenu(R.id.action_add_favorite);
        m_activity.onBackPressed();
        settle();
        bar().selectTab(bar().getTabAt(1));
        settle();
        tap("Hello");
        assertEquals(Arrays.asList("Hello"), texts());

        m_activity.onBackPressed();
        settle();
        assertEquals(1, bar().getSelectedNavigationIndex());
        // Back returns to the favourites tab, with Hello beside the first category's three
        // phrases, so Hello shows twice.
        assertEquals(Arrays.asList("Hello", "Hello", "Good morning", "My name is []"), texts());
    }
}
