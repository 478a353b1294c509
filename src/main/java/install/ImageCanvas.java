/*
 * Loads an image, waits until it is loaded, and paints it at the top-left of a canvas. The canvas
 * reports the image's size as both its preferred and minimum size. When a non-zero width is given,
 * the height is scaled to keep the image's aspect ratio, and the image is resized to match.
 */
package install;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

public class ImageCanvas extends Canvas implements ImageObserver {
    Component parent;
    Image image;
    MediaTracker mediatracker;
    String img;
    int width;
    int height;
    Dimension minSize;

    public void createImage(String imagename) {
        try {
            mediatracker = new MediaTracker(this);

            //If this is a file located inside a jar use this
            if (imagename.charAt(0) == '/') {
                image = Toolkit.getDefaultToolkit().getImage(getClass().getResource(imagename));
            }
            else {
                image = Toolkit.getDefaultToolkit().getImage(imagename);
            }

            mediatracker.addImage(image, 0);
            // Blocks until loading ends, so that getWidth and getHeight return the real size and
            // not -1.
            mediatracker.waitForAll();

            if (width != 0) {
                // Keeps the aspect ratio. For example, a 400x100 image with width 200 gives (100 /
                // 400) * 200 = 50.
                height = (int) (((float) image.getHeight(this) / image.getWidth(this)) * width);
                System.out.println("Image Height: " + (int) (((float) image.getHeight(this) / image.getWidth(this)) * width));
            } else {
                height = image.getHeight(this);
                width = image.getWidth(this);
            }

            setSize(width, height);
            minSize = new Dimension(width, height);

            // If either side already matches the loaded image, which is always true when the
            // image's own size was taken, no scaled copy is made.
            if (width == image.getWidth(this) || height == image.getHeight(this)) {
                return;
            }

            image = image.getScaledInstance(width, height, Image.SCALE_DEFAULT);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return;
    }

    public ImageCanvas(String imagename, int width, Component parent) {
        this.parent = parent;
        setBackground(this.parent.getBackground());
        this.width = width;
        this.height = 0;
        this.minSize = null;
        this.img = imagename;
        createImage(img);
    }

    public ImageCanvas(String imagename, Component parent) {
        this(imagename,0,parent);
    }

    public void paint(Graphics g) {
        update(g);
    }

    public void update(Graphics g) {
        g.drawImage(image, 0, 0, this);
    }

    /**
     * Both sizes come from minSize, which stays null if createImage ends before setting it.
     */
    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    public synchronized Dimension getMinimumSize() {
        return minSize;
    }

    public Image getImage() {
        return image;
    }
}
