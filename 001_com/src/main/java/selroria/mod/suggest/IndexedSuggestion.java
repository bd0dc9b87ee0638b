package selroria.mod.suggest;

public class IndexedSuggestion	// a suggestion's display text together with its row index in the original data
{
	private String text;
	private int index;

	/**
	 * Text must be a String; the cast throws ClassCastException for anything else.
	 */
	public IndexedSuggestion(Object text, int index)
	{
		this.text = (String)text;
		this.index = index;
	}

	public String getText() { return text; }
	public int getIndex() { return index; }

	public String toString()
	{
		return "[" + text + "," + index + "]";
	}
}
