/*
 * Orders attachment descriptors by the number in their filenames, taken from the text between the
 * manager's attachment prefix and the first dot.
 */
package com.other;

public class AttachmentNumberComparer implements Comparer {

    private AttachmentManager attachmentManager;

    public AttachmentNumberComparer(AttachmentManager m) {
        attachmentManager = m;
    }

    /**
     * Example: with prefix "att", filename "att12.txt" is cut to "12.txt", then to "12", giving
     * 12; a name without a dot or with non-digits there throws.
     */
    private int parseAttachmentNumber(Object src) {
        // Pull away preamble
        String s = ((AttachmentDescriptor) src).mAttachmentFilename.substring(attachmentManager
                .getAttachmentPrefix().length());
        // Pull the number
        s = s.substring(0, s.indexOf('.'));
        // This is the number of the attachment
        return Integer.parseInt(s);
    }

    public int compare(Object src, Object dest) {
        int i1 = parseAttachmentNumber(src);
        int i2 = parseAttachmentNumber(dest);
        if (i1 > i2)
            return 1;
        return -1;
    }
}
