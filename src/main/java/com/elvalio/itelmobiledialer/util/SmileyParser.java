/*
 * Turns emoticon text into inline images. A static block fills smileyList and the id-keyed smileys
 * map with Smiley entries whose codes end in a space. It also registers each literal emoticon
 * spelling as a quoted Pattern mapped to a drawable. parseSmileys wraps the text in a Spannable,
 * and applySmileys runs every pattern over it, placing an ImageSpan on each match. A longer code
 * may replace a shorter one that lies inside it, so nested codes end up showing the longer code's
 * image.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SmileyParser {

    /*
     * SmileyParser parses text containing smiley codes and replaces the
     * smiley codes with the associated icons.
     */

    /*
     * Smiley objects by id, and the patterns we search for in the text
     * mapped to their smiley icon resource ids.
     */
    public static final HashMap<Integer, Smiley> smileys = new HashMap<Integer, Smiley>();
    /**
     * Pattern does not override equals or hashCode, so each addPattern call adds its own key,
     * repeated spellings such as ':$' included. The iteration order in applySmileys is therefore
     * not the order of registration.
     */
    private static final HashMap<Pattern, Integer> smileyPatterns = new HashMap<Pattern, Integer>();
    /**
     * Ordered list of the 41 smileys with ids 1 to 41; smileys maps each id to the entry at index
     * id - 1.
     */
    public static final ArrayList<Smiley> smileyList = new ArrayList<Smiley>();
    static {
        // Data for the smiley objects: display name, code, image and id.
        smileyList.add(new Smiley("Smile", ":) ", R.drawable.smile_2x, 1));
        smileys.put(1, smileyList.get(0));

        smileyList.add(new Smiley("Angry", ":@ ", R.drawable.angry_2x, 2));
        smileys.put(2, smileyList.get(1));

        smileyList.add(new Smiley("Frown", ":( ", R.drawable.frown_2x, 3));
        smileys.put(3, smileyList.get(2));

        smileyList.add(new Smiley("Gasp", ":O ", R.drawable.gasp_2x, 4));
        smileys.put(4, smileyList.get(3));

        smileyList.add(new Smiley("Grin", ":D ", R.drawable.grin1_2x, 5));
        smileys.put(5, smileyList.get(4));

        smileyList.add(new Smiley("Lough", ":)) ", R.drawable.lough_2x, 6));
        smileys.put(6, smileyList.get(5));

        smileyList.add(new Smiley("Tongue", ":P ", R.drawable.tongue_2x, 7));
        smileys.put(7, smileyList.get(6));

        smileyList.add(new Smiley("Wink", ";) ", R.drawable.wink1_2x, 8));
        smileys.put(8, smileyList.get(7));

        smileyList.add(new Smiley("Curly Lips", ":3 ", R.drawable.curly_lips_2x, 9));
        smileys.put(9, smileyList.get(8));

        smileyList.add(new Smiley("Kiss", ":* ", R.drawable.kiss_2x, 10));
        smileys.put(10, smileyList.get(9));

        smileyList.add(new Smiley("Sleepy", ":Z ", R.drawable.sleepy_2x, 11));
        smileys.put(11, smileyList.get(10));

        smileyList.add(new Smiley("Glasses", "8) ", R.drawable.glasses_2x, 12));
        smileys.put(12, smileyList.get(11));

        smileyList.add(new Smiley("Sunglasses", "B| ", R.drawable.sunglasses_2x, 13));
        smileys.put(13, smileyList.get(12));

        smileyList.add(new Smiley("Upset", ">:O ", R.drawable.upset1_2x, 14));
        smileys.put(14, smileyList.get(13));

        smileyList.add(new Smiley("Confused", "o.O ", R.drawable.confused_2x, 15));
        smileys.put(15, smileyList.get(14));

        smileyList.add(new Smiley("Angel", "O:) ", R.drawable.angel_2x, 16));
        smileys.put(16, smileyList.get(15));

        smileyList.add(new Smiley("Devil", "3:) ", R.drawable.devil_2x, 17));
        smileys.put(17, smileyList.get(16));

        smileyList.add(new Smiley("Unsure", ":\\ ", R.drawable.unsure1_2x, 18));
        smileys.put(18, smileyList.get(17));

        smileyList.add(new Smiley("Cry", ":'( ", R.drawable.cry_2x, 19));
        smileys.put(19, smileyList.get(18));

        smileyList.add(new Smiley("Heart", "<3 ", R.drawable.heart_2x, 20));
        smileys.put(20, smileyList.get(19));

        smileyList.add(new Smiley("Penguine", "<(\") ", R.drawable.penguin_2x, 21));
        smileys.put(21, smileyList.get(20));

        smileyList.add(new Smiley("Poop", ":poop: ", R.drawable.poop1_2x, 22));
        smileys.put(22, smileyList.get(21));

        smileyList.add(new Smiley("Worried", ">:( ", R.drawable.worried_2x, 23));
        smileys.put(23, smileyList.get(22));

        smileyList.add(new Smiley("Embarrassed", ":$ ", R.drawable.emabarassed_2x, 24));
        smileys.put(24, smileyList.get(23));

        smileyList.add(new Smiley("0", ":0 ", R.drawable.zero_2x, 25));
        smileys.put(25, smileyList.get(24));

        // Both '::3 ' and ':3 ' contain ':3'. The '::3' pattern registered below wins on '::3'
        // through the span rules in applySmileys.
        smileyList.add(new Smiley("3", "::3 ", R.drawable.three, 26));
        smileys.put(26, smileyList.get(25));

        smileyList.add(new Smiley("4", ":4 ", R.drawable.four_2x, 27));
        smileys.put(27, smileyList.get(26));

        smileyList.add(new Smiley("Wave", ":-h ", R.drawable.wave_2x, 28));
        smileys.put(28, smileyList.get(27));

        smileyList.add(new Smiley("6", ":6 ", R.drawable.six_2x, 29));
        smileys.put(29, smileyList.get(28));

        smileyList.add(new Smiley("8", ":8 ", R.drawable.eight_2x, 30));
        smileys.put(30, smileyList.get(29));

        smileyList.add(new Smiley("9", ":9 ", R.drawable.nine_2x, 31));
        smileys.put(31, smileyList.get(30));

        smileyList.add(new Smiley("12", ":12 ", R.drawable.twelve_2x, 32));
        smileys.put(32, smileyList.get(31));

        smileyList.add(new Smiley("Thinking", ":-? ", R.drawable.thinking_2x, 33));
        smileys.put(33, smileyList.get(32));

        smileyList.add(new Smiley("Thumbs Up", "(Y) ", R.drawable.thumbs_up_2x, 34));
        smileys.put(34, smileyList.get(33));

        smileyList.add(new Smiley("54", ":54 ", R.drawable.fiftyfour_2x, 35));
        smileys.put(35, smileyList.get(34));

        smileyList.add(new Smiley("56", ":56 ", R.drawable.fiftysix_2x, 36));
        smileys.put(36, smileyList.get(35));

        smileyList.add(new Smiley("60", ":60 ", R.drawable.sixty_2x, 37));
        smileys.put(37, smileyList.get(36));

        smileyList.add(new Smiley("67", ":67 ", R.drawable.sixtyseven_2x, 38));
        smileys.put(38, smileyList.get(37));

        smileyList.add(new Smiley("72", ":72 ", R.drawable.seventytwo_2x, 39));
        smileys.put(39, smileyList.get(38));

        smileyList.add(new Smiley("Broken Heart", "=(( ", R.drawable.broken_heart_2x, 40));
        smileys.put(40, smileyList.get(39));

        smileyList.add(new Smiley("88", ":88 ", R.drawable.eightyeight_2x, 41));
        smileys.put(41, smileyList.get(40));

        // Patterns use drawables such as smile rather than the list's smile_2x, and several
        // spellings can share one drawable. Matching is case-sensitive, hence pairs such as ':Z'
        // and ':z'.
        addPattern(smileyPatterns, ":-)", R.drawable.smile);
        addPattern(smileyPatterns, "=)", R.drawable.smile);
        addPattern(smileyPatterns, ":)", R.drawable.smile);
        addPattern(smileyPatterns, ":]", R.drawable.smile);

        addPattern(smileyPatterns, ":@", R.drawable.angry);

        addPattern(smileyPatterns, ":-(", R.drawable.frown);
        addPattern(smileyPatterns, ":(", R.drawable.frown);
        addPattern(smileyPatterns, ":[", R.drawable.frown);
        addPattern(smileyPatterns, "=(", R.drawable.frown);

        addPattern(smileyPatterns, ":-O", R.drawable.gasp);
        addPattern(smileyPatterns, ":O", R.drawable.gasp);
        addPattern(smileyPatterns, ":-o", R.drawable.gasp);
        // The trailing space is part of this pattern, so a lowercase o matches only when a space
        // follows it, and the image covers that space too.
        addPattern(smileyPatterns, ":o ", R.drawable.gasp);

        addPattern(smileyPatterns, ":-D", R.drawable.grin1);
        addPattern(smileyPatterns, ":D", R.drawable.grin1);
        addPattern(smileyPatterns, "=D", R.drawable.grin1);

        addPattern(smileyPatterns, ":))", R.drawable.lough);
        addPattern(smileyPatterns, ":-))", R.drawable.lough);

        addPattern(smileyPatterns, ":-P", R.drawable.tongue);
        addPattern(smileyPatterns, ":P", R.drawable.tongue);
        addPattern(smileyPatterns, ":-p", R.drawable.tongue);
        addPattern(smileyPatterns, ":p ", R.drawable.tongue);
        addPattern(smileyPatterns, "=P", R.drawable.tongue);

        addPattern(smileyPatterns, ";-)", R.drawable.wink1);
        addPattern(smileyPatterns, ";)", R.drawable.wink1);

        addPattern(smileyPatterns, ":3", R.drawable.curly_lips);

        addPattern(smileyPatterns, ":-*", R.drawable.kiss);
        addPattern(smileyPatterns, ":*", R.drawable.kiss);

        addPattern(smileyPatterns, ":Z", R.drawable.sleepy);
        addPattern(smileyPatterns, ":z", R.drawable.sleepy);

        addPattern(smileyPatterns, "8-)", R.drawable.glasses);
        addPattern(smileyPatterns, "8)", R.drawable.glasses);
        addPattern(smileyPatterns, "B-)", R.drawable.glasses);
        addPattern(smileyPatterns, "B)", R.drawable.glasses);

        addPattern(smileyPatterns, "8-|", R.drawable.sunglasses);
        addPattern(smileyPatterns, "8|", R.drawable.sunglasses);
        addPattern(smileyPatterns, "B-|", R.drawable.sunglasses);
        addPattern(smileyPatterns, "B|", R.drawable.sunglasses);

        addPattern(smileyPatterns, ">:O", R.drawable.upset1);
        addPattern(smileyPatterns, ">:-O", R.drawable.upset1);
        addPattern(smileyPatterns, ">:o", R.drawable.upset1);
        addPattern(smileyPatterns, ">:-o", R.drawable.upset1);

        addPattern(smileyPatterns, "o.O", R.drawable.confused);
        addPattern(smileyPatterns, "O.o", R.drawable.confused);
        // ':?' is distinct from the thinking pattern ':-?' below and draws the confused image.
        addPattern(smileyPatterns, ":?", R.drawable.confused);

        addPattern(smileyPatterns, "O:)", R.drawable.angel);
        addPattern(smileyPatterns, "O:-)", R.drawable.angel);
        addPattern(smileyPatterns, "o:-)", R.drawable.angel);
        // 'o:-)' is registered twice. Both Patterns match the same text, and the second match
        // replaces the first one's span because it lies wholly inside.
        addPattern(smileyPatterns, "o:-)", R.drawable.angel);

        addPattern(smileyPatterns, "3:)", R.drawable.devil);
        addPattern(smileyPatterns, "3:-)", R.drawable.devil);
        addPattern(smileyPatterns, ":X", R.drawable.devil);
        addPattern(smileyPatterns, ":x", R.drawable.devil);

        addPattern(smileyPatterns, ":-/", R.drawable.unsure1);
        // The doubled backslash in the literal is one character, and quoting keeps it literal, so
        // this matches colon followed by backslash.
        addPattern(smileyPatterns, ":\\", R.drawable.unsure1);
        addPattern(smileyPatterns, ":-\\", R.drawable.unsure1);

        addPattern(smileyPatterns, ":'(", R.drawable.cry);

        addPattern(smileyPatterns, "<3", R.drawable.heart);

        // The escaped quote puts a plain double quote inside the penguin spelling; the next line
        // uses a curly quote instead.
        addPattern(smileyPatterns, "<(\")", R.drawable.penguin);
        addPattern(smileyPatterns, "<(“)", R.drawable.penguin);
        addPattern(smileyPatterns, "<(\u201a\u00c4\u00fa)", R.drawable.penguin);

        addPattern(smileyPatterns, ">:(", R.drawable.worried);
        addPattern(smileyPatterns, ">:-(", R.drawable.worried);

        addPattern(smileyPatterns, ":poop:", R.drawable.poop1);

        addPattern(smileyPatterns, ":oops:", R.drawable.emabarassed);
        addPattern(smileyPatterns, ":$", R.drawable.emabarassed);
        addPattern(smileyPatterns, ":$", R.drawable.emabarassed);

        addPattern(smileyPatterns, ":0", R.drawable.zero);

        addPattern(smileyPatterns, "::3", R.drawable.three);

        addPattern(smileyPatterns, ":4", R.drawable.four);

        addPattern(smileyPatterns, ":-h", R.drawable.wave);

        addPattern(smileyPatterns, ":6", R.drawable.six);

        addPattern(smileyPatterns, ":8", R.drawable.eight);

        addPattern(smileyPatterns, ":9", R.drawable.nine);

        addPattern(smileyPatterns, ":12", R.drawable.twelve);

        addPattern(smileyPatterns, ":-?", R.drawable.thinking);

        addPattern(smileyPatterns, "(Y)", R.drawable.thumbs_up);
        addPattern(smileyPatterns, "(y)", R.drawable.thumbs_up);

        addPattern(smileyPatterns, ":54", R.drawable.fiftyfour);

        addPattern(smileyPatterns, ":56", R.drawable.fiftysix);

        // ':60' and ':67' contain ':6', and ':88' contains ':8'. The span rules in applySmileys
        // leave the longer code's image in each.
        addPattern(smileyPatterns, ":60", R.drawable.sixty);

        addPattern(smileyPatterns, ":67", R.drawable.sixtyseven);

        addPattern(smileyPatterns, ":72", R.drawable.seventytwo);

        addPattern(smileyPatterns, "=((", R.drawable.broken_heart);

        addPattern(smileyPatterns, ":88", R.drawable.eightyeight);
    }

    /**
     * Shared factory that creates the Spannable that parseSmileys fills in.
     */
    private final static Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

    /**
     * Pattern.quote makes every character literal, so '(', ')', '.', '*', '?' and '|' in codes
     * like '(Y)' or 'o.O' are not regex syntax; 'o.O' will not match 'oxO'.
     */
    private static void addPattern(Map<Pattern, Integer> map, String smile, int resource) {
        map.put(Pattern.compile(Pattern.quote(smile)), resource);
    }

    /**
     * For each registered pattern and each of its matches, looks at the ImageSpans overlapping the
     * match. Spans lying wholly inside it are removed so that the new image replaces them, while
     * any span reaching outside it leaves the match untouched. Returns true if at least one span
     * was set.
     */
    private static boolean applySmileys(Context context, Spannable spannable) {
        boolean addedSmiley = false;
        for(Map.Entry<Pattern, Integer> entry : smileyPatterns.entrySet()) {
            // Setting spans does not change the characters, so the matcher keeps scanning the same
            // text while spans are added.
            Matcher matcher = entry.getKey().matcher(spannable);
            while(matcher.find()) {
                // Turns false as soon as one overlapping span extends beyond this match.
                boolean allowSet = true;
                ImageSpan[] spans = spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class);
                for(ImageSpan span : spans) {
                    // Example with ':))'. If ':)' ran first, it left a span on 0–2; that span lies
                    // inside the 0–3 match and is swapped for the laugh image. If ':))' ran first,
                    // the later ':)' match on 0–2 meets a span reaching 3 and is skipped. Both
                    // orders end with one laugh image.
                    if(spannable.getSpanStart(span) >= matcher.start() &&
                            spannable.getSpanEnd(span) <= matcher.end()) {
                        spannable.removeSpan(span);
                    } else {
                        allowSet = false;
                        break;
                    }
                }
                if(allowSet) {
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge out of the
                    // image span.
                    spannable.setSpan(new ImageSpan(context, entry.getValue()),
                                    matcher.start(),
                                    matcher.end(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    addedSmiley = true;
                }
            }
        }
        return addedSmiley;
    }

    /**
     * A null body gives an empty builder. Otherwise the factory wraps body in a Spannable, which
     * applySmileys marks in place; its true or false result is not passed on.
     */
    public static Spannable parseSmileys(Context context, CharSequence body) {
        if(body == null) return new SpannableStringBuilder("");
        Spannable spannable = spannableFactory.newSpannable(body);
        applySmileys(context, spannable);
        return spannable;
    }
}
