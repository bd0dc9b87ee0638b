/*
 * Writes an AWT image to an output stream in GIF, JPEG or PNG form. encode picks one private
 * writer by comparing the upper-cased format name. GIF and PNG build an external encoder object
 * from the image and stream and invoke its no-argument method, while JPEG goes through the
 * javax.imageio writer at full quality. Each writer closes the caller's stream on success, so one
 * stream carries one image.
 */
package com.peltanor.rchart.render;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Image export utility. GIF is exported with Acme.JPM.Encoders.GifEncoder and PNG with
 * com.bigfoot.bugar.image.PNGEncoder, both loaded by reflection, so they must be in the classpath.
 * JPEG is exported with the javax.imageio JPEG writer.
 */
class ImageEncoder {

    /**
     * Failure is reported only by a thrown exception. The return value is false on every path, and
     * an unrecognized format writes nothing and leaves the stream open.
     */
    public static boolean encode(String format, Image image, OutputStream stream) throws Exception {
        // Matching is case-insensitive, so "png" and "Png" both select PNG; a null format throws
        // NullPointerException.
        if (format.toUpperCase().compareTo("GIF") == 0) {
            encodeGif(image, stream);
        }

        // JPEG and JPG are two names for the same writer.
        if (format.toUpperCase().compareTo("JPEG") == 0) {
            encodeJpeg(image, stream);
        }

        if (format.toUpperCase().compareTo("JPG") == 0) {
            encodeJpeg(image, stream);
        }

        if (format.toUpperCase().compareTo("PNG") == 0) {
            encodePng(image, stream);
        }

        return false;
    }

    private static void encodeGif(Image image, OutputStream stream) throws Exception {
        Object encoder = null;
        Constructor constructor = null;
        Method encode = null;
        // This block loads the GIF encoder class.
        try {
            // A missing class raises ClassNotFoundException, and an exception inside the encoder
            // arrives wrapped in InvocationTargetException; both reach the caller through the
            // rethrow.
            Class encoderClass = Class.forName("Acme.JPM.Encoders.GifEncoder");
            Class[] types = new Class[2];
            types[0] = Class.forName("java.awt.Image");
            types[1] = Class.forName("java.io.OutputStream");
            Object[] parameters = new Object[2];
            parameters[0] = image;
            parameters[1] = stream;
            // The encoder needs a public constructor taking exactly (Image, OutputStream), in that
            // order.
            constructor = encoderClass.getConstructor(types);
            encoder = constructor.newInstance(parameters);

            types = new Class[0];
            parameters = new Object[0];
            encode = encoderClass.getMethod("encode", types);
            encode.invoke(encoder, parameters);
            // The stream is closed only after encode returns normally.
            stream.close();
            encoder = null;
            constructor = null;
            encode = null;
        } catch (Exception e) {
            throw e;
        }
        return;
    }

    private static void encodeJpeg(Image image, OutputStream stream) throws Exception {
        ImageWriteParam param = null;
        // next throws NoSuchElementException if no JPEG writer is registered.
        ImageWriter encoder = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
        // The image must be a BufferedImage or the cast throws. The JPEG writer takes no alpha, so
        // an ARGB image is first copied onto an opaque RGB one.
        BufferedImage bi = (BufferedImage) image;
        if (bi.getColorModel().hasAlpha()) {
            BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(bi, 0, 0, null);
            bi = rgb;
        }
        param = encoder.getDefaultWriteParam();

        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Quality 1 asks for the least compression and the largest file.
        param.setCompressionQuality(1f);
        ImageOutputStream ios = ImageIO.createImageOutputStream(stream);
        encoder.setOutput(ios);
        encoder.write(null, new IIOImage(bi, null, null), param);
        // The image stream is closed before the caller's stream, flushing its buffered data first.
        ios.close();
        encoder.dispose();
        stream.close();
        encoder = null;
        param = null;
    }

    private static void encodePng(Image image, OutputStream stream) throws Exception {
        Object encoder = null;
        Constructor constructor = null;
        Method encode = null;
        // This block loads the PNG encoder class.
        try {
            Class encoderClass = Class.forName("com.bigfoot.bugar.image.PNGEncoder");
            Class[] types = new Class[2];
            types[0] = Class.forName("java.awt.Image");
            types[1] = Class.forName("java.io.OutputStream");
            Object[] parameters = new Object[2];
            parameters[0] = image;
            parameters[1] = stream;
            constructor = encoderClass.getConstructor(types);
            encoder = constructor.newInstance(parameters);

            types = new Class[0];
            parameters = new Object[0];
            // Same reflective pattern as the GIF path, except the no-argument method invoked is
            // encodeImage.
            encode = encoderClass.getMethod("encodeImage", types);
            encode.invoke(encoder, parameters);
            stream.close();
            encoder = null;
            constructor = null;
            encode = null;
        } catch (Exception e) {
            throw e;
        }
        return;
    }

}
