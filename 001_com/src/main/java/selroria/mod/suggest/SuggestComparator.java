package selroria.mod.suggest;

import com.other.Comparer;

/**
 * Orders suggestions by their text, ignoring case, in reverse order.
 */
public class SuggestComparator implements Comparer {
    public int compare(Object o1, Object o2) {
        IndexedSuggestion suggestionA = (IndexedSuggestion) o1;
        IndexedSuggestion suggestionB = (IndexedSuggestion) o2;

        // Comparing B to A reverses the order, and upper-casing both texts makes "abc" and "ABC"
        // compare as equal.
        return suggestionB.getText().toUpperCase().compareTo(suggestionA.getText().toUpperCase());

    }
}
