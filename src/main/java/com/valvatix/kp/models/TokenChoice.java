/*
 * Serializable pair of a choice's display text and its sound file name, both set in the
 * constructor and replaceable through setters; PhraseToken holds a list of these.
 */
package com.valvatix.kp.models;

import java.io.Serializable;

public class TokenChoice implements Serializable {
    private String  m_value;
    private String  m_soundFile;

    public String getValue(){
        return m_value;
    }

    public void setValue(String value) {
        m_value = value;
    }


    public String getSoundFile(){
        return m_soundFile;
    }

    public void setSoundFile(String soundFileName) {
        m_soundFile = soundFileName;
    }


    public TokenChoice(String value, String soundFile) {
        m_value = value;
        m_soundFile = soundFile;
    }

}
