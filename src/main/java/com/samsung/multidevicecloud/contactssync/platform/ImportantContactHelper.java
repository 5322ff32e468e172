/*
 * Builds and parses the [#index,unknown#] prefix that marks a contact note as important, so that
 * two numbers travel inside the note text itself. getConstructedNoteString writes the prefix, and
 * extractInfoAndNote splits stored text back into index, unknown value and remaining note inside a
 * ConstructedNote.
 */
package com.samsung.multidevicecloud.contactssync.platform;

import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***  Builds and parses important contact notes of the form [#index,unknown#]note.
 * Only notes constructed in this structure are recognized.
 *
 * eg. [#1,1#]personalnote
 */
public class ImportantContactHelper {
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/important_people";

    public static final String IMPORTANT_PEOPLE = "data1";
    public static final String IMPORTANT_UNKNOWN_DATA = "data2";
    public static final String MIMETYPE = "mimetype";

    private static final String SEPERATOR_LEFT = "[#";
    private static final String SEPERATOR_RIGHT = "#]";
    /**
     * Greedy and needs at least one character between the markers, so "[##]" is not matched and
     * "[#1#]a[#2#]" matches up to the last "#]".
     */
    private static final String PATTERN = "\\[#(.+)#\\]";

    /**
     * Sentinel for no prefix or no parsable index; hasIndex counts any larger value as important.
     */
    private static final int NOT_IMPORTANT = -1;
    private static final String SEPERATOR_MIDDLE = ",";

    /** get the note prefix built from the index and the unknown value. */
    public static synchronized String getConstructedNoteString(String pIndex, String pUnknown) {
        StringBuilder lResult = new StringBuilder();
        if (!TextUtils.isEmpty(pIndex)) {
            // pUnknown is appended as is, so a null gives "[#3,null#]", while an empty index gives
            // an empty string with no markers.
            lResult.append(SEPERATOR_LEFT).append(pIndex).append(SEPERATOR_MIDDLE).append(pUnknown).append(SEPERATOR_RIGHT);
        }
        return lResult.toString();
    }

    /**
     * @return the index, unknown value and pure note parsed from the given string.
     * */
    public static synchronized ConstructedNote extractInfoAndNote(String pOriginalString) {
        ConstructedNote lResult = new ConstructedNote();

        // A null, empty or whitespace-only input returns index -1, unknown 0 and a null note.
        if (TextUtils.isEmpty(pOriginalString) || TextUtils.isEmpty(pOriginalString.trim())) {
            return lResult;
        }
        pOriginalString = pOriginalString.trim();

        Pattern lPattern = Pattern.compile(PATTERN);
        Matcher lMatcher = lPattern.matcher(pOriginalString);

        int lNoteEnd = 0;
        // find searches anywhere in the trimmed text, so text before the prefix is dropped;
        // without a match lNoteEnd stays 0 and the whole trimmed text becomes the note.
        if (lMatcher.find()) {
            int lIndexStartPos = lMatcher.start();
            int lIndexEndPos = lMatcher.end();
            lNoteEnd = lIndexEndPos;

            // Strips the two-character markers: for "[#1,1#]personalnote" the match spans 0 to 7,
            // so the inside runs from 2 to 5 and reads "1,1".
            lIndexStartPos+=SEPERATOR_LEFT.length();
            lIndexEndPos-=SEPERATOR_RIGHT.length();

            String tempIndex = null;
            if (lIndexStartPos < lIndexEndPos) {
                tempIndex = pOriginalString.substring(lIndexStartPos, lIndexEndPos);
                tempIndex = tempIndex.trim();
            }

            if (!TextUtils.isEmpty(tempIndex)) {
                try {
                    // "2" sets only index and leaves unknown at 0; "1,x" keeps index 1 and "x,1"
                    // leaves index at -1, and the note is filled in either case.
                    String[] stempIndex = tempIndex.split(SEPERATOR_MIDDLE);
                    if (stempIndex.length > 0) {
                        lResult.index = Integer.parseInt(stempIndex[0]);
                    }
                    if (stempIndex.length > 1) {
                        lResult.unknown = Integer.parseInt(stempIndex[1]);
                    }
                } catch (Exception e) {
                    Log.e("extractInfoAndNote", "not a num: " + e);
                }
            }
        }
        // A string that is only a prefix leaves note null.
        if (lNoteEnd < pOriginalString.length()) {
            lResult.note = pOriginalString.substring(lNoteEnd);
        }

        return lResult;
    }

    public static class ConstructedNote {
        public String note = null;//the pure note content.
        public int index = NOT_IMPORTANT;// 0,1,2....
        public int unknown;

        public boolean hasNote() {
            return !TextUtils.isEmpty(note);
        }

        public boolean hasIndex() {
            return NOT_IMPORTANT<index;
        }

        @Override
        public String toString() {
            return "ConstructedNote{" +
                    "index=" + index +
                    ", note='" + note + '\'' +
                    ", unknown=" + unknown +
                    '}';
        }
    }
}
