package com.valvatix.kp;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.valvatix.kp.models.BuyableItem;
import com.valvatix.kp.models.Phrase;
import com.valvatix.kp.models.PhraseCategory;
import com.valvatix.kp.models.PhraseToken;
import com.valvatix.kp.models.TokenChoice;

import java.io.File;
import java.util.ArrayList;

/**
 * This class is responsible for storing Phrase objects.
 */
public class PhraseStorage {

	// Results storage
	private ArrayList<PhraseCategory> m_phraseCategories;
	private Context m_context;


	private ArrayList<BuyableItem> m_buyableItems;
	private ArrayList<BuyableItem> m_boughtItems;
	
	/**
	 * Constructor for PhraseStorage class
	 * 
	 * @param context
	 *            A Context object.
	 */
	public PhraseStorage(Context context) {
		// Init store as new ArrayList
		m_context = context;
		m_phraseCategories = new ArrayList<PhraseCategory>();
		m_buyableItems = new ArrayList<BuyableItem>();
		m_boughtItems = new ArrayList<BuyableItem>();
		refresh();
	}

	/**
	 * Loads the phrase categories from the base pack, the not yet bought
	 * items and the installed content packs.
	 */
	public void refresh() {
		// Start from an empty list so each refresh rebuilds everything from the base pack instead
		// of piling onto the previous result.
		m_phraseCategories.clear();

		// Load categories from inner app content asset pack
		ArrayList<PhraseCategory> newPhraseCategories = PhraseJsonParser
				.loadFromPack(m_context, "base");
		m_phraseCategories.addAll(newPhraseCategories);
		
		// The buyable list is replaced on every refresh. Bought items are matched by SKU, so
		// references from an older list still count.
		m_buyableItems = ContentDiscoveryLoader.load(m_context);

		// Only items not yet bought add their categories here. Content for bought items comes from
		// the installed packs loaded below.
		for(BuyableItem bi : m_buyableItems)
		{
			if(!buyableItemAlreadyBought(bi))
			{
				mergePhraseCategories(bi.getCategories());
			}
		}
		
		// Load categories from content packs
        File packsDirectory = new File(m_context.getFilesDir() + "/content_packs/");
        // Each entry in content_packs is loaded as a pack named after the file.
        if(packsDirectory.exists())
        {
            File[] files = new File(m_context.getFilesDir() + "/content_packs/").listFiles();
            for(File file : files)
            {
                newPhraseCategories = PhraseJsonParser.loadFromPack(m_context, file.getName());
                mergePhraseCategories(newPhraseCategories);
            }
        }
	}

	/**
	 * Compares by product SKU, not by object, because refresh rebuilds the buyable list.
	 */
	private boolean buyableItemAlreadyBought(BuyableItem buyableItem) {
		for(BuyableItem bi : m_boughtItems)
			if(bi.getProductSku().equals(buyableItem.getProductSku()))
				return true;
		
		return false;
	}

	/**
	 * Case-insensitive substring search over the whole phrase text, then over each token choice. A
	 * token's first matching choice becomes its selected choice on the stored phrase itself.
	 */
	public ArrayList<Phrase> getPhrasesThatMatches(String searchString) {
		// Init new ArrayList for storing results
		ArrayList<Phrase> searchResult = new ArrayList<Phrase>();
				
		// Parse all stored phrases in search for a match
		for (PhraseCategory category : m_phraseCategories) {
			for (Phrase phrase : category.getPhrases()) {
				// If matched to stored phrase
				if (phrase.toString().toUpperCase().contains(searchString.toUpperCase())) {
					// Match found in whole phrase
					searchResult.add(phrase);
				  }
				  else
				  {
					// Search options for current phrase token
					for (PhraseToken phraseToken : phrase.getTokens()) {
						for (TokenChoice tokenChoice : phraseToken.getChoices()) {
							if (tokenChoice.getValue().toUpperCase().contains(searchString.toUpperCase())) {
								//Match found in token choice: the first one is selected, and the phrase listed once
								phraseToken.setSelectedChoice(tokenChoice);
								if (!searchResult.contains(phrase)) {
									searchResult.add(phrase);
								}
								break;
							}
						}
					}
				 }
			}
		}
		
		// Return final result
		return searchResult;
	}
	
