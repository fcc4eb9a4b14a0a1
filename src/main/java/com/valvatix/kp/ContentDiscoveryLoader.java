/*
 * Reads the content_discovery.json file saved in app-private storage and builds a list of
 * BuyableItem objects from it. Only entries whose "Compatible" version is no higher than the
 * installed app's versionName are kept. PhraseJsonParser turns each kept entry's phrase categories
 * into objects in the chosen language. Every phrase in a kept entry is then marked buyable and
 * tagged with that entry's ProductSku. The language is the "lang" preference when it is set, and
 * the device locale otherwise.
 */
package com.valvatix.kp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valvatix.kp.models.BuyableItem;
import com.valvatix.kp.models.Phrase;
import com.valvatix.kp.models.PhraseCategory;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads content discovery objects (phrases you can buy) and returns them to the user.
 */
public class ContentDiscoveryLoader {

    /**
     * Returns an empty list when the file is missing or cannot be read or parsed. The catches sit
     * outside the loop, so items built before a failing entry stay in the returned list and later
     * entries are dropped.
     */
    public static ArrayList<BuyableItem> load(Context context) {
        ArrayList<BuyableItem> discoveryItems = new ArrayList<>();

        // Get current language to get the right phrases
        String langCode = Locale.getDefault().getLanguage();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String overrideLanguage = sharedPrefs.getString("lang", "");
        // An empty string is the stored default and means no override. Any other value, e.g. "de",
        // replaces the locale's language code.
        boolean overrideEmpty = overrideLanguage.equals("");
        if (!overrideEmpty) {
            langCode = overrideLanguage;
        }

        try {
            // Load discovery items JSON from file
            FileInputStream fis = context.openFileInput("content_discovery.json");

            int size = fis.available();
            byte[] b = new byte[size];
            fis.read(b);
            fis.close();

            // Decoded with the platform default charset.
            String jsonString = new String(b);

            JSONArray discoveryItemsJson = new JSONArray(jsonString);
            for (int i = 0; i < discoveryItemsJson.length(); i++) {
                JSONObject discoveryItemJson = discoveryItemsJson.getJSONObject(i);
                String productSku = discoveryItemJson.getString("ProductSku");
                // Versions are compared as floats. For example, Compatible "1.5" with versionName
                // "1.6" passes, since 1.5 <= 1.6.
                Float compatibleVersion = Float.parseFloat(discoveryItemJson.getString("Compatible"));
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                Float version = Float.parseFloat(pInfo.versionName);

                // If this product version is compatible to the installed version
                if (compatibleVersion <= version) {
                    BuyableItem item = new BuyableItem();
                    item.setProductSku(productSku);

                    // Build phrases list and set to BuyableItem
                    JSONArray phrasesJson = discoveryItemJson.getJSONArray("Info");
                    ArrayList<PhraseCategory> phraseCategories = PhraseJsonParser.parseFromJSONArray(context,
                            phrasesJson, productSku, langCode);
                    // Set metadata
                    for (PhraseCategory phraseCategory : phraseCategories) {
                        for (Phrase phrase : phraseCategory.getPhrases()) {
                            // Each phrase carries its item's SKU, so it can be tied to its
                            // purchase without going back to the BuyableItem.
                            phrase.setBuyable(true);
                            phrase.setPurchaseSku(productSku);
                        }
                    }
                    item.setPhraseCategories(phraseCategories);

                    discoveryItems.add(item);
                }
            }

        } catch (IOException e) {
            Log.e("KP", e.getMessage());
        } catch (JSONException e) {
            Log.e("KP", e.getMessage());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("KP", e.getMessage());
        }

        return discoveryItems;
    }
}
