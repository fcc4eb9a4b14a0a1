package com.valvatix.kp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valvatix.kp.models.Phrase;
import com.valvatix.kp.models.PhraseCategory;
import com.valvatix.kp.models.PhraseToken;
import com.valvatix.kp.models.TokenChoice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhraseJsonParser {

	/**
	 * Builds categories from a JSON array of category objects. A localized key "X-<lang>" is
	 * preferred over plain "X"; optString gives "" when the key is missing, which triggers the
	 * fallback.
	 */
	public static ArrayList<PhraseCategory> parseFromJSONArray(
			Context a_context, JSONArray a_phraseCategoriesJson, String a_sku, String a_lang) {

		ArrayList<PhraseCategory> categoryArrayList = new ArrayList<PhraseCategory>();

		try {

			// Convert JSON categories and their phrases to in-memory model objects
			for (int i = 0; i < a_phraseCategoriesJson.length(); i++) {
				JSONObject categoryJson = a_phraseCategoriesJson.getJSONObject(i);
				String categoryName = categoryJson.optString("Name-" + a_lang);
				
				if (categoryName.equals(""))
					categoryName = categoryJson.getString("Name");
				
				PhraseCategory category = new PhraseCategory(
						categoryJson.getString("IconFile"), categoryName);
				
				// The sku names the pack whose folder PhrasePlayer reads this phrase's sound files
				// from.
				category.setProductSku(a_sku);

				JSONArray phrasesJson = categoryJson.getJSONArray("Phrases");
	
				for (int j = 0; j < phrasesJson.length(); j++) {
					// For each phrase found, add it to the model object.
					JSONObject phraseJson = phrasesJson.getJSONObject(j);
					
					String phraseText = phraseJson.optString("Text-" + a_lang);
					
					if (phraseText.equals(""))
						phraseText = phraseJson.getString("Text");
					
					Phrase phrase = new Phrase(a_context, phraseText,
							phraseJson.getString("SoundFile"), false, null);
					
					phrase.setPurchaseSku(a_sku);
	
					// Import any tokens into the phrase.
					JSONArray tokensJson = phraseJson.optJSONArray("Tokens");
	
					// "Tokens" is an array of arrays. Each inner array lists one token's choices,
					// and its position is the index that {0}, {1} refer to in the phrase text.
					if (tokensJson != null) {
						for (int k = 0; k < tokensJson.length(); k++) {
							// Import each token choice/sound pair for each token
							PhraseToken token = new PhraseToken();
							JSONArray choices = tokensJson.getJSONArray(k);
	
							for (int l = 0; l < choices.length(); l++) {
								JSONObject choice = choices.getJSONObject(l);
								String choiceText = choice.optString("Text-" + a_lang);
								
								if (choiceText.equals(""))
									choiceText = choice.getString("Text");
								
								TokenChoice choiceObject = new TokenChoice(choiceText, choice.getString("SoundFile"));
								
								token.addChoice(choiceObject);
							}
	
							phrase.addToken(token);
						}
					}
	
					category.addPhrase(phrase);
				}

				// A category is added only after all its phrases parse. A JSONException drops it
				// and every later one, but keeps those already added.
				categoryArrayList.add(category);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return categoryArrayList;
	}

	/** Loads the phrase categories of a content pack from its info.json. The base pack is read
	 *  from the assets, all other packs from the content_packs folder in the app's files dir.
	 */
	public static ArrayList<PhraseCategory> loadFromPack(Context a_context,
			String a_sku) {

		ArrayList<PhraseCategory> list = new ArrayList<PhraseCategory>();
		InputStream is;

		AssetManager assets = a_context.getAssets();
		
		// Use the device language unless a language is set in the preferences.
		String language = Locale.getDefault().getLanguage();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a_context);
		// Its value picks the "Name-<lang>" and "Text-<lang>" keys in place of the device language
		// code.
		String langOverride = prefs.getString("lang", "");
		
		if (!langOverride.equals(""))
			language = langOverride;
		
		try {
			if (a_sku == "base") {
				is = assets.open(a_sku + "/" + "info.json");
				Log.i("KP", "Loading from base.");
			} else {
				File jsonFile = new File(a_context.getFilesDir() + "/" + "content_packs/" + a_sku + "/info.json");
				is = new FileInputStream(jsonFile);
				Log.i("KP", "Loading from " + a_sku + ".");
			}

			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			// This uses the platform default charset, which is UTF-8 on Android.
			String json = new String(buffer);

			JSONArray phraseCategoriesJson = new JSONArray(json);
			list = PhraseJsonParser.parseFromJSONArray(a_context, phraseCategoriesJson, a_sku, language);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The list is empty if the file cannot be opened or is not a JSON array.
		return list;
	}
	
	
}
