package com.other;

/**
 * Orders attachment folders by name, ignoring case, A to Z. Used by ModifyBug to list the
 * sub folders of a folder; the attachment manager it is given may be null.
 */
public class FolderSortComparator implements Comparer
{
	/**
	 * The attachment manager is not used.
	 */
	public FolderSortComparator(AttachmentManager attachmentManager)
	{
	}

	public int compare(Object o1, Object o2)
	{
		String s1 = ((AttachmentFolder)o1).mFolderName;
		String s2 = ((AttachmentFolder)o2).mFolderName;
		// Null names count as empty and sort first; upper-casing makes "abc" and "ABC" equal.
		s1 = (s1 == null) ? "" : s1.toUpperCase();
		s2 = (s2 == null) ? "" : s2.toUpperCase();
		// Arguments are swapped: a negative value places o2 first (see Comparer).
		return s2.compareTo(s1);
	}
}
