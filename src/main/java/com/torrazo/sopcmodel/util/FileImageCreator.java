/*
 * Supplies an image loaded from a file path, building it lazily on the first getImage and caching
 * it per path within this instance. Changing the file name clears the current image and fires the
 * inherited change notification, so a listener that then calls getImage gets the image for the new
 * path.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.sopcmodel.extensions.IGetImage;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Map;

public class FileImageCreator extends ImageCreator implements IGetImage {

    // Images already created, keyed by file name.
    private Map<String, Image> map = new HashMap<>();
    
    private String filename;
    private Image image;

    public FileImageCreator(String name, String displayName, String filename) {
        super(name, displayName);
        setFilename(filename);
    }
    
    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
        fireImageChange();
    }

    @Override
    public Image getImage() {
        // The image is created lazily on first request after the file name changes.
        if (image == null) {
            Image cachedImage = map.get(filename);
            if (cachedImage != null) {
                image = cachedImage;
            } else {
                // Toolkit.createImage returns at once and loads the pixels in the background, so
                // the returned image may not be fully loaded yet.
                image = Toolkit.getDefaultToolkit().createImage(filename);
                // Switching back to an earlier file name reuses its image instead of creating a
                // new one.
                map.put(filename, image);
            }
        }
        return image;
    }
    
    @Override
    protected void fireImageChange() {
        // Cleared before notifying, so a listener that calls getImage sees the new file rather
        // than the old image.
        image = null;
        super.fireImageChange();
    }
}
