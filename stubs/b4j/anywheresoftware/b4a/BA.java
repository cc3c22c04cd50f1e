// Stand-in for the B4J runtime: a module's subs found by name, and its events, raised on them or
// resuming the Wait For that waits for them.
package anywheresoftware.b4a;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import anywheresoftware.b4a.objects.B4AException;
import javafx.application.Platform;

public class BA {
    private static BA errorBA;
    private final HashMap<String, Method> subs = new HashMap<>();
    private final ArrayList<Object[]> waiting = new ArrayList<>();

    public void loadHtSubs(Class<?> module) {
        for (Method m : module.getMethods())
            if (m.getName().startsWith("_")) subs.put(m.getName().substring(1).toLowerCase(), m);
        if (subs.containsKey("application_error")) errorBA = this;
    }

    public Object raiseEvent(Object sender, String event, Object... params) {
        return raiseEvent2(sender, false, event, false, params);
    }

    /**
     * allowDuringPause and throwErrorIfMissingSub are ignored here, so a missing sub gives null;
     * B4J's BA throws when throwErrorIfMissingSub is true.
     */
    public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissingSub, Object... params) {
        String name = event.toLowerCase();
        try {
            for (Object[] w : waiting)
                if (w[0].equals(name) && (w[1] == null || w[1] == sender)) {
                    waiting.remove(w);
                    ((ResumableSub) w[2]).resume(this, params);
                    return null;
                }
            Method sub = subs.get(name);
            return sub == null ? null : sub.invoke(null, params);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Raises the event later on the JavaFX thread; a failure goes to Application_Error. */
    public void raiseEventFromUI(Object sender, String event, Object... params) {
        Platform.runLater(() -> {
            try {
                raiseEvent(sender, event, params);
            } catch (RuntimeException e) {
                Throwable error = e.getCause() == null ? e : e.getCause();
                java.io.StringWriter trace = new java.io.StringWriter();
                error.printStackTrace(new java.io.PrintWriter(trace));
                if (errorBA == null || Boolean.TRUE.equals(errorBA.raiseEvent(null, "application_error", new B4AException(error), trace.toString())))
                    printException(error, true);
            }
        });
    }

    public void waitFor(String event, ResumableSub sub, Object sender) {
        waiting.add(new Object[] {event.toLowerCase(), sender, sub});
    }

    public static void printException(Throwable e, boolean print) {
        if (print) e.printStackTrace();
    }

    public static String ObjectToString(Object o) {
        return String.valueOf(o);
    }

    public static long ObjectToLongNumber(Object o) {
        return Long.parseLong(String.valueOf(o).trim());
    }

    public static boolean ObjectToBoolean(Object o) {
        return Boolean.parseBoolean(String.valueOf(o).trim());
    }

    public static String NumberToString(long n) {
        return String.valueOf(n);
    }

    public static int switchObjectToInt(Object test, Object... values) {
        return Arrays.asList(values).indexOf(test);
    }

    public abstract static class ResumableSub {
        public int state;

        public abstract void resume(BA ba, Object[] result) throws Exception;
    }
}
