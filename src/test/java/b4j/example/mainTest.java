package b4j.example;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javafx.application.*;
import javafx.stage.Stage;
import org.junit.jupiter.api.*;

// Runs the program from target/app (stubs/bin first on PATH) against the myDATA stand-in, and
// drives its subs on the JavaFX thread as its timer and tray do.
class mainTest {
    /**
     * Expected tooltips: READY is set before each test, REJECTED follows a server rejection, and
     * WRONG follows any failed request.
     */
    static final String READY = "Acme SendInvoice - έτοιμο για χρήση.", REJECTED = "Προσοχή δεν Απεστάλει Παραστατικό XML...",
            WRONG = "Λάθος όνομα χρήστη/κωδικός/secretkey...";
    /**
     * This is also what the stubbed File.DirApp returns, so it is the program's app folder, which
     * holds mydata.ini.
     */
    static final File app = new File(System.getProperty("user.dir"));
    static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    static Process server;
    static String url;
    static File data, sendxml;

    interface Step {
        void run() throws Exception;
    }

    @BeforeAll
    static void launch() throws Exception {
        int port = freePort();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", System.getProperty("basedir") + "/stubs/mydata/MyDataServer.java",
                "" + port, "user", "key").inheritIO().start();
        url = "http://127.0.0.1:" + port + "/";
        until(() -> { try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (IOException e) { return false; } });
        // Removing these makes the launch a first run that copies its assets again, and clears
        // commands logged by earlier runs.
        for (String name : new String[] {"mydata.ini", "balloon.bat", "readme.txt", "stand-ins.log"}) new File(app, name).delete();
        System.setOut(new PrintStream(output, true, "UTF-8"));
        System.setErr(System.out);
        // Application.launch blocks until JavaFX exits, so it gets its own thread.
        new Thread(() -> Application.launch(main.class)).start();
        // readme.txt appearing shows that the start has run; the empty fx step then lets queued
        // JavaFX work finish.
        until(() -> new File(app, "readme.txt").exists());
        fx(() -> {});
    }

    @AfterAll
    static void stop() {
        server.destroy();
    }

    @BeforeEach
    void settings() throws Exception {
        // No job from the previous test may still be awaiting its response, or it could complete
        // into this one.
        until(() -> httputils2service._taskidtojob.isEmpty());
        fx(() -> {
            // The stub's Initialize replaces the timeline without stopping the old one, so the
            // timer is stopped first; the new one-hour timer stays idle and the tests tick by
            // hand.
            main._timer1.setEnabled(false);
            main._timer1.Initialize(main.ba, "timer1", 3600000);
            newDataFolder();
            main._urlsend = url + "SendInvoices";
            main._urlcancel = url + "CancelInvoice?mark=";
            main._username = "user";
            main._ikey = "key";
            main._sendevery = "interval";
            main._continueaftererror = false;
            main._icon1.setToolTip(READY);
        });
    }

    static void newDataFolder() throws IOException {
        // A fresh folder per call keeps sent. records and errors.log from carrying over between
        // tests or cases.
        data = Files.createTempDirectory(app.toPath(), "data").toFile();
        sendxml = new File(data + "\\sendxml");
        sendxml.mkdir();
        main._datafolder = data.getPath();
    }

    @Test
    void startReadsSettingsCopiesAssetsAndTicks() throws Exception {
        // The launch found no mydata.ini: it copied the assets' one.
        assertEquals(new String(main.class.getResourceAsStream("/mydata.ini").readAllBytes(), "UTF-8"), read(app, "mydata.ini"));
        assertTrue(new File(app, "balloon.bat").exists());
        // path names the data folder that _appstart must adopt, as checked below.
        String ini = "username=user\nintervalms=100\nsendevery=interval\npath=" + data + "\n";
        Files.writeString(new File(app, "mydata.ini").toPath(), ini);
        long checks = checks();
        fx(() -> main._appstart(main._mainform, null));
        assertEquals(ini, read(app, "mydata.ini"));
        assertEquals(data.getPath(), main._datafolder);
        assertTrue(new File(data, "balloon.bat").exists() && new File(data, "readme.txt").exists());
        TrayIcon icon = icon();
        assertEquals(READY, icon.getToolTip());
        // getRGB gives ARGB, so this wants opaque blue at pixel (8, 8).
        assertEquals(0xff0000ff, ((BufferedImage) icon.getImage()).getRGB(8, 8));
        assertEquals(5, icon.getPopupMenu().getItemCount());
        // Two more check lines show that the timer _appstart started is ticking.
        until(() -> checks() > checks + 1);
        Files.writeString(new File(app, "mydata.ini").toPath(), ini.replace("path=" + data, "path="));
        fx(() -> {
            // The timer is stopped around _appstart because re-initializing it leaves a running
            // timeline going.
            main._timer1.setEnabled(false);
            main._appstart(main._mainform, null);
            main._timer1.setEnabled(false);
        });
        assertEquals(app.getPath(), main._datafolder);
    }

    @Test
    void sendsEachFileOnceAndMarksIt() throws Exception {
        // The line A10| in sent. must not count as a record of A, so A and B are both sent: two
        // requests.
        invoice("A", "1");
        invoice("B", "2");
        Files.writeString(new File(sendxml, "sent.").toPath(), "A10|\n");
        tick(2);
        assertEquals(java.util.List.of("A10|", "A|", "B|"), read(sendxml, "sent.").lines().sorted().toList());
        assertFalse(new File(data, "errors.log").exists());
        String mark = read(sendxml, "A.sent").trim();
        assertTrue(mark.matches("\\d+") && read(sendxml, "A.xmlresponse").contains("<invoiceMark>" + mark + "<"));
        assertTrue(main._icon1.getToolTip().startsWith("Απεστάλει Παραστατικό XML κανονικά με αριθμό 4"));
    }

    @Test
    void sendsAgainOnlyWhatLacksItsMark() throws Exception {
        invoice("A", "1");
        invoice("B", "2");
        // Both are listed, but only A has its mark file, so only B is sent again and sent. gains
        // no duplicate lines.
        Files.writeString(new File(sendxml, "sent.").toPath(), "A|\nB|\n");
        Files.writeString(new File(sendxml, "A.sent").toPath(), "1\n");
        tick(1);
        assertEquals("A|\nB|\n", read(sendxml, "sent."));
        assertTrue(new File(sendxml, "B.sent").exists() && read(data, "errors.log").contains("B - έγινε Επαναυποβολή !!!"));
    }

    @Test
    void rejectedInvoiceIsLoggedAndStopsTimerUnlessToldToContinue() throws Exception {
        invoice("C", "");
        File cancel = new File(sendxml, "cancelinvoice");
        Files.writeString(cancel.toPath(), "1\n");
        // Only one request is made: after the error the pending cancel is not sent, so its file
        // remains.
        tick(1);
        assertTrue(cancel.exists());
        String log = read(data, "errors.log");
        assertTrue(log.contains("C\nΔεν αποστάλθηκε στο MYDATA, λόγος: ValidationError\n") && log.contains("Κωδικός Λάθους: 102"));
        // The message line is cut to 30 characters plus three dots.
        assertTrue(Pattern.compile("\nΜήνυμα: [^\n]{30}\\.\\.\\.\n").matcher(log).find());
        assertEquals(REJECTED, main._icon1.getToolTip());
        assertFalse(main._timer1.getEnabled());
        until(() -> standIns().contains("\"ValidationError\" \"Error\" \"C - Δεν αποστάλθηκε στο MYDATA\""));
        main._continueaftererror = true;
        // With continueaftererror set, the pass makes two requests, C and the cancel, and leaves
        // the timer running.
        tick(2);
        assertTrue(main._timer1.getEnabled());
    }

    @Test
    void failedRequestIsLoggedAsWrongCredentials() throws Exception {
        invoice("D", "1");
        main._ikey = "wrong";
        tick(1);
        assertTrue(read(data, "errors.log").contains("D\nΔεν αποστάλθηκε στο MYDATA, λόγος: " + WRONG));
        assertEquals(WRONG, main._icon1.getToolTip());
        assertFalse(main._timer1.getEnabled());
        // the server down, going on after errors
        main._ikey = "key";
        // A port just released by freePort has nothing listening, so the request fails to connect
        // and still ends with the WRONG tooltip.
        main._urlsend = "http://127.0.0.1:" + freePort() + "/SendInvoices";
        main._continueaftererror = true;
        main._icon1.setToolTip(READY);
        tick(1);
        assertEquals(WRONG, main._icon1.getToolTip());
        assertTrue(main._timer1.getEnabled());
    }

    @Test
    void schedulesSendWhenTheirDateHasPassed() throws Exception {
        long now = System.currentTimeMillis(), hour = 3600000, day = 24 * hour;
        // Each case gives sendevery, the age of due.xml, the age of waits.xml, and whether
        // waits.xml is sent too; for example, nextday with files 25 and 23 hours old sends only
        // due.
        Object[][] cases = {{"interval", now, now, true}, {"month20", now - 46 * day, now, false}, {"3month20", now - 200 * day, now, false},
                {"nextday", now - 25 * hour, now - 23 * hour, false}, {"", now, now, true}};
        for (Object[] c : cases) {
            newDataFolder();
            main._sendevery = (String) c[0];
            invoice("due", "1");
            invoice("waits", "1");
            new File(sendxml, "due.xml").setLastModified((Long) c[1]);
            new File(sendxml, "waits.xml").setLastModified((Long) c[2]);
            tick((Boolean) c[3] ? 2 : 1);
            assertTrue(new File(sendxml, "due.sent").exists(), (String) c[0]);
            assertEquals(c[3], new File(sendxml, "waits.sent").exists(), (String) c[0]);
        }
    }

    @Test
    void cancelsByMarkAndKeepsTheFileOnFailure() throws Exception {
        invoice("E", "1");
        tick(1);
        String mark = read(sendxml, "E.sent").trim();
        File cancel = new File(sendxml, "cancelinvoice");
        // cancelinvoice holds the mark to cancel; a successful cancel deletes the file.
        Files.writeString(cancel.toPath(), mark + "\n");
        tick(1);
        assertFalse(cancel.exists());
        assertEquals("Όλα καλά με την Αποστολή Ακυρωτικού XML - " + mark + "...", main._icon1.getToolTip());
        Files.writeString(cancel.toPath(), mark + "\n");
        // With a refused key the cancel fails: the file stays for a later pass, the failure is
        // logged and the timer stops.
        main._ikey = "wrong";
        tick(1);
        assertTrue(cancel.exists() && read(data, "errors.log").contains(mark + "\nδεν ακυρώθηκε..."));
        assertEquals("Πρόβλημα στην Αποστολή Ακυρωτικού XML - " + mark + "...", main._icon1.getToolTip());
        assertFalse(main._timer1.getEnabled());
    }

    @Test
    void getelementReturnsTheFirstElementsText() throws Exception {
        String response = "<r><code>1</code><invoiceMark>42</invoiceMark><code>2</code></r>";
        assertEquals("42", main._getelement(response, "invoiceMark"));
        // With repeated tags the first one wins: code gives 1, not 2.
        assertEquals("1", main._getelement(response, "code"));
    }

    @Test
    void aboutOpensTheFormAndClosingItKeepsTheProgram() throws Exception {
        click("Περί...");
        fx(() -> {
            // The about form is told apart by its 340-wide scene.
            Stage form = (Stage) showing(w -> w.getScene().getWidth() == 340);
            assertFalse(form.isResizable());
            assertEquals(1, form.getIcons().size());
            form.close();
        });
        fx(() -> assertFalse(Platform.isImplicitExit()));
    }

    @Test
    void continueClearsTheLogAndRestartsTheTimer() throws Exception {
        Files.writeString(new File(data, "errors.log").toPath(), "old\n");
        main._icon1.setToolTip(REJECTED);
        click("Συνέχιση Αποστολής XML...");
        assertFalse(new File(data, "errors.log").exists());
        assertEquals(READY, main._icon1.getToolTip());
        assertTrue(main._timer1.getEnabled());
        // Hides the window titled Acme SendInvoice that this action leaves showing, so later
        // lookups don't find it.
        fx(() -> showing(w -> "Acme SendInvoice".equals(((Stage) w).getTitle())).hide());
    }

    @Test
    void optionsAndLogsOpenInNotepadWithTheTimerStopped() throws Exception {
        fx(() -> main._timer1.setEnabled(true));
        click("Αλλαγή Επιλογών");
        assertFalse(main._timer1.getEnabled());
        until(() -> standIns().contains("notepad.exe " + app + "/mydata.ini\n"));
        fx(() -> main._timer1.setEnabled(true));
        click("Δείτε τα τελευταία logs...");
        assertFalse(main._timer1.getEnabled());
        until(() -> standIns().contains("notepad.exe " + data + "/errors.log\n"));
    }

    @Test
    void exitEndsTheProgramWithZero() throws Exception {
        int[] status = {-1};
        // Allows everything but turns System.exit into a recorded code and a SecurityException, so
        // the test JVM stays up; -1 remains if exit is never called.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException();
            }
        });
        try {
            click("Έξοδος από SendInvoice");
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
    }

    @Test
    void balloonQuotesEachArgumentAndResumesWhenDone() throws Exception {
        // As traced below, 50% "x"\r\nok reaches balloon.bat as 50' 'x'  ok: % and " each become
        // ', and CR and LF each become a space. The arguments follow in the order message, third
        // argument, title.
        main.ResumableSub_ShowNotification balloon = new main.ResumableSub_ShowNotification("50% \"x\"\r\nok", "title", "Error");
        fx(() -> balloon.resume(main.ba, null));
        until(() -> balloon.state == -1);
        assertTrue(balloon._success);
        assertTrue(standIns().contains("cmd.exe " + data + "/balloon.bat \"50' 'x'  ok\" \"Error\" \"title\"\n"));
    }

    @Test
    void errorInALaterEventIsPrintedAndTheProgramGoesOn() throws Exception {
        // A folder named like an invoice makes reading it fail during the tick.
        new File(sendxml, "folder.xml").mkdir();
        // The event is raised as the timer raises it, so the error is caught and printed rather
        // than thrown here; the empty fx step runs after it because JavaFX runs queued tasks in
        // order.
        main.ba.raiseEventFromUI(null, "timer1_tick");
        fx(() -> {});
        assertTrue(output.toString("UTF-8").contains("folder.xml (Is a directory)"));
    }

    static void invoice(String name, String vatNumber) throws IOException {
        // Encoded in ISO-8859-7, as the XML header declares, since the series Α is a Greek letter.
        Files.write(new File(sendxml, name + ".xml").toPath(), ("<?xml version=\"1.0\" encoding=\"ISO-8859-7\"?><InvoicesDoc><invoice><issuer><vatNumber>"
                + vatNumber + "</vatNumber></issuer><invoiceHeader><series>Α</series><aa>1</aa><issueDate>2026-12-01</issueDate></invoiceHeader></invoice></InvoicesDoc>")
                .getBytes("ISO-8859-7"));
    }

    /** One timer pass, as _timer1_tick starts it, that must send this many requests; it returns when the pass ends. */
    static void tick(int sends) throws Exception {
        // _taskcounter rises once per submitted job, so the difference counts this pass's
        // requests.
        int before = httputils2service._taskcounter;
        main.ResumableSub_timer1_tick pass = new main.ResumableSub_timer1_tick();
        fx(() -> pass.resume(main.ba, null));
        until(() -> pass.state == -1);
        fx(() -> {});
        assertEquals(sends, httputils2service._taskcounter - before);
    }

    /** Clicks the item of the newest tray icon's menu, as the tray does. */
    static void click(String label) throws Exception {
        PopupMenu menu = icon().getPopupMenu();
        for (int i = 0; i < menu.getItemCount(); i++)
            if (menu.getItem(i).getLabel().equals(label)) menu.getItem(i).dispatchEvent(new ActionEvent(menu.getItem(i), ActionEvent.ACTION_PERFORMED, label));
        fx(() -> {});
    }

    static TrayIcon icon() {
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        return icons[icons.length - 1];
    }

    static javafx.stage.Window showing(java.util.function.Predicate<javafx.stage.Window> which) {
        return javafx.stage.Window.getWindows().stream().filter(w -> w.isShowing() && which.test(w)).findFirst().get();
    }

    static long checks() {
        return Pattern.compile("^check$", Pattern.MULTILINE).matcher(output.toString()).results().count();
    }

    static String standIns() {
        try {
            return read(app, "stand-ins.log");
        } catch (IOException e) {
            // A missing log reads as empty, so until() keeps polling.
            return "";
        }
    }

    static String read(File dir, String name) throws IOException {
        return Files.readString(new File(dir, name).toPath());
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void fx(Step step) throws Exception {
        FutureTask<Void> task = new FutureTask<>(() -> { step.run(); return null; });
        Platform.runLater(task);
        try {
            // Rethrows the step's own exception instead of the ExecutionException wrapper; a step
            // not done within 20 seconds ends in TimeoutException.
            task.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    static void until(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms at most 200 times, about 10 seconds; the final assert fails the test
        // if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
