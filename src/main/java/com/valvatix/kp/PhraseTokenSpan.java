package com.valvatix.kp;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * This class is responsible for creating a token that user can tap to edit the
 * token in a Phrase.
 */
public class PhraseTokenSpan extends ClickableSpan {
    private OnClickListener m_listener; // Listener that handles the action
                                        // performed when clicked

    public PhraseTokenSpan(OnClickListener listener) {
        m_listener = listener;
    }

    /**
     * With a null listener a tap does nothing.
     */
    @Override
    public void onClick(View widget) {
        if (m_listener != null)
            m_listener.onClick();
    }

    /**
     * The callback has no View argument, because the span does not pass its widget on.
     */
    public interface OnClickListener {
        void onClick();
    }

}
