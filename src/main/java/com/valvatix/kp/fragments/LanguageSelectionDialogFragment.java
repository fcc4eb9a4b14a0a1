/*
 * Offers a fixed list of eight languages in a dialog and gives the host activity the code of the
 * one tapped. The constructor fills m_languages with title and code pairs, and getLanguageList
 * turns them into the item titles in the same order, so the tapped index in the click handler
 * picks the matching code. onAttach binds the host as the listener.
 */
package com.valvatix.kp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.valvatix.kp.R;

import java.util.ArrayList;

public class LanguageSelectionDialogFragment extends DialogFragment {
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface OnLanguageSelectedListener {
        public void onLanguageSelected(String langCode);
    }

    /**
     * A display title paired with a code; toString gives the title shown in the list, and getCode
     * gives what is reported.
     */
    public class Language
    {
        private String m_title;
        private String m_code;

        public Language(String title, String code) {
            m_title = title;
            m_code = code;
        }

        @Override
        public String toString() {
            return m_title;
        }

        public String getCode()
        {
            return m_code;
        }
    }

    /**
     * The order here is the order in the dialog, and the click handler's index relies on it.
     */
    ArrayList<Language> m_languages;
    /**
     * The host activity, set in onAttach.
     */
    OnLanguageSelectedListener m_listener;

    public LanguageSelectionDialogFragment()
    {
        m_languages = new ArrayList<Language>();

        // Each entry pairs a title with its code; adding an entry here is enough for it to appear
        // and be reported.
        m_languages.add(new Language("English", "en"));
        m_languages.add(new Language("Fran\u00e7ais", "fr"));
        m_languages.add(new Language("\u0440\u0443\u0441\u0441\u043a\u0438\u0439", "ru"));
        m_languages.add(new Language("\u65e5\u672c\u8a9e", "ja"));
        m_languages.add(new Language("\u4e2d\u6587", "zh"));
        m_languages.add(new Language("\u0e20\u0e32\u0e29\u0e32\u0e44\u0e17\u0e22", "th"));
        m_languages.add(new Language("ti\u00ea\u0341ng Vi\u00ea\u0323t", "vi"));
        m_languages.add(new Language("\ud55c\uad6d\uc758", "ko"));

    }

    // Called when they attach the fragment
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            m_listener = (OnLanguageSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLanguageSelectedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.change_lang_dialog_title))
               .setItems(getLanguageList(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped index looks up the same list the titles came from; tapping
                        // the second item reports "fr".
                        m_listener.onLanguageSelected(m_languages.get(which).getCode());
                    }
               });

        // Create the AlertDialog
        return builder.create();
    }

    /**
     * Copies each language's title, through toString, into an array of the list's size, keeping
     * position i in the array equal to position i in m_languages.
     */
    private String[] getLanguageList()
    {
        String[] outArray = new String[m_languages.size()];
        int i = 0;
        for (Language lang : m_languages)
        {
            outArray[i++] = lang.toString();
        }

        return outArray;
    }
}
