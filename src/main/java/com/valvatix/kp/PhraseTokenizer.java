/*
 * Turns a phrase's tokenized string into styled, tappable text. Each placeholder is replaced by
 * its token's current value, and a PhraseTokenSpan is set over the inserted text; tapping it tells
 * the detail-fragment listener which token to edit. Tokenize runs the passes in a fixed order:
 * numbered choice tokens, then "{#}", "{n}", "{r}" and "{d}". Each pass takes the text produced by
 * the one before. Every helper follows one pattern: split the text around the first occurrence of
 * its placeholder, rebuild it with a SpannableStringBuilder, then mark the new range. Date values
 * are formatted through the user's system date setting.
 */
package com.valvatix.kp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import com.valvatix.kp.PhraseTokenSpan.OnClickListener;
import com.valvatix.kp.models.Phrase;
import com.valvatix.kp.models.PhraseToken;
import com.valvatix.kp.phrase_detail.PhraseDetailFragment.PhraseDetailFragmentListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is responsible for creating tokens that user can tap to edit the
 * token in a Phrase.
 */
public class PhraseTokenizer {

  /**
   * This method takes a tokenized phrase string and converts the placeholders
   * into token.
   * @return the styled text.
   */
  public static CharSequence Tokenize(final Context context, final Phrase phrase, final PhraseDetailFragmentListener onTokenChangeRequestedListener) {
    // Starts as plain text; spans are added pass by pass.
    CharSequence tokenized = phrase.getTokenizedString();
    
    
    // Choice tokens are matched by position: token i fills "{i}", so token 0 goes into "{0}" and
    // token 1 into "{1}".
    for(int i = 0; i < phrase.getTokens().size(); i++)
    {
       tokenized = tokenize(tokenized, phrase, "{" + i + "}", phrase.getTokens().get(i), onTokenChangeRequestedListener);
    }
    
    // All numeric tokens share "{#}". Each pass consumes the first "{#}" still left, so the i-th
    // occurrence in the text gets numeric value i; for example "{#} of {#}" with values 3 and 7
    // becomes "3 of 7".
    for(int i = 0; i < phrase.getNumericTokens().size(); i++)
    {
       tokenized = tokenizeNumeric(tokenized, phrase, "{#}", i, onTokenChangeRequestedListener);
    }
    
    // The same first-remaining-occurrence rule pairs "{n}", "{r}" and "{d}" with their token lists
    // by index.
    for(int i = 0; i < phrase.getNumSequenceTokens().size(); i++)
    {
       tokenized = tokenizeNumSequence(tokenized, phrase, "{n}", i, onTokenChangeRequestedListener);
    }
    
    for(int i = 0; i < phrase.getRecordedTokens().size(); i++)
    {
       tokenized = tokenizeRecorded(context, tokenized, phrase, "{r}", i, onTokenChangeRequestedListener);
    }
    
    for(int i = 0; i < phrase.getDateTokens().size(); i++)
    {
      tokenized = tokenizeDate(context, tokenized, phrase, "{d}", i, onTokenChangeRequestedListener);
    }
    
    
	// Spans from every pass survive, because SpannableStringBuilder copies the spans of Spanned
	// text it appends, and subSequence of a builder keeps them.
	return tokenized;
  }
  
  /**
   * Returns null when no date is given; otherwise the date is formatted in the user's chosen
   * format.
   */
  public static String convertDateToUserFormat(Context context, Date inputDate)
  {
    if(inputDate != null)
    {
      return getDateFormat(context).format(inputDate);
    }
  
    return null;
  }
  
