// Stand-in for the B4J runtime's JFX: loads the program's images.
package anywheresoftware.b4j.objects;

import java.io.IOException;
import java.io.InputStream;

import anywheresoftware.b4a.keywords.Common;
import javafx.scene.image.Image;

public class JFX {
    public ImageViewWrapper.ImageWrapper LoadImage(String dir, String name) throws IOException {
        ImageViewWrapper.ImageWrapper image = new ImageViewWrapper.ImageWrapper();
        try (InputStream in = (InputStream) Common.File.OpenInput(dir, name).getObject()) {
            image.image = new Image(in);
        }
        return image;
    }
}
