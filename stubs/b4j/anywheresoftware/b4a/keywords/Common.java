// Stand-in for the B4J runtime: the keywords that the program calls.
package anywheresoftware.b4a.keywords;

import java.util.Arrays;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;

public class Common {
    public static final anywheresoftware.b4a.objects.streams.File File = new anywheresoftware.b4a.objects.streams.File();
    public static final DateTime DateTime = new DateTime();
    public static final boolean True = true, False = false;
    public static final String CRLF = "\n";
    public static double Density;

    public static void setDensity(double density) {
        Density = density;
    }

    public static void Log(String message) {
        System.out.println(message);
    }

    public static void LogDebug(String message) {
        Log(message);
    }

    public static List ArrayToList(Object[] array) {
        List list = new List();
        list.addAll(Arrays.asList(array));
        return list;
    }

    public static void ExitApplication() {
        System.exit(0);
    }

    public static void WaitFor(String event, BA ba, BA.ResumableSub sub, Object sender) {
        ba.waitFor(event, sub, sender);
    }
}
