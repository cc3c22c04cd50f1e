// Stand-in for the B4J runtime's Form: a JavaFX stage whose root pane loads FXML layouts from the
// assets.
package anywheresoftware.b4j.objects;

import java.io.IOException;

import anywheresoftware.b4a.BA;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class Form {
    private Stage stage;
    private final RootPane rootPane = new RootPane();

    public void initWithStage(BA ba, Stage stage, double width, double height) {
        this.stage = stage;
        stage.setScene(new Scene(rootPane.pane, width, height));
    }

    public void setResizable(boolean resizable) {
        stage.setResizable(resizable);
    }

    public RootPane getRootPane() {
        return rootPane;
    }

    public void setIcon(Image icon) {
        stage.getIcons().setAll(icon);
    }

    public void Show() {
        stage.show();
    }

    public static class RootPane {
        private final AnchorPane pane = new AnchorPane();

        /**
         * This stub adds the FXML file found at /name.fxml on the classpath, whereas B4J's
         * LoadLayout loads a layout made in its own designer.
         */
        public void LoadLayout(BA ba, String name) throws IOException {
            pane.getChildren().add(FXMLLoader.load(Form.class.getResource("/" + name + ".fxml")));
        }
    }
}
