/*
 * Bundles a filter, a vector of secondary filters and a sorter as a value. equals and hashCode
 * compare all three, with null matching null. clone copies each non-null part so the copy's filter
 * and sorter can change without touching the original's. secFilterPass hands the secondary filters
 * to FilterStruct.bugPassesFilters. main builds a sample, clones it, and prints equality before
 * and after changing the clone's assignee list.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class SetDefinition implements Cloneable
{
	public FilterStruct mFilterStruct = null;
	public Vector mSecFilterVector = null;
	public BugComparer mBugComparer = null;

	public boolean equals(Object o)
	{
		if (o instanceof SetDefinition)
		{
			SetDefinition sd = (SetDefinition) o;
			// Each field matches when both sides are null or when they are equal by that field's
			// own equals.
			if (((mFilterStruct != null && mFilterStruct.equals(sd.mFilterStruct)) || (mFilterStruct == null && sd.mFilterStruct == null))
						&& ((mSecFilterVector != null && mSecFilterVector.equals(sd.mSecFilterVector)) || (mSecFilterVector == null && sd.mSecFilterVector == null))
						&& ((mBugComparer != null && mBugComparer.equals(sd.mBugComparer)) || (mBugComparer == null && sd.mBugComparer == null)))
			{

				return true;
			}
		}
		return false;
	}

	public Object clone() throws CloneNotSupportedException
	{
		SetDefinition sd = new SetDefinition();
		if (mFilterStruct != null)
		{
			sd.mFilterStruct = (FilterStruct) mFilterStruct.clone();
		}
		if (mSecFilterVector != null)
		{
			// Vector.clone is shallow, so the copy holds the same filter objects.
			sd.mSecFilterVector = (Vector) mSecFilterVector.clone();
		}
		if (mBugComparer != null)
		{
			sd.mBugComparer = (BugComparer) mBugComparer.clone();
		}
		return sd;
	}

	public boolean secFilterPass(BugStruct bs)
	{
		return FilterStruct.bugPassesFilters(mSecFilterVector, bs);
	}

	/**
	 * Sums the hashes of the non-null parts, so definitions that are equal by equals get equal
	 * hashes.
	 */
	public int hashCode()
	{
		int result = 0;
		if (mFilterStruct != null)
		{
			result += mFilterStruct.hashCode();
		}
		if (mSecFilterVector != null)
		{
			result += mSecFilterVector.hashCode();
		}
		if (mBugComparer != null)
		{
			result += mBugComparer.hashCode();
		}
		return result;
	}

	public static void main(String[] args)
	{
		try
		{
			SetDefinition sd = new SetDefinition();
			sd.mFilterStruct = new FilterStruct(0);
			sd.mBugComparer = new BugComparer(0);
			sd.mBugComparer.setReverse(true);
			sd.mBugComparer.addSortKey(1.0);
			sd.mBugComparer.addSortKey(2.0);
			sd.mBugComparer.addSortKey(3.0);
			sd.mBugComparer.addSortKey(4.0);
			sd.mFilterStruct.mClear = false;
			sd.mFilterStruct.mAssignedTo.addElement("jdoe");

			SetDefinition sd2 = (SetDefinition) sd.clone();
			System.err.println("SD: " + sd + " " + sd2 + " " + sd.equals(sd2));
			// Gives the clone a new assignee list, so the second print compares the changed copy.
			sd2.mFilterStruct.mAssignedTo = new Vector();
			sd2.mFilterStruct.mAssignedTo.addElement("bob");
			System.err.println("SD: " + sd + " " + sd2 + " " + sd.equals(sd2));
			Hashtable h = new Hashtable();
			h.put("test", null);

		} catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	public String toString()
	{
		return "[SD: FS:" + mFilterStruct + " SECFS: " + mSecFilterVector + " BC: " + mBugComparer + "]";
	}
}
