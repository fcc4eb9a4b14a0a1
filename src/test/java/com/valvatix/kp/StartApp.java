/*
 * Runs as a JUnit test so it shares AppTestBase's set-up, and keeps the server up across all
 * steps, stopping it in finally even when a step throws. Each step is matched against the screen
 * in a fixed order of precedence, then run and settled. After each step the action bar, menu,
 * visible views and any showing dialog are printed, so the output traces the session one step at a
 * time.
 */
package com.valvatix.kp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import contentserver.ContentServerStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, not a test of a job: the README's start command runs it. It starts the
 * content server's stand-in, builds MainActivity in Robolectric as a device would, and prints
 * what the screen shows. -Dkp.orientation=land starts in landscape. -Dkp.taps="A;B;..." then
 * taps, in turn, what shows that text (a tab, a grid cell, a list row, a token of the phrase, an
 * item or button of the dialog on screen), "button:<row text>" (a row's play, stop or buy button),
 * "menu:<menu item id>", "search:<query>", "type:<text>" (into the dialog's text field, then
 * Enter) or "back", printing the screen after each.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        ContentServerStandIn server = new ContentServerStandIn(ContentServerStandIn.DEFAULT_ROOT, 443).start();
        try {
            // Only the exact value land selects landscape; any other value, or none, starts in the
            // default orientation.
            start("land".equals(System.getProperty("kp.orientation")) ? "land" : null);
            print("start");
            // Empty pieces, from an unset property or a doubled or trailing semicolon, are
            // skipped.
            for (String step : System.getProperty("kp.taps", "").split(";")) {
                if (!step.isEmpty()) {
                    step(step);
                    print(step);
                }
            }
        } finally {
            server.stop();
        }
    }

    private void step(String step) {
        // For a step with no colon, indexOf gives -1 and the argument is the whole step; for
        // search:rice it is rice.
        String argument = step.substring(step.indexOf(':') + 1);
        // Read once before the step runs, so every check below sees the dialog shown before this
        // step.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (step.equals("back") && dialog != null && dialog.isShowing()) {
            // Back goes to the dialog on screen first, as on a device.
            dialog.onBackPressed();
        } else if (step.equals("back")) {
            m_activity.onBackPressed();
        } else if (step.startsWith("button:")) {
            actionButton(argument).performClick();
        } else if (step.startsWith("menu:")) {
            // Turns the resource name into its id, so menu:action_language clicks
            // R.id.action_language.
            clickMenu(m_activity.getResources().getIdentifier(argument, "id", m_activity.getPackageName()));
        } else if (step.startsWith("search:")) {
            search(argument);
        } else if (step.startsWith("type:")) {
            // A type: step expects a showing dialog with a number_editText field; Enter is sent so
            // the dialog's own key handling takes the value.
            TextView field = (TextView) dialog.findViewById(R.id.number_editText);
            field.setText(argument);
            field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        } else if (tabs().contains(step) && bar().getNavigationMode() == android.support.v7.app.ActionBar.NAVIGATION_MODE_TABS) {
            bar().selectTab(bar().getTabAt(tabs().indexOf(step)));
        } else if (dialog != null && dialog.isShowing() && tapInDialog(dialog, step)) {
            // Tapped in the dialog.
        } else if (detailText() != null && detailText().isShown() && detailText().getText().toString().contains(step)) {
            // The text before the first occurrence of the step locates the token: with Good
            // morning shown, the step morning passes "Good ", whose length 5 is where the token
            // starts.
            tapToken(detailText().getText().toString().substring(0, detailText().getText().toString().indexOf(step)));
        } else {
            // Anything else goes to the inherited tap as visible text.
            tap(step);
        }
        settle();
    }

    private boolean tapInDialog(Dialog dialog, String text) {
        if (dialog instanceof AlertDialog) {
            ListView items = ((AlertDialog) dialog).getListView();
            // List items are matched first, by exact label, for dialogs that offer choices.
            for (int i = 0; items != null && i < items.getAdapter().getCount(); i++) {
                if (items.getAdapter().getItem(i).toString().equals(text)) {
                    shadowOf((AlertDialog) dialog).clickOnItem(i);
                    return true;
                }
            }
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                // Buttons match ignoring case, so buy and BUY both click a button labelled Buy.
                if (button != null && button.getText().toString().equalsIgnoreCase(text)) {
                    button.performClick();
                    return true;
                }
            }
        }
        // Any other view in the dialog matches by content description or exact text; the loop
        // returns on the first match with the result of its click.
        for (View view : views(dialog.getWindow().getDecorView(), view -> text.equals(view.getContentDescription())
                || (view instanceof TextView && ((TextView) view).getText().toString().equals(text)))) {
            return view.performClick();
        }
        return false;
    }

    /** Taps the token that starts after the given text of the phrase. */
    private void tapToken(String before) {
        android.text.Spanned text = (android.text.Spanned) detailText().getText();
        // Takes the clickable spans covering the single character at the token's start; if none
        // covers it, spans[0] throws.
        android.text.style.ClickableSpan[] spans = text.getSpans(before.length(), before.length() + 1, android.text.style.ClickableSpan.class);
        spans[0].onClick(detailText());
    }

    private void print(String step) {
        StringBuilder screen = new StringBuilder("\n=== after: " + step + "\n");
        screen.append("action bar: ").append(bar().getTitle());
        if (bar().getSubtitle() != null) {
            screen.append(" | ").append(bar().getSubtitle());
        }
        if (bar().getNavigationMode() == android.support.v7.app.ActionBar.NAVIGATION_MODE_TABS) {
            screen.append("\ntabs: ");
            for (int i = 0; i < bar().getTabCount(); i++) {
                boolean selected = i == bar().getSelectedNavigationIndex();
                // The selected tab is wrapped in brackets and the others are padded with spaces,
                // as in [Categories] followed by Favourites and History.
                screen.append(selected ? "[" : " ").append(bar().getTabAt(i).getText()).append(selected ? "] " : "  ");
            }
        }
        android.view.Menu menu = shadowOf(m_activity).getOptionsMenu();
        screen.append("\nmenu:");
        for (int i = 0; menu != null && i < menu.size(); i++) {
            // Only visible items print, so the output shows which of play or stop, and of add or
            // remove favourite, the menu offers.
            if (menu.getItem(i).isVisible()) {
                screen.append(" [").append(menu.getItem(i).getTitle()).append("]");
            }
        }
        screen.append("\nscreen:\n");
        describe(m_activity.findViewById(android.R.id.content), screen, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("dialog:");
            if (dialog instanceof AlertDialog) {
                screen.append(" ").append(shadowOf((AlertDialog) dialog).getTitle()).append("\n");
                ListView items = ((AlertDialog) dialog).getListView();
                for (int i = 0; items != null && i < items.getAdapter().getCount(); i++) {
                    screen.append("  - ").append(items.getAdapter().getItem(i)).append("\n");
                }
            }
            if (dialog instanceof android.app.ProgressDialog) {
                screen.append(" progress ").append(((android.app.ProgressDialog) dialog).getProgress()).append("%\n");
            }
            // The dialog's own views are printed as well, which covers custom layouts such as the
            // pack description.
            describe(dialog.getWindow().getDecorView(), screen, "  ");
        }
        System.out.println(screen);
    }

    private static void describe(View view, StringBuilder screen, String indent) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so hidden panes
        // print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button is itself a TextView, so it is excluded here and printed in brackets below.
        if (view instanceof TextView && !(view instanceof Button)) {
            screen.append(indent).append(((TextView) view).getText()).append("\n");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int resId = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // A drawable with no recorded resource id prints as (image).
            screen.append(indent).append("(").append(resId > 0 ? view.getResources().getResourceEntryName(resId) : "image").append(")\n");
        } else if (view instanceof Button) {
            screen.append(indent).append("[").append(((Button) view).getText()).append("]\n");
        } else if (view instanceof ViewGroup) {
            // Rows of lists and grids are indented one step deeper than the view holding them;
            // other groups keep the same indent.
            String inner = view instanceof android.widget.AdapterView ? indent + "  " : indent;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen, inner);
            }
        }
    }
}
