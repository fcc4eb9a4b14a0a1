/*
 * Serializable named group of phrases with an icon id and product SKU; the constructor starts an
 * empty phrase list, addPhrase appends to it, and getPhrases returns it, which
 * BuyableItem.getPhrases concatenates.
 */
package com.valvatix.kp.models;

import java.io.Serializable;
import java.util.ArrayList;

public class PhraseCategory implements Serializable {
    String                     m_productSku;
    String                     m_iconId;
    String                     m_name;
    ArrayList<Phrase>          m_phrases;

    public String getProductSku() {
        return m_productSku;
    }

    public void setProductSku(String productSku) {
        this.m_productSku = productSku;
    }


    public void setIconId(String iconId) {
        m_iconId = iconId;
    }

    public String getIconId(){
        return m_iconId;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public PhraseCategory(String iconId, String name)
    {
        m_iconId = iconId;
        m_name = name;
        m_phrases = new ArrayList<Phrase>();
    }

    public void addPhrase(Phrase phrase) {
        m_phrases.add(phrase);
    }

    /**
     * Returns the live list, so changes made by callers alter this category.
     */
    public ArrayList<Phrase> getPhrases() {
        return m_phrases;
    }
}
