/*
 * Serializable purchase model that pairs a product SKU, title, description and price text with a
 * list of phrase categories; getPhrases flattens those categories into one list, while
 * getCategories returns the stored list itself.
 */
package com.valvatix.kp.models;

import java.io.Serializable;
import java.util.ArrayList;

public class BuyableItem implements Serializable {
    String                      m_productSku;
    ArrayList<PhraseCategory>   m_phraseCategories;
    String                      m_title;
    String                      m_description;
    /**
     * Kept as the exact text given to setPrice, with no parsing or formatting.
     */
    String                      m_price;

    public String getProductSku() {
        return m_productSku;
    }

    public void setProductSku(String m_productSku) {
        this.m_productSku = m_productSku;
    }

    /**
     * Builds a new list on each call in category order, so adding to the result changes no
     * category, though the Phrase objects are shared; setPhraseCategories must run first, since a
     * null list makes the loop throw NullPointerException.
     */
    public ArrayList<Phrase> getPhrases() {
        ArrayList<Phrase> allPhrases = new ArrayList<Phrase>();

        for (PhraseCategory category : m_phraseCategories) {
            allPhrases.addAll(category.getPhrases());
        }

        return allPhrases;
    }

    public void setPhraseCategories(ArrayList<PhraseCategory> m_phraseCategories) {
        this.m_phraseCategories = m_phraseCategories;
    }

    public void setTitle(String m_title) {
        this.m_title = m_title;
    }

    public String getTitle() {
        return m_title;
    }

    public void setDescription(String m_description) {
        this.m_description = m_description;
    }

    public String getDescription() {
        return m_description;
    }

    public void setPrice(String m_price) {
        this.m_price = m_price;
    }

    public String getPrice() {
        return m_price;
    }

    public ArrayList<PhraseCategory> getCategories(){
        return m_phraseCategories;
    }

}
