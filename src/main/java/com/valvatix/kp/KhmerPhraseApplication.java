package com.valvatix.kp;

import android.app.Application;

/**
 * Holds the one PhraseStorage of the app. It is built on first use, so that MainActivity can let
 * the Virginizer clear the files directory before the content packs are read.
 */
public class KhmerPhraseApplication extends Application {
    private PhraseStorage m_phraseStorage;

    public PhraseStorage getPhraseStorage() {
        if (m_phraseStorage == null) {
            m_phraseStorage = new PhraseStorage(this);
        }
        return m_phraseStorage;
    }
}
