// Stand-in for the B4J runtime: holds the image type that the program uses.
package anywheresoftware.b4j.objects;

import javafx.scene.image.Image;

public class ImageViewWrapper {
    public static class ImageWrapper {
        Image image;

        public Image getObject() {
            return image;
        }
    }
}