	/**
	 * Gets a Phrase based on the specified tokenized (unprocessed) string
	 * @param tokenizedString Tokenized (unprocessed) string
	 * @return a Phrase, or null if not found.
	 */
	public Phrase getPhraseByTokenizedString(String tokenizedString) {

		// Returns the first match, searching the base pack, then unbought items, then installed
		// packs.
		for (PhraseCategory phraseCategory : m_phraseCategories) {
			for (Phrase tempPhrase : phraseCategory.getPhrases()) {
				if (tempPhrase.getTokenizedString().equals(tokenizedString)) {
					return tempPhrase;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Gets a phrase category based on the specified text (name) representation.
	 * @param name The string that is the category name
	 * @return a PhraseCategory, or null if not found.
	 */
	public PhraseCategory getPhraseCategoryWithName(String name) {
		
		// Exact, case-sensitive name match. The first category with that name wins.
		for (PhraseCategory phraseCategory : m_phraseCategories) {
          if(phraseCategory.getName().equals(name))
        	  return phraseCategory;
		}

		return null;
	}
	
	
	/**
	 * Gets the category that a particular phrase belongs to.
	 * @param phrase The phrase that we're looking for.
	 * @return the category that was found, or null if not found.
	 */
	public PhraseCategory getCategoryWithPhrase(Phrase phrase) {

    	// Matches by tokenized string rather than identity, so copies such as those restored from
    	// saved lists still find their category.
    	for(PhraseCategory phraseCategory : m_phraseCategories) {
            for(Phrase tempPhrase : phraseCategory.getPhrases()) {
                if(tempPhrase.getTokenizedString().equals(phrase.getTokenizedString())) {
                	return phraseCategory;
                }
            }
    	}
    	
    	return null;
	}

   /**
    * This is the live list. Every refresh clears and refills it.
    */
   public ArrayList<PhraseCategory> getPhraseCategories()
   {
      return m_phraseCategories;
   }
    
   /**
    * Records the owned SKUs that are also in the current buyable list, then rebuilds the
    * categories. The refresh must come after the bought list is updated, because refresh reads it.
    * After a RemoteException the bought list stays empty and every item is treated as unbought.
    */
   public void refreshAlreadyPurchasedList(IInAppBillingService service)
	{
		m_boughtItems.clear();
		
		 try {
		Bundle ownedItems = service.getPurchases(3, m_context.getPackageName(), "inapp", null);
		
		ArrayList<String> ownedSkus =  ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");


		    // In the in-app billing API, 0 means OK. On any other code nothing is marked as
		    // bought.
		    int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
               for(String s : ownedSkus)
               {
            	   for(BuyableItem bi : m_buyableItems)
            	   {
            		   if(bi.getProductSku().equals(s))
            		   {
            			   m_boughtItems.add(bi);
            			   break;
            		   }
            	   }
               }
            }

		} catch (RemoteException e) {
			e.printStackTrace();
		}
		 
		 refresh();
		
	}

	/**
	 * Categories are merged by name. Phrases from a category with a known name are appended to the
	 * existing category, with no duplicate check.
	 */
	private void mergePhraseCategories(
			ArrayList<PhraseCategory> newPhraseCategories) {
		for(PhraseCategory pc : newPhraseCategories)
		{
			PhraseCategory existingPhraseCategory = getPhraseCategoryWithName(pc.getName());
			
			if(existingPhraseCategory == null)
				m_phraseCategories.add(pc);
			else
			{
				for(Phrase p : pc.getPhrases()) 
					existingPhraseCategory.addPhrase(p);
			}
		}
	}

	/**
	 * TextUtils.equals treats two nulls as equal, so a phrase without a purchase SKU matches an
	 * item without one.
	 */
	public BuyableItem getBuyableItemFromPhrase(Phrase phrase) {
		

		  for(BuyableItem bi : m_buyableItems)
		  {
			 if(TextUtils.equals(bi.getProductSku(), phrase.getPurchaseSku()))
				 return bi;
		  }
		  
		  return null;	
		}
	

	public PhraseCategory getCategoryWithIconId(String categoryIconId) {

		for(PhraseCategory phraseCategory : m_phraseCategories) {
			if(phraseCategory.getIconId().equals(categoryIconId))
				return phraseCategory;
	       }
    	 return null;
	}

	
}
