// Stand-in for the B4J runtime: holds the XUI type that the program uses.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.BA;
import javafx.scene.control.Alert;

public class B4XViewWrapper {
    public static class XUI {
        public String DefaultFolder;

        public void SetDataFolder(String folder) {
            DefaultFolder = folder;
        }

        /** Shows a message box and returns at once. */
        public void MsgboxAsync(BA ba, String message, String title) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, message);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.show();
        }
    }
}
