/*
 * Orders TestRun objects by mCreateDate, earliest first, returning -1, 0 or 1.
 */
package selroria.fts;

import com.other.Comparer;

public class TestRunDateComparer implements Comparer, Cloneable	{
	public TestRunDateComparer()	{}

	public int compare(Object a, Object b)	{
		TestRun p1 = (TestRun)a;
		TestRun p2 = (TestRun)b;

		long t1 = p1.mCreateDate.getTime();
		long t2 = p2.mCreateDate.getTime();

		// Comparing directly avoids casting a long difference to int, which could overflow.
		if (t1 < t2) return -1;
		else if (t1==t2) return 0;
		else return 1;
	}
}
