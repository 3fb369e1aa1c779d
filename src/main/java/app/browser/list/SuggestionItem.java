/*
 * Holds one suggested word for SuggestionAdapter.
 */
package app.browser.list;

public class SuggestionItem {
    public String word;
    public SuggestionItem(String word){
        this.word = word;
    }
}
