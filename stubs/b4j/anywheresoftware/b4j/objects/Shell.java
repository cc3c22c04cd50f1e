// Stand-in for the B4J runtime's Shell: runs a program found on PATH without blocking, then raises
// <event>_processcompleted(success, exitCode, stdout, stderr).
package anywheresoftware.b4j.objects;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;

public class Shell {
    private String event;
    private final ArrayList<String> command = new ArrayList<>();

    public void Initialize(String event, String executable, List args) {
        this.event = event;
        command.add(executable);
        for (Object arg : args) command.add(String.valueOf(arg));
    }

    /** A timeout of -1 waits with no limit. */
    public void Run(BA ba, long timeout) {
        new Thread(() -> {
            boolean success = false;
            int exitCode = -1;
            String out = "", err = "";
            try {
                java.io.File outFile = java.io.File.createTempFile("shell", ".out"), errFile = java.io.File.createTempFile("shell", ".err");
                Process p = new ProcessBuilder(command).redirectOutput(outFile).redirectError(errFile).start();
                success = timeout < 0 ? p.waitFor() >= 0 : p.waitFor(timeout, TimeUnit.MILLISECONDS);
                if (success) exitCode = p.exitValue();
                else p.destroy();
                out = Files.readString(outFile.toPath());
                err = Files.readString(errFile.toPath());
                outFile.delete();
                errFile.delete();
            } catch (Exception e) {
                err = e.toString();
            }
            ba.raiseEventFromUI(this, event + "_processcompleted", success, exitCode, out, err);
        }).start();
    }
}
