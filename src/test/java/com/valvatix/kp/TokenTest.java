/*
 * Robolectric tests that open a phrase, tap its first token, answer that token's dialog and then
 * check three things: the detail text, the token's stored value and how many media players the
 * play action creates. The helpers reach each dialog through ShadowDialog's latest dialog, so they
 * work only right after the tap that opened it. The last test runs every kind of dialog again
 * across a recreate, walking back through the lists between phrases.
 */
package com.valvatix.kp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 4 to 8: each kind of token changed from a tap on its link, then shown and played. */
public class TokenTest extends AppTestBase {

    private void open(String category, String phrase) {
        // The activity is started afresh, so each test begins from the category list; categories
        // and phrases are then matched by their shown text.
        start(null);
        tap(category);
        tap(phrase);
    }

    /** Plays the phrase from the detail menu and gives the number of sounds chained. */
    private int play() {
        // Cleared first so that players made earlier, such as the recorder dialog's replay, are
        // not counted in the result.
        m_players.clear();
        clickMenu(R.id.action_play);
        return m_players.size();
    }

    private void back() {
        m_activity.onBackPressed();
        settle();
    }

    private void enterNumber(String number) {
        EditText field = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.number_editText);
        field.setText(number);
        // Only a key-down of Enter is sent, with no button press, so the number is taken from the
        // field's own Enter handling.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    @Test
    public void aChoiceTokenTakesThePickedChoice() {
        open("Greetings", "Good morning");
        tapToken(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the token's current choice, so clicking item 1 picks another one, which the
        // detail then shows as "evening".
        assertEquals("morning", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(1);
        settle();

        assertEquals("Good evening", detailText().getText().toString());
        // The chosen choice's sound file is named after the word, so the stored token, not just
        // the shown text, is checked.
        assertEquals("evening", m_activity.getSelectedPhrase().getToken(0).getSelectedChoice().getSoundFile());
        assertEquals(3, play());
    }

    @Test
    public void aNumberTokenTakesTheEnteredNumber() {
        open("Numbers", "I need 1 tickets");
        tapToken(0);
        // The field opens holding the token's current number.
        assertEquals("1", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.number_editText)).getText().toString());
        // An empty field is not taken, and the dialog stays.
        enterNumber("");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("I need 1 tickets", detailText().getText().toString());
        enterNumber("2345");

        assertEquals("I need 2345 tickets", detailText().getText().toString());
        // tickets_01, 2, 1000, 3, 100, 40, 5, tickets_02
        assertEquals(8, play());
    }

    @Test
    public void aNumberSequenceTokenTakesTheEnteredDigits() {
        open("Numbers", "My phone number is 5555555555");
        tapToken(0);
        enterNumber("012");

        assertEquals("My phone number is 012", detailText().getText().toString());
        // The 3 counts one sound per digit of 012, and the text keeps the leading zero, unlike the
        // number token, which reads a whole number.
        assertEquals(2 + 3, play());
    }

    /** Picks 5 March 2024 in the open date dialog, and checks that the detail shows it. */
    private void pickMarchTheFifth() {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in both updateDate and GregorianCalendar, so 2 is March.
        dialog.updateDate(2024, 2, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The expected text is built with the app's own formatter, so the check holds whatever
        // date format that formatter gives.
        String date = PhraseTokenizer.convertDateToUserFormat(m_activity, new GregorianCalendar(2024, 2, 5).getTime());
        assertEquals("I arrive on " + date, detailText().getText().toString());
    }

    @Test
    public void aDateTokenTakesThePickedDate() {
        start(null);
        tap("Travel");
        // The Travel phrase is taken by its position in the list, not by its text.
        tap(texts().get(0));
        tapToken(0);
        pickMarchTheFifth();
        // arrive_01, 5, march, year, 2, 1000, 20, 4, arrive_02
        assertEquals(9, play());
    }

    @Test
    public void aRecordedTokenTakesTheRecordingAndPlaysIt() throws Exception {
        open("Greetings", "My name is []");
        tapToken(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The same button is clicked twice: the first click starts recording and the second stops
        // it, and only then is the token set.
        dialog.findViewById(R.id.record_button).performClick();
        dialog.findViewById(R.id.record_button).performClick();
        settle();
        assertEquals("My name is [my_name_0]", detailText().getText().toString());

        // Robolectric's MediaRecorder writes nothing: the file stands in for what it recorded.
        File recording = new File(m_activity.getFilesDir(), "recordings/my_name_0.mp4");
        // createNewFile gives false if the file already exists, so this also proves that nothing
        // was written at that path before.
        assertTrue(recording.createNewFile());
        // The dialog's play button replays it, and its player is released at the end.
        dialog.findViewById(R.id.play_button).performClick();
        settle();
        // The dialog's player is the last one in m_players, and END means it was released.
        assertEquals(ShadowMediaPlayer.State.END, m_players.get(m_players.size() - 1).getState());
        assertEquals(3, play());
        // m_openedFiles is compared against the canonical path, so the file the phrase played is
        // this very recording.
        assertTrue(m_openedFiles.contains(recording.getCanonicalPath()));
    }

    @Test
    public void closingTheRecorderWhileRecordingStopsAndReportsTheRecording() {
        open("Greetings", "My name is []");
        tapToken(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.record_button).performClick();
        // Closing with the positive button mid-recording gives the same token text as a second
        // record click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("My name is [my_name_0]", detailText().getText().toString());
    }

    /** Each token's dialog, open while the activity is recreated, is back and sets its token. */
    @Test
    public void eachTokenDialogOutlivesARecreatedActivity() {
        open("Greetings", "Good morning");
        tapToken(0);
        recreate(null);
        // The dialog is fetched again after recreate, so the click acts on the dialog showing in
        // the new activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals("Good evening", detailText().getText().toString());

        // One back returns to the Greetings list, so the next phrase is tapped there; two backs
        // reach the categories.
        back();
        tap("My name is []");
        tapToken(0);
        recreate(null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.record_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.record_button).performClick();
        settle();
        assertEquals("My name is [my_name_0]", detailText().getText().toString());

        back();
        back();
        tap("Numbers");
        tap("I need 1 tickets");
        tapToken(0);
        recreate(null);
        enterNumber("7");
        assertEquals("I need 7 tickets", detailText().getText().toString());

        back();
        tap("My phone number is 5555555555");
        tapToken(0);
        recreate(null);
        enterNumber("42");
        assertEquals("My phone number is 42", detailText().getText().toString());

        back();
        back();
        tap("Travel");
        tap(texts().get(0));
        tapToken(0);
        recreate(null);
        pickMarchTheFifth();
    }
}
