/*
 * Holds a package-visible table of entries and a running count.
 */
package selroria.fts;

import java.util.Hashtable;

public class ExpansionState {

	Hashtable entries = new Hashtable();
	int count = 0;

}
