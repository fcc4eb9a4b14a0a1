/*
 * Represents one selectable slot in a phrase: an ordered list of TokenChoice values plus the index
 * of the chosen one, which starts at 0; its selected value is what Phrase.getString puts in place
 * of the matching "{i}" marker.
 */
package com.valvatix.kp.models;

import java.io.Serializable;
import java.util.ArrayList;

public class PhraseToken implements Serializable {
    private int                    m_selectedIndex = 0;
    private ArrayList<TokenChoice> m_choices;

    public PhraseToken(){
        m_choices = new ArrayList<TokenChoice>();
    }

    /**
     * Needs at least one choice; with no choices, index 0 throws IndexOutOfBoundsException.
     */
    public TokenChoice getSelectedChoice() {
        return m_choices.get(m_selectedIndex);
    }

    public void setSelectedChoiceIndex(int selectedIndex){
        m_selectedIndex = selectedIndex;
    }

    public void addChoice(TokenChoice choice) {
        m_choices.add(choice);
    }

    public String getString() {
        return m_choices.get(m_selectedIndex).getValue();
    }

    public ArrayList<TokenChoice> getChoices(){
        return m_choices;
    }

    public String[] getChoicesArray() {
        String[] choiceValues = new String[m_choices.size()];

        for (int i=0; i<m_choices.size(); i++) {
            choiceValues[i] = m_choices.get(i).getValue();
        }
        return choiceValues;
    }

    /**
     * indexOf relies on equals, which TokenChoice does not override, so only the same instance
     * matches; a choice not in the list stores -1, and getString then throws.
     */
    public void setSelectedChoice(TokenChoice choice) {
        m_selectedIndex = m_choices.indexOf(choice);
    }

}
