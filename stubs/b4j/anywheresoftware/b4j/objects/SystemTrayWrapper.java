// Stand-in for the B4J runtime's SystemTrayWrapper: the desktop's tray, through java.awt.
package anywheresoftware.b4j.objects;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import javafx.application.Platform;
import javafx.scene.image.Image;

public class SystemTrayWrapper {
    private SystemTray tray;

    public void Initialize() {
        // A tray program outlives its windows.
        Platform.setImplicitExit(false);
        tray = SystemTray.getSystemTray();
    }

    public void AddTrayIcon(TrayIconWrapper icon) throws AWTException {
        tray.add(icon.icon);
    }

    /** A tray icon whose menu items raise <event>_menuclick(label). */
    public static class TrayIconWrapper {
        private TrayIcon icon;

        public void Initialize(BA ba, String event, Image image, List menuItems) {
            PopupMenu menu = new PopupMenu();
            for (Object label : menuItems) {
                MenuItem item = new MenuItem(String.valueOf(label));
                item.addActionListener(e -> ba.raiseEventFromUI(this, event + "_menuclick", item.getLabel()));
                menu.add(item);
            }
            icon = new TrayIcon(toAwt(image), null, menu);
        }

        public void setToolTip(String text) {
            icon.setToolTip(text);
        }

        public String getToolTip() {
            return icon.getToolTip();
        }

        public void SetImage(Image image) {
            icon.setImage(toAwt(image));
        }

        private static java.awt.Image toAwt(Image image) {
            int width = (int) image.getWidth(), height = (int) image.getHeight();
            BufferedImage awt = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < width; x++)
                for (int y = 0; y < height; y++) awt.setRGB(x, y, image.getPixelReader().getArgb(x, y));
            return awt;
        }
    }
}
