package com.other;

// Orders reports by name, ignoring case (same order as ChartNameComparer).
public class ReportComparator implements Comparer
{

	/**
	 * Names must not be null, since toUpperCase on a null name throws.
	 */
	public int compare(Object obj1, Object obj2)
	{
		ReportStruct report1 = (ReportStruct)obj1;
		ReportStruct report2 = (ReportStruct)obj2;
		// Arguments are swapped, as in the other name comparers.
		return report2.mReportName.toUpperCase().compareTo(report1.mReportName.toUpperCase());
	}
}
