/*
 * Spell-checks the words posted as request parameters "0", "1" and so on, stopping at the first
 * missing index. It writes a script-style array into "message": [1] for a correct word, or
 * [0,["s1","s2"]] with up to ten quoted suggestions. With no words the result is "data = [];\r\n".
 * The dictionary is loaded once from file.dic in the working directory when the class initialises.
 * A load failure is reported and leaves the dictionary null.
 */
package com.other;

import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.engine.Word;

import java.io.File;
import java.util.List;

public class SpellCheckAction implements Action, SecurityOverride {

    private static SpellDictionary spellDictionary = null;

    static {
        try {
            spellDictionary =
                new SpellDictionaryHashMap(new File("file.dic"));
        } catch(Exception e) {
          ExceptionHandler.handleException(e);
        }
    }

    public void process(Request request) {
        StringBuffer message = new StringBuffer("data = [");
        int i = 0;
        boolean done = false;
        do {
            String word = (String)request.mCurrent.get("" + i);
            // The first absent index ends the loop, so a gap means later words are never read.
            if (word == null) {
                done = true;
            } else {
                if (i > 0) {
                    message.append(",");
                }
                if (spellDictionary.isCorrect(word)) {
                    message.append("[1]");
                } else {
                    message.append("[0,[");
                    List wordsAsList = spellDictionary.getSuggestions(word,10);
                    for (int k = 0;k < wordsAsList.size(); k++) {
                        Word w = (Word)wordsAsList.get(k);
                        if (k > 0) {
                            message.append(",");
                        }
                        message.append("\"" + w + "\"");
                    }
                    message.append("]]");
                }
            }
            i++;
        } while (!done);
        message.append("];\r\n");
        request.mCurrent.put("message",message.toString());
    }

}
