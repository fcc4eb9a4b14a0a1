/*
 * Keeps a list of phrases, newest first, saved by Java serialization to a private app file named
 * at construction. The constructor loads the file. add, remove and clear save at once, while trim
 * changes only memory until the next save. Phrases read from the file or copied in add get this
 * list's context.
 */
package com.valvatix.kp;

import android.content.Context;

import com.valvatix.kp.models.Phrase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class SavablePhraseList {

	private ArrayList<Phrase> m_phrases;
    private String m_filename;
    private Context m_context;
    
	public SavablePhraseList(Context context, String filename) {
    	this.m_context = context;
    	this.m_filename = filename;
    	load();
        // load leaves the list null when the file cannot be opened or read, for example before
        // anything was saved, so an empty list is made instead.
        if(m_phrases == null) {
        	m_phrases = new ArrayList<Phrase>();
        }
    }
    
    public void add(Phrase phrase) {
    	
    	//Here we are cloning the phrase so the stored copy is independent.
    	Phrase clonedPhrase = null;
    	try {
       
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	
        ObjectOutputStream out = new ObjectOutputStream(bos);
        // This byte round trip requires Phrase and everything it references to be serializable.
        out.writeObject(phrase);
    	//serialize phrase.

    	
		
    	out.flush();
    	out.close();
		
		//now reconstruct.
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
		clonedPhrase = (Phrase) in.readObject();
		
		clonedPhrase.setContext(m_context);
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch(ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		}
		
    	// Every stored phrase with the same display string is dropped first. The i-- re-checks the
    	// element that shifted into slot i, so two adjacent duplicates are both removed.
    	for (int i = 0; i < m_phrases.size(); i++) {
    	    if (m_phrases.get(i).getString().equals(clonedPhrase.getString())) {
    	        m_phrases.remove(i);
    	        i--;
    	    }
    	}
    	
        // Inserting at 0 puts the latest phrase first, so re-adding an existing phrase moves it to
        // the front.
        m_phrases.add(0, clonedPhrase);
        save();
    }
    
    public ArrayList<Phrase> getPhrases() {
    	return m_phrases;
    }
    
    public void save() {
    	FileOutputStream fos = null;
    	
        try {
            // MODE_PRIVATE replaces the file's contents with the whole current list on every save.
            fos = m_context.openFileOutput(m_filename, Context.MODE_PRIVATE);
            ObjectOutputStream oos;
            oos = new ObjectOutputStream(fos);
            oos.writeObject(m_phrases);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed on success and on error alike.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
    
    @SuppressWarnings("unchecked")
	public void load() {
    	FileInputStream fis = null;
    	
        try {
            fis = m_context.openFileInput(m_filename);
            ObjectInputStream ois = new ObjectInputStream(fis);
            
            try {
            	m_phrases = (ArrayList<Phrase>) ois.readObject();
            	
            	for(Phrase p : m_phrases)
            	{
            		p.setContext(this.m_context);
            	}
            	
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed on success and on error alike.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

	public void remove(Phrase phrase) {
		// Only the first match is removed. Breaking right after the removal keeps the for-each
		// from touching the changed list, which would throw ConcurrentModificationException.
		for (Phrase f : m_phrases) {
    	    if (f.getString().equals(phrase.getString())) {
    	    	m_phrases.remove(f);
    	    	break;
    	    }
    	}
		
		save();
	}

	public void clear() {
		m_phrases.clear();
		save();
	}
	
	public void trim(int newLength)
	{
		// Removes from the end, that is the oldest entries. A length of 0 or less empties the
		// list.
		while(m_phrases.size() > newLength) {
			m_phrases.remove(m_phrases.size()-1);
		}
	}

	
}
