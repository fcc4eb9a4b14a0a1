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

    /**
     * Stores the product sku, whatever the parameter is called.
     */
    public void setProductSku(String packageName) {
        this.m_productSku = packageName;
    }


    public void setIconId(String driveId) {
        m_iconId = driveId;
    }

    public String getIconId(){
        return m_iconId;
    }

    /**
     * Writes the value that getName returns. No separate description is kept.
     */
    public void setDescription(String description) {
        m_name = description;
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
     * Returns the live list, which BuyableItem.getPhrases copies from.
     */
    public ArrayList<Phrase> getPhrases() {
        return m_phrases;
    }
}
