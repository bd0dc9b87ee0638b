package com.peltanor.rchart.render;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * Loads images into memory using the cache for loading only once each image used in the chart
 */
public class ImageLoader {
    /**
     * The cache is keyed by filename and never evicted, so every loaded image stays in memory for
     * the life of the class.
     */
    private static Hashtable cache = new Hashtable();

    // If the charts are run inside applets set this value in the applet init

    public static Applet applet = null;

    /**
     * Failed loads are not cached, so a missing file is retried on each call.
     */
    public static Image loadCached(String filename) {
        if (cache.containsKey(filename)) {
            return (Image) cache.get(filename);
        }

        Image image = loadImage(filename);

        if (image != null) {
            cache.put(filename, image);
        }

        return image;
    }

    public static Image loadFromStream(InputStream stream) {
        try {

            Image img = null;

            URL url = null;

            InputStream imgstream = null;

            byte[] bytes;

            if (stream != null) {

                // The stream is read to its end, so data delivered in chunks is kept whole.
                bytes = readFully(stream);

                img = Toolkit.getDefaultToolkit().createImage(bytes);
                // The caller's stream is closed on success.
                stream.close();

            }

            MediaTracker mt = new MediaTracker(new Canvas());

            if (img != null) {
                if (mt != null) {
                    mt.addImage(img, 0);
                    // Blocks until the image is fully decoded so width and height are known once
                    // this returns.
                    mt.waitForID(0);
                }

                int imgWidth = img.getWidth(null);
            }

            return img;
        } catch (Exception e) {
            // Errors are printed and null is returned instead of throwing.
            System.out.println("Error reading input stream " + e.getMessage());
        }

        return null;
    }

    private static byte[] readFully(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = stream.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Loads an image from the class path, a URL, a file or the applet code base
     */
    protected static Image loadImage(String filename) {

        Image img = null;
        URL url = null;
        MediaTracker mt = null;
        String fn = "";

        try {

            // Try classPath

            try {
                // The class loader is tried first, then system resources, then the network or file
                // system.
                InputStream is = ImageLoader.class.getClassLoader().getResourceAsStream(filename);

                if (is != null) return loadFromStream(is);
            } catch (Exception e) {
            }

            // Try System Resources
            try {
                InputStream is = ClassLoader.getSystemResourceAsStream(filename);

                if (is != null) return loadFromStream(is);
            } catch (Exception e) {
            }

            if (applet == null) {

                // Only http: URLs are fetched; other schemes are treated as file paths.
                if (filename.toLowerCase().startsWith("http:")) {
                    // Change the URL into an image

                    InputStream stream = null;
                    byte[] bytes;

                    url = new URL(filename);

                    stream = url.openStream();

                    if (stream != null) {
                        bytes = readFully(stream);

                        img = Toolkit.getDefaultToolkit().createImage(bytes);
                        stream.close();

                    }

                } else {
                    // Change the file into an image

                    InputStream stream = null;
                    byte[] bytes;
                    int avail, pos = 0;
                    // A missing file throws here and the outer catch returns null.
                    stream = new FileInputStream(filename);

                    if (stream != null) {
                        avail = stream.available();

                        bytes = new byte[avail];

                        stream.read(bytes);

                        img = Toolkit.getDefaultToolkit().createImage(bytes);
                        stream.close();
                    }

                }

                mt = new MediaTracker(new Canvas());

            } else {

                fn = applet.getCodeBase().toString();

                // Absolute http URLs are used as they are, otherwise the name is resolved against
                // the applet code base.
                if (filename.toLowerCase().indexOf("http://") >= 0) fn = "";

                // This is the applet case, this is an applet being run
                img = applet.getImage(new URL(fn + filename));
                // Applet images load asynchronously, so the tracker wait below is what makes the
                // image ready.
                mt = new MediaTracker(applet);

            }

            if (img != null) {
                if (mt != null) {
                    mt.addImage(img, 0);
                    mt.waitForID(0);
                }

                int imgWidth = img.getWidth(null);
            }

            return img;
        } catch (Exception e) {
            System.out.println("Error reading " + fn + filename + ": " + e.getMessage());
        }

        return null;
    }

}
