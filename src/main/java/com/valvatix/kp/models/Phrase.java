/*
 * Serializable model of one phrase template whose placeholders are filled from parallel value
 * lists to produce display text. Markers "{0}", "{1}" and so on take the selected choice of the
 * PhraseToken at that index, while "{#}", "{n}", "{r}" and "{d}" are filled in order of appearance
 * from numeric, digit-sequence, recorded and date lists. The constructor sizes those lists by
 * counting each marker, and callers then replace entries through the index setters. getString, and
 * toString through it, rebuilds the text on each call. The Context is transient, so after
 * deserialization setContext must be called before dates can be rendered.
 */
package com.valvatix.kp.models;

import android.content.Context;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Phrase implements Serializable {
    ArrayList<PhraseToken>  m_tokens;
    String                  m_tokenizedString;
    ArrayList<Integer>      m_numericTokens;
    ArrayList<String>       m_numSequenceTokens;
    ArrayList<String>       m_recordedTokens;
    ArrayList<Date>         m_dateTokens;
    /**
     * Transient, so it is null after deserialization until setContext supplies one; getString
     * needs it to format dates.
     */
    transient Context       m_context;
    String                  m_purchaseSku;
    boolean                 m_buyable;
    String                  m_soundFile;

    public Phrase(Context context, String tokenizedString, String soundFile, boolean buyable, String sku) {
        m_context           = context;
        m_tokenizedString   = tokenizedString;
        m_soundFile         = soundFile;
        m_tokens            = new ArrayList<PhraseToken>();
        m_buyable           = buyable;
        m_purchaseSku       = sku;
        m_numericTokens     = new ArrayList<Integer>();

        // One default value per placeholder found in the tokenized string
        for(int index=0, delimiterIndex=0; (delimiterIndex=m_tokenizedString.indexOf("{#}", index))>=0; index=delimiterIndex+1) {
            // Each search resumes one character past the previous match, so "{#} and {#}" yields
            // two entries, each defaulting to 1.
            m_numericTokens.add(1);
        }

        m_numSequenceTokens     = new ArrayList<String>();

        for(int index=0, delimiterIndex=0; (delimiterIndex=m_tokenizedString.indexOf("{n}", index))>=0; index=delimiterIndex+1) {
            // Each digit-sequence marker starts with this fixed ten-character default.
            m_numSequenceTokens.add("5555555555");
        }

        m_recordedTokens     = new ArrayList<String>();
        for(int index=0, delimiterIndex=0; (delimiterIndex=m_tokenizedString.indexOf("{r}", index))>=0; index=delimiterIndex+1) {
            // Recorded markers start empty, which getString renders as "[]".
            m_recordedTokens.add("");
        }

        m_dateTokens    = new ArrayList<Date>();
        for(int index=0, delimiterIndex=0; (delimiterIndex=m_tokenizedString.indexOf("{d}", index))>=0; index=delimiterIndex+1) {
            // Each date marker defaults to the moment the phrase is constructed.
            Calendar cal = Calendar.getInstance();
            m_dateTokens.add(cal.getTime());
        }

    }

    /**
     * Tokens fill "{i}" markers by insertion order, so the first token added replaces "{0}".
     */
    public void addToken(PhraseToken token) {
        m_tokens.add(token);
    }

    public PhraseToken getToken(int index) {
        return m_tokens.get(index);
    }

    public String getTokenizedString(){
        return m_tokenizedString;
    }

    /**
     * Choice tokens are substituted first, then each typed list replaces the first remaining
     * marker of its kind once per entry. For example, "Buy {#} {0}" with numeric values [3] and a
     * token whose selected value is "eggs" becomes "Buy {#} eggs" and then "Buy 3 eggs". Each list
     * must have no more entries than markers, because a missing marker gives index -1 and
     * substring throws.
     */
    public String getString() {
        String fullString = m_tokenizedString;

        if (m_tokens.size() > 0){
            for(int i=0; i < m_tokens.size(); i++){
                // String.replace substitutes every occurrence of "{i}", so one token can appear
                // several times.
                fullString = fullString.replace("{" + Integer.toString(i) + "}", m_tokens.get(i).getString());
            }
        }

        if (m_numericTokens.size() > 0){
            for(int i=0; i < m_numericTokens.size(); i++){
                int idx = fullString.indexOf("{#}");
                String prefix = fullString.substring(0, idx);
                String postfix = fullString.substring(idx + 3);
                fullString = prefix + Integer.toString(m_numericTokens.get(i)) + postfix;
            }
        }


        if (m_numSequenceTokens.size() > 0){
            for(int i=0; i < m_numSequenceTokens.size(); i++){
                int idx = fullString.indexOf("{n}");
                String prefix = fullString.substring(0, idx);
                String postfix = fullString.substring(idx + 3);
                fullString = prefix + m_numSequenceTokens.get(i) + postfix;
            }
        }

        if (m_recordedTokens.size() > 0){
            for(int i=0; i < m_recordedTokens.size(); i++){
                int idx = fullString.indexOf("{r}");
                String prefix = fullString.substring(0, idx);
                String postfix = fullString.substring(idx + 3);
                // Recorded values are shown inside square brackets.
                fullString = prefix + "[" + m_recordedTokens.get(i) + "]" + postfix;
            }
        }

        if (m_dateTokens.size() > 0){
            for(int i=0; i < m_dateTokens.size(); i++){
                int idx = fullString.indexOf("{d}");
                String prefix = fullString.substring(0, idx);
                String postfix = fullString.substring(idx + 3);
                // Without a context the "{d}" marker is left in the text, and later iterations
                // find that same marker again.
                if (m_context != null) {
                    // Uses the date format from the device's locale and user settings, so the
                    // output differs between devices.
                    DateFormat formatter = android.text.format.DateFormat.getDateFormat(m_context);
                    fullString = prefix + formatter.format(m_dateTokens.get(i)) + postfix;
                }
            }
        }

        return fullString;
    }

    public String getSoundFile(){
        return m_soundFile;
    }

    @Override
    public String toString(){
        return getString();
    }

    public ArrayList<PhraseToken> getTokens() {
        return m_tokens;
    }

    public ArrayList<Integer> getNumericTokens(){
        return m_numericTokens;
    }

    public ArrayList<String> getNumSequenceTokens(){
        return m_numSequenceTokens;
    }

    public ArrayList<String> getRecordedTokens() {
        return m_recordedTokens;
    }

    public ArrayList<Date> getDateTokens() {
        return m_dateTokens;
    }

    public boolean isBuyable(){
        return m_buyable;
    }

    public String getPurchaseSku(){
        return m_purchaseSku;
    }

    public int getNumericTokenValue(int index){
        return m_numericTokens.get(index);
    }

    /**
     * The index setters replace existing entries and never grow a list, so an index must be below
     * that marker's count or ArrayList throws IndexOutOfBoundsException.
     */
    public void setNumericTokenValue(int index, int value){
        m_numericTokens.set(index, value);
    }

    public String getNumSequenceTokenValue(int index){
        return m_numSequenceTokens.get(index);
    }

    public void setNumSequenceTokenValue(int index, String value){
        m_numSequenceTokens.set(index, value);
    }

    public void setBuyable(boolean buyable) {
        m_buyable = buyable;
    }

    public void setPurchaseSku(String sku) { m_purchaseSku = sku; }

    public String getRecordedTokenValue(int index) {
        return m_recordedTokens.get(index);
    }

    public void setRecordedTokenValue(int index, String value) {
        m_recordedTokens.set(index, value);
    }

    public Date getDateTokenValue(int index) {
        return m_dateTokens.get(index);
    }

    public void setDateTokenValue(int index, Date value) {
        m_dateTokens.set(index, value);
    }

    public void setContext(Context context) {
        m_context = context;
    }

}