  /**
   * Uses the date pattern stored in the system settings when one is set; otherwise falls back to
   * the locale's default date format for this context.
   */
  private static DateFormat getDateFormat(Context context) {
    final String formatString = Settings.System.getString(context.getContentResolver(),
             Settings.System.DATE_FORMAT);

     if (!TextUtils.isEmpty(formatString)) {

          return new SimpleDateFormat(formatString);
     }

   return android.text.format.DateFormat.getDateFormat(context);
    
  }
  
  
  /**
   * A tap reports index, the token's position among the phrase's date tokens, rather than a token
   * object.
   */
  private static CharSequence tokenizeDate(final Context context, CharSequence tokenized, final Phrase phrase, final String stringToReplace, final int index, final PhraseDetailFragmentListener onTokenChangeRequestedListener) {
    ClickableSpan clickableSpan = null;
    final OnClickListener listener = new OnClickListener() {
      @Override
      public void onClick() {
        if (onTokenChangeRequestedListener != null)
          onTokenChangeRequestedListener.onDateTokenChangeRequested(index);
      }
    };
    
    // Both halves are cut around the first "{d}", and the placeholder itself is dropped; the end
    // half starts just after its three characters.
    CharSequence startHalfSS = tokenized.subSequence(0, tokenized.toString().indexOf(stringToReplace));
    CharSequence endHalfSS = tokenized.subSequence(tokenized.toString().indexOf(stringToReplace) + stringToReplace.length(), tokenized.length());
   
    String currentTokenValue = convertDateToUserFormat(context, phrase.getDateTokenValue(index));
    
    int tokenStartIndex = tokenized.toString().indexOf(stringToReplace);
    // The start index is the same in the old and new text, since the start half is unchanged. The
    // end is start plus the formatted value's length, not the placeholder's length.
    int tokenEndIndex = tokenized.toString().indexOf(stringToReplace) + currentTokenValue.length();
    
    SpannableStringBuilder ssb= new SpannableStringBuilder();
    
    ssb.append(startHalfSS);
    ssb.append(currentTokenValue);
    ssb.append(endHalfSS);
    
    // The builder is itself Spannable, so the span is set directly on it.
    tokenized = ssb;
    clickableSpan = new PhraseTokenSpan(listener);
    
    if(tokenized instanceof Spannable)
    {
      ((Spannable)tokenized).setSpan(clickableSpan, tokenStartIndex, tokenEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else {
      SpannableString spannableString = SpannableString.valueOf(tokenized);
      spannableString.setSpan(clickableSpan, tokenStartIndex, tokenEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      
      ForegroundColorSpan fcs = new ForegroundColorSpan(R.color.black);
      spannableString.setSpan(fcs, tokenStartIndex, tokenEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      
      tokenized = spannableString;
    }
      
    return tokenized;
    
  }
  
  /**
   * Shows the recorded value in square brackets and lays the record_token drawable over that same
   * range with an ImageSpan, so the bracketed text is drawn as the icon. Tapping it reports index
   * among the phrase's recorded tokens.
   */
  private static CharSequence tokenizeRecorded(final Context context, CharSequence tokenized, final Phrase phrase, final String stringToReplace, final int index, final PhraseDetailFragmentListener onTokenChangeRequestListener) {
    
    ClickableSpan clickableSpan = null;
    final OnClickListener listener = new OnClickListener() {
      @Override
      public void onClick() {
        if (onTokenChangeRequestListener != null)
          onTokenChangeRequestListener.onRecordedTokenChangeRequested(index);
      }
    };
    
    CharSequence startHalfSS = tokenized.subSequence(0, tokenized.toString().indexOf(stringToReplace));
    CharSequence endHalfSS = tokenized.subSequence(tokenized.toString().indexOf(stringToReplace) + stringToReplace.length(), tokenized.length());
   
    String currentTokenValue = phrase.getRecordedTokenValue(index);
    
    int tokenStartIndex = tokenized.toString().indexOf(stringToReplace);
    int tokenEndIndex = tokenized.toString().indexOf(stringToReplace) + currentTokenValue.length();
    // Account for the surrounding brackets
    tokenEndIndex += 2;
    
    SpannableStringBuilder ssb= new SpannableStringBuilder();
    
    ssb.append(startHalfSS);
    // Example: value "hello" with the placeholder at 6 inserts "[hello]". The end index is 6 + 5 +
    // 2 = 13, which covers both brackets.
    ssb.append("[" + currentTokenValue + "]");
    ssb.append(endHalfSS);
    
    tokenized = ssb;
    clickableSpan = new PhraseTokenSpan(listener);
    
    
    Drawable voiceIcon = context.getResources().getDrawable(R.drawable.record_token);
    // A drawable is only drawn once its bounds are set. Intrinsic width and height keep the icon
    // at its natural size, and ALIGN_BASELINE puts its bottom on the text baseline.
    voiceIcon.setBounds(0, 0, voiceIcon.getIntrinsicWidth(), voiceIcon.getIntrinsicHeight());
    ImageSpan imageSpan = new ImageSpan(voiceIcon, ImageSpan.ALIGN_BASELINE);
    
    if(tokenized instanceof Spannable)
    {
      ((Spannable)tokenized).setSpan(clickableSpan, tokenStartIndex, tokenEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      ((Spannable)tokenized).setSpan(imageSpan, tokenStartIndex, tokenEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else {
      SpannableString spannableString = SpannableString.valueOf(tokenized);
      spannableString.setSpan(clickableSpan, tokenStartIndex, tokenEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannableString.setSpan(imageSpan, tokenStartIndex, tokenEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      tokenized = spannableString;
    }
      
    return tokenized;
    
  }
  
  /**
   * Numeric tokens are stored as int and shown through Integer.toString. For example, 42 becomes
   * "42", giving a two-character span, and -5 becomes "-5", also two characters.
   */
  private static CharSequence tokenizeNumeric(CharSequence tokenized, final Phrase phrase, final String stringToReplace, final int index, final PhraseDetailFragmentListener onTokenChangeRequestListener) {
    ClickableSpan clickableSpan = null;
    final OnClickListener listener = new OnClickListener() {
      @Override
      public void onClick() {
        onTokenChangeRequestListener.onNumericTokenChangeRequested(index);
      }
    };
    
    CharSequence startHalfSS = tokenized.subSequence(0, tokenized.toString().indexOf(stringToReplace));
    CharSequence endHalfSS = tokenized.subSequence(tokenized.toString().indexOf(stringToReplace) + stringToReplace.length(), tokenized.length());
   
    String currentTokenValue = Integer.toString(phrase.getNumericTokenValue(index));
    
    int tokenStartIndex = tokenized.toString().indexOf(stringToReplace);
    int tokenEndIndex = tokenized.toString().indexOf(stringToReplace) + currentTokenValue.length();
    
    SpannableStringBuilder ssb= new SpannableStringBuilder();
    
    ssb.append(startHalfSS);
    ssb.append(currentTokenValue);
    ssb.append(endHalfSS);
    
    tokenized = ssb;
    clickableSpan = new PhraseTokenSpan(listener);
    
    if(tokenized instanceof Spannable)
    {
      ((Spannable)tokenized).setSpan(clickableSpan, tokenStartIndex, tokenEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else {
      SpannableString spannableString = SpannableString.valueOf(tokenized);
      spannableString.setSpan(clickableSpan, tokenStartIndex, tokenEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      tokenized = spannableString;
    }
      
    return tokenized;
    
  }
  
  /**
   * Number-sequence values are already strings and are inserted unchanged. A tap reports the
   * token's index among the phrase's sequence tokens.
   */
  private static CharSequence tokenizeNumSequence(CharSequence tokenized, final Phrase phrase, final String stringToReplace, final int index, final PhraseDetailFragmentListener onTokenChangeRequestListener) {
    ClickableSpan clickableSpan = null;
    final OnClickListener listener = new OnClickListener() {
      @Override
      public void onClick() {
        onTokenChangeRequestListener.onNumSequenceTokenChangeRequested(index);
      }
    };
    
    CharSequence startHalfSS = tokenized.subSequence(0, tokenized.toString().indexOf(stringToReplace));
    CharSequence endHalfSS = tokenized.subSequence(tokenized.toString().indexOf(stringToReplace) + stringToReplace.length(), tokenized.length());
   
    String currentTokenValue = phrase.getNumSequenceTokenValue(index);
    
    int tokenStartIndex = tokenized.toString().indexOf(stringToReplace);
    int tokenEndIndex = tokenized.toString().indexOf(stringToReplace) + currentTokenValue.length();
    
    SpannableStringBuilder ssb= new SpannableStringBuilder();
    
    ssb.append(startHalfSS);
    ssb.append(currentTokenValue);
    ssb.append(endHalfSS);
    
    tokenized = ssb;
    clickableSpan = new PhraseTokenSpan(listener);
    
    if(tokenized instanceof Spannable)
    {
      ((Spannable)tokenized).setSpan(clickableSpan, tokenStartIndex, tokenEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else {
      SpannableString spannableString = SpannableString.valueOf(tokenized);
      spannableString.setSpan(clickableSpan, tokenStartIndex, tokenEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      tokenized = spannableString;
    }
      
    return tokenized;
    
  }
  
  /**
   * Inserts the token's selected choice. A tap passes the PhraseToken itself, so the listener gets
   * the token with all its choices.
   */
  private static CharSequence tokenize(CharSequence tokenized, final Phrase phrase, final String stringToReplace, final PhraseToken phraseToken, final PhraseDetailFragmentListener onTokenChangeRequestListener) {
    ClickableSpan clickableSpan = null;
    // Any exception, such as the placeholder not occurring in the text (indexOf gives -1 and
    // subSequence throws), is printed. The text is then returned as it stood before this token,
    // with earlier spans intact.
    try {
      final OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick() {
          onTokenChangeRequestListener.onTokenChangeRequested(phraseToken);
        }
      };
      
      CharSequence startHalfSS = tokenized.subSequence(0, tokenized.toString().indexOf(stringToReplace));
      CharSequence endHalfSS = tokenized.subSequence(tokenized.toString().indexOf(stringToReplace) + stringToReplace.length(), tokenized.length());
     
      String currentTokenValue = phraseToken.getSelectedChoice().getValue();
      
      // Example: "Meet at {0} on {d}" with choice "noon" gives start half "Meet at " and end half
      // " on {d}". Start is 8 and end is 8 + 4 = 12, so the result is "Meet at noon on {d}" with
      // the span on [8, 12).
      int tokenStartIndex = tokenized.toString().indexOf(stringToReplace);
      int tokenEndIndex = tokenized.toString().indexOf(stringToReplace) + currentTokenValue.length();
      
      SpannableStringBuilder ssb= new SpannableStringBuilder();
      
      ssb.append(startHalfSS);
      ssb.append(currentTokenValue);
      ssb.append(endHalfSS);
      
      tokenized = ssb;
      clickableSpan = new PhraseTokenSpan(listener);
      
      if(tokenized instanceof Spannable)
      {
        ((Spannable)tokenized).setSpan(clickableSpan, tokenStartIndex, tokenEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else {
        SpannableString spannableString = SpannableString.valueOf(tokenized);
        spannableString.setSpan(clickableSpan, tokenStartIndex, tokenEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tokenized = spannableString;
      }
      
    } catch (Exception ex) {
          ex.printStackTrace();
    }
      
    return tokenized;
    
  }

}
