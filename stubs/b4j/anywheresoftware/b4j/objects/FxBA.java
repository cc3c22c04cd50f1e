// Stand-in for the B4J runtime: the BA of a JavaFX program.
package anywheresoftware.b4j.objects;

import javafx.application.Application;

public class FxBA extends anywheresoftware.b4a.BA {
    public static Application application;

    public FxBA(String packageName, String className, Object parent) {
    }
}
