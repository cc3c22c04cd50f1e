/*
 * Runs a JavaFX desktop uploader that lives in the system tray and, on a timer, posts XML invoice
 * files from a sendxml folder to a configured web service, then records each result. _appstart
 * loads settings from mydata.ini into static fields, builds the tray icon and starts timer1. Each
 * tick runs ResumableSub_timer1_tick, which walks the folder, calls _sendinvoice for files whose
 * schedule is due and waits for each one's "complete" event before posting any pending
 * cancellation. Results are kept in files beside the XML (.xmlresponse, .sent and the "sent."
 * ledger) and in errors.log through _appendlog, while the tray icon's colour and tooltip report
 * progress. The tooltip text is also shared state: the tick reads it to decide whether to stop and
 * whether to restore the ready icon.
 */
package b4j.example;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.Shell;
import anywheresoftware.b4j.objects.SystemTrayWrapper;

import javafx.application.Application;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * All program state lives in static fields; the single Application instance serves only as the
 * JavaFX entry point and is published in FxBA.application.
 */
public class main extends Application {
    public static main mostCurrent = new main();
    /**
     * Shared BA context that raises the event subs of this class by name; loadHtSubs in the static
     * block loads the lowercase _name methods it can dispatch to.
     */
    public static BA ba = new FxBA("b4j.example", "b4j.example.main", null);
    static {
        ba.loadHtSubs(main.class);
        // SHELL and CREATE are raised here only under a BA whose class name ends in ShellBA; under
        // a plain FxBA, startup goes through start instead.
        if (ba.getClass().getName().endsWith("ShellBA")) { 
            ba.raiseEvent2(null, true, "SHELL", false); 
            ba.raiseEvent2(null, true, "CREATE", true, "b4j.example.main", ba);
        }
    }
    public static anywheresoftware.b4a.keywords.Common __c = null;
	public static JFX _fx = null;
	public static Form _mainform = null;
	/**
	 * Folder for errors.log and the sendxml subfolder; it starts as the application folder and is
	 * replaced by the "path" setting when that setting is not blank.
	 */
	public static String _datafolder = "";
	public static anywheresoftware.b4a.objects.collections.Map _settingsmap = null;
	public static String _username = "";
	public static String _password = "";
	public static String _ikey = "";
	public static String _urlsend = "";
	public static String _urlcancel = "";
	/**
	 * Drives the send passes. Each pass switches it off while it runs, and after a stopping error
	 * it stays off until the continue menu item turns it back on.
	 */
	public static anywheresoftware.b4a.objects.Timer _timer1 = null;
	public static long _intervalms = 0L;
	/**
	 * Schedule mode from the settings, matched after trimming and lowercasing against interval,
	 * month20, 3month20 and nextday; any other value sends every .xml at once.
	 */
	public static String _sendevery = "";
	/**
	 * Cancellation mark from the first line of cancelinvoice; kept in a static field so the tick
	 * still has it when the HTTP answer resumes it, and cleared afterwards.
	 */
	public static String _markid = "";
	public static boolean _continueaftererror = false;
	public static String _path = "";
	public static anywheresoftware.b4a.objects.B4XViewWrapper.XUI _xui = null;
	public static SystemTrayWrapper _tray = null;
	public static SystemTrayWrapper.TrayIconWrapper _icon1 = null;
	public static anywheresoftware.b4j.objects.ImageViewWrapper.ImageWrapper _blueimage = null;
	public static anywheresoftware.b4j.objects.ImageViewWrapper.ImageWrapper _redimage = null;
	public static anywheresoftware.b4j.objects.ImageViewWrapper.ImageWrapper _yellowimage = null;
	public static anywheresoftware.b4j.objects.ImageViewWrapper.ImageWrapper _greenimage = null;
	public static b4j.example.httputils2service _httputils2service = null;
    /**
     * Guards initializeProcessGlobals so the globals are built only once, even if it is called
     * again.
     */
    private static boolean processGlobalsRun;
	public static Class<?> getObject() {
		return main.class;
	}
    public static void main(String[] args) {
        // launch starts the JavaFX runtime, which then calls start on the JavaFX thread.
        launch(args);
    }
    @Override
	public void start (Stage stage) {
		try {
            // Turns off LCD subpixel text rendering before any window is built.
            System.setProperty("prism.lcdtext", "false");
			FxBA.application = this;
			Common.setDensity(Screen.getPrimary().getDpi());
            Common.LogDebug("Program started.");
			// Must come before appstart is raised, because _appstart uses _tray, _icon1, _timer1
			// and the images that _process_globals creates.
			initializeProcessGlobals(); 		
            
			Form form1 = new Form();
            form1.initWithStage(ba, stage, 340, 80);
			// The stage is wrapped in a 340 by 80 Form and passed to appstart together with the
			// raw command-line arguments.
			ba.raiseEvent(null, "appstart", form1, (String [])getParameters().getRaw().toArray(new String[0]));
		} catch (Throwable e) {
			// Any startup failure is printed and ends the process with exit status 1.
			BA.printException(e, true);
            System.exit(1);
		}
    }
    /**
     * Opens errors.log in the current data folder in append mode on every call, so entries build
     * up until the continue menu item deletes the file; WriteLine plus the extra CRLF leaves a
     * blank line after each entry.
     */
    public static String _appendlog(String _what) throws Exception{
anywheresoftware.b4a.objects.streams.File.TextWriterWrapper _lg = null;
_lg = new anywheresoftware.b4a.objects.streams.File.TextWriterWrapper();
_lg.Initialize2((java.io.OutputStream)(anywheresoftware.b4a.keywords.Common.File.OpenOutput(_datafolder,"errors.log",anywheresoftware.b4a.keywords.Common.True).getObject()),"UTF8");
_lg.WriteLine(_what+anywheresoftware.b4a.keywords.Common.CRLF);
_lg.Close();
return "";
}
public static boolean  _application_error(anywheresoftware.b4a.objects.B4AException _error,String _stacktrace) throws Exception{
return anywheresoftware.b4a.keywords.Common.True;
}
/**
 * Sets things up in a fixed order: the date format is set before any DateParse in the tick, the
 * tray icon exists before any send updates it, and the data folder is final before the support
 * files are copied and the timer starts.
 */
public static String  _appstart(Form _form1,String[] _args) throws Exception{
_mainform = _form1;
_mainform.setResizable(anywheresoftware.b4a.keywords.Common.False);
_mainform.getRootPane().LoadLayout(ba,"1");
anywheresoftware.b4a.keywords.Common.DateTime.setTimeFormat("HH:mm:ss");
anywheresoftware.b4a.keywords.Common.DateTime.setDateFormat("yyyy-MM-dd");
_tray.Initialize();
// These labels must match the strings in _icon1_menuclick exactly, because the menu event passes
// the clicked label.
String[] _menuitems = new String[]{"Περί...","Συνέχιση Αποστολής XML...","Αλλαγή Επιλογών","Δείτε τα τελευταία logs...","Έξοδος από SendInvoice"};
_blueimage = _fx.LoadImage(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"blue.png");
_redimage = _fx.LoadImage(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"red.png");
_greenimage = _fx.LoadImage(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"green.png");
_yellowimage = _fx.LoadImage(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"yellow.png");
// The "icon1" event prefix routes menu clicks to _icon1_menuclick; the icon starts blue, which is
// the ready state.
_icon1.Initialize(ba,"icon1",_blueimage.getObject(),anywheresoftware.b4a.keywords.Common.ArrayToList(_menuitems));
_icon1.setToolTip("Acme SendInvoice - έτοιμο για χρήση.");
_tray.AddTrayIcon(_icon1);
_datafolder = anywheresoftware.b4a.keywords.Common.File.getDirApp();
_xui.SetDataFolder(_datafolder);
// A missing mydata.ini is seeded from the assets, so the read below normally finds a file.
// Settings always come from the application folder, even when "path" moves the data folder.
if (anywheresoftware.b4a.keywords.Common.File.Exists(_datafolder,"mydata.ini")==anywheresoftware.b4a.keywords.Common.False) { 
anywheresoftware.b4a.keywords.Common.File.Copy(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"mydata.ini",_datafolder,"mydata.ini");
 };
if (anywheresoftware.b4a.keywords.Common.File.Exists(_datafolder,"mydata.ini")==anywheresoftware.b4a.keywords.Common.True) { 
_settingsmap = anywheresoftware.b4a.keywords.Common.File.ReadMap(_datafolder,"mydata.ini");
_username = BA.ObjectToString(_settingsmap.Get((Object)("username")));
_password = BA.ObjectToString(_settingsmap.Get((Object)("password")));
_ikey = BA.ObjectToString(_settingsmap.Get((Object)("ikey")));
_urlsend = BA.ObjectToString(_settingsmap.Get((Object)("sendinvoice")));
// The trailing "=" means the tick only has to append the mark id to form the cancel URL.
_urlcancel = BA.ObjectToString(_settingsmap.Get((Object)("cancelinvoice")))+"=";
// Timer period in milliseconds. Settings are read only here, so edits made through the options
// menu take effect on the next start.
_intervalms = BA.ObjectToLongNumber(_settingsmap.Get((Object)("intervalms")));
_sendevery = BA.ObjectToString(_settingsmap.Get((Object)("sendevery")));
_continueaftererror = BA.ObjectToBoolean(_settingsmap.Get((Object)("continueaftererror")));
_path = BA.ObjectToString(_settingsmap.Get((Object)("path")));
// an empty path keeps the application folder, otherwise the configured path becomes the data folder
if ((_path.trim()).equals("")) { 
_path = _datafolder;}
else {
_datafolder = _path;};
 };
// Called again because the data folder may have just switched to the configured path.
_xui.SetDataFolder(_datafolder);
// balloon.bat and readme.txt are copied into the final data folder, which is where
// ShowNotification runs balloon.bat from.
if (anywheresoftware.b4a.keywords.Common.File.Exists(_datafolder,"balloon.bat")==anywheresoftware.b4a.keywords.Common.False) { 
anywheresoftware.b4a.keywords.Common.File.Copy(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"balloon.bat",_datafolder,"balloon.bat");
 };
if (anywheresoftware.b4a.keywords.Common.File.Exists(_datafolder,"readme.txt")==anywheresoftware.b4a.keywords.Common.False) { 
anywheresoftware.b4a.keywords.Common.File.Copy(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"readme.txt",_datafolder,"readme.txt");
 };
// The first tick comes one interval after startup, and each tick runs a full send pass.
_timer1.Initialize(ba,"timer1",_intervalms);
_timer1.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * Returns the text of the first <name>...</name> pair by skipping past the opening tag, whose
 * length is the name length plus 2. Example: in "<a><invoiceMark>123</invoiceMark></a>" the tag
 * starts at 3, so the text starts at 3+1+11+1 = 16 and "123" is returned. The closing tag is
 * searched for only after that point; if it is absent, indexOf gives -1 and substring throws.
 */
public static String  _getelement(String _inputstring,String _elementname) throws Exception{
int _i = 0;
String _rest = "";
String _text = "";
// text between <ElementName> and </ElementName>
_i = (int) (_inputstring.indexOf("<"+_elementname+">")+1+_elementname.length()+1);
_rest = _inputstring.substring(_i);
_text = _rest.substring((int) (0),_rest.indexOf("</"+_elementname+">"));
return _text;
}
public static String  _icon1_menuclick(String _label) throws Exception{
// switchObjectToInt returns the label's position in its own list, which differs from the menu
// array's order: 0 exit, 1 options, 2 logs, 3 continue, 4 about.
switch (BA.switchObjectToInt(_label,"Έξοδος από SendInvoice","Αλλαγή Επιλογών","Δείτε τα τελευταία logs...","Συνέχιση Αποστολής XML...","Περί...")) {
case 0:
anywheresoftware.b4a.keywords.Common.ExitApplication();
 break;
case 1: {
// The timer is switched off here and stays off until the continue item turns it back on.
_timer1.setEnabled(anywheresoftware.b4a.keywords.Common.False);
Shell _shl = new Shell();
_shl.Initialize("shl","notepad.exe",anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{anywheresoftware.b4a.keywords.Common.File.Combine(anywheresoftware.b4a.keywords.Common.File.getDirApp(),"mydata.ini")}));
// A timeout of -1 lets notepad run with no time limit.
_shl.Run(ba,(long) (-1));
 break;
}
case 2: {
_timer1.setEnabled(anywheresoftware.b4a.keywords.Common.False);
Shell _shl = new Shell();
// Opens the log from the current data folder, which is where _appendlog writes it.
_shl.Initialize("shl","notepad.exe",anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{anywheresoftware.b4a.keywords.Common.File.Combine(_datafolder,"errors.log")}));
_shl.Run(ba,(long) (-1));
 break;
}
case 3:
// MsgboxAsync does not block, so clearing errors.log, restoring the blue ready icon and tooltip,
// and re-enabling the timer all happen straight away.
_xui.MsgboxAsync(ba,"Θα συνεχιστεί η αποστολή δεδομένων, αν υπήρχε πρόβλημα καλό θα είναι να έχει διορθωθεί...","Acme SendInvoice");
anywheresoftware.b4a.keywords.Common.File.Delete(_datafolder,"errors.log");
_icon1.SetImage(_blueimage.getObject());
_icon1.setToolTip("Acme SendInvoice - έτοιμο για χρήση.");
_timer1.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 break;
case 4:
// The about item shows the main form with the blue icon.
_mainform.setIcon(_blueimage.getObject());
_mainform.Show();
 break;
}
;
return "";
}
/**
 * Builds this class's globals and then those of httputils2service; a checked exception is rethrown
 * unchecked, so the catch in start ends the program.
 */
public static void initializeProcessGlobals() {
    if (!processGlobalsRun) {
        processGlobalsRun = true;
        try {
            _process_globals();
            httputils2service._process_globals();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
/**
 * Creates the wrapper objects that _appstart later initializes; strings and numbers keep their
 * defaults until mydata.ini is read.
 */
public static String  _process_globals() throws Exception{
_fx = new JFX();
_mainform = new Form();
_datafolder = "";
_settingsmap = new anywheresoftware.b4a.objects.collections.Map();
_username = "";
_password = "";
_ikey = "";
_urlsend = "";
_urlcancel = "";
_timer1 = new anywheresoftware.b4a.objects.Timer();
_intervalms = 0L;
_sendevery = "";
_markid = "";
_continueaftererror = false;
_path = "";
_xui = new anywheresoftware.b4a.objects.B4XViewWrapper.XUI();
_tray = new SystemTrayWrapper();
_icon1 = new SystemTrayWrapper.TrayIconWrapper();
_blueimage = new anywheresoftware.b4j.objects.ImageViewWrapper.ImageWrapper();
_redimage = new anywheresoftware.b4j.objects.ImageViewWrapper.ImageWrapper();
_yellowimage = new anywheresoftware.b4j.objects.ImageViewWrapper.ImageWrapper();
_greenimage = new anywheresoftware.b4j.objects.ImageViewWrapper.ImageWrapper();
return "";
}
/**
 * Runs the send at once up to its first wait and returns the ResumableSub, so the tick can wait on
 * its "complete" event.
 */
public static BA.ResumableSub _sendinvoice(String _xmlfile) throws Exception{
BA.ResumableSub rsub = new ResumableSub_sendinvoice(_xmlfile);
rsub.resume(ba, null);
return rsub;
}
// Sends one XML invoice; resumes when the HTTP job reports JobDone. When it ends it raises "complete"
// with itself as sender, for the pass that waits for it.
public static class ResumableSub_sendinvoice extends BA.ResumableSub {
/**
 * Name as listed, including .xml; _xmlfile1 is the same name with ".xml" removed and is the base
 * for the .xml, .xmlresponse and .sent files.
 */
String _xmlfile;
String _xmlfile1 = "";
anywheresoftware.b4a.objects.streams.File.TextReaderWrapper _reader = null;
b4j.example.httpjob _job = null;
anywheresoftware.b4a.objects.streams.File.TextWriterWrapper _writer = null;
String _xmlresponse = "";
String _message = "";
// Each send keeps its own resend flag, so no other send can change it before this one is answered.
int _again = 0;

public ResumableSub_sendinvoice(String _xmlfile) {
this._xmlfile = _xmlfile;
}

@Override
public void resume(BA ba, Object[] os) throws Exception {
switch (state) {
case 0:
_xmlfile1 = _xmlfile.replace(".xml","");
// With no ledger file there is nothing to check, so the file is sent as new, with _again left at
// 0.
if (anywheresoftware.b4a.keywords.Common.File.Exists(_datafolder+"\\sendxml","sent.")==anywheresoftware.b4a.keywords.Common.True) { 
_reader = new anywheresoftware.b4a.objects.streams.File.TextReaderWrapper();
_reader.Initialize2((java.io.InputStream)(anywheresoftware.b4a.keywords.Common.File.OpenInput(_datafolder+"\\sendxml","sent.").getObject()),"UTF8");
_again = (int) (0);
// The name is looked for as a whole ledger line "name|", so "A1" is not found inside a line "A10|".
if ((anywheresoftware.b4a.keywords.Common.CRLF+_reader.ReadAll()).contains(anywheresoftware.b4a.keywords.Common.CRLF+_xmlfile1+"|")) { 
// listed as sent but without its .sent mark: send it again
if (anywheresoftware.b4a.keywords.Common.File.Exists(_datafolder+"\\sendxml",_xmlfile1+".sent")==anywheresoftware.b4a.keywords.Common.False) { 
_reader.Close();
_shownotification(_xmlfile1+" - έγινε Επαναυποβολή !!!",_xmlfile1+" - έγινε Επαναυποβολή !!!","Error");
_appendlog(anywheresoftware.b4a.keywords.Common.DateTime.Date(anywheresoftware.b4a.keywords.Common.DateTime.getNow())+" - "+anywheresoftware.b4a.keywords.Common.DateTime.Time(anywheresoftware.b4a.keywords.Common.DateTime.getNow()));
_appendlog("---------------------------------------------------------------");
_appendlog(_xmlfile1+" - έγινε Επαναυποβολή !!!");
_appendlog("---------------------------------------------------------------");
// Setting _again to 1 stops the ledger from getting a second line for this name if the resend
// succeeds.
_again = (int) (1);
 }else {
// Both listed and marked: nothing is sent, but "complete" is still raised so the waiting tick
// moves on.
_reader.Close();
state = -1;
ba.raiseEventFromUI(this,"complete");
return;
 };
 }else {
// Not in the ledger: the name is logged and the file is sent as new.
anywheresoftware.b4a.keywords.Common.Log(_xmlfile1);
_reader.Close();
 };
 };
_job = new b4j.example.httpjob();
_job._initialize(ba,"job1",main.getObject());
_reader = new anywheresoftware.b4a.objects.streams.File.TextReaderWrapper();
// The XML is read with the ISO-8859-7 charset and posted as the request body to the sendinvoice
// URL.
_reader.Initialize2((java.io.InputStream)(anywheresoftware.b4a.keywords.Common.File.OpenInput(_datafolder+"\\sendxml",_xmlfile1+".xml").getObject()),"ISO-8859-7");
_job._poststring(_urlsend,_reader.ReadAll());
_reader.Close();
// The headers are set after _poststring, which creates the request they are added to.
_job._getrequest().SetHeader("aade-user-id",_username);
_job._getrequest().SetHeader("ocp-apim-subscription-key",_ikey);
// WaitFor registers this sub for the job's JobDone; saving state 1 and returning lets resume
// continue from there.
anywheresoftware.b4a.keywords.Common.WaitFor("jobdone", ba, this, (Object)(_job));
state = 1;
return;
case 1:
state = -1;
_job = (b4j.example.httpjob) os[0];
// A failed request, which HttpJob reports both for errors and for non-success HTTP status codes,
// is logged further down as a user or key problem.
if (_job._success) { 
anywheresoftware.b4a.keywords.Common.Log(_job._getstring());
_writer = new anywheresoftware.b4a.objects.streams.File.TextWriterWrapper();
// The response always overwrites <name>.xmlresponse (append is False), whether the invoice was
// accepted or rejected.
_writer.Initialize2((java.io.OutputStream)(anywheresoftware.b4a.keywords.Common.File.OpenOutput(_datafolder+"\\sendxml",_xmlfile1+".xmlresponse",anywheresoftware.b4a.keywords.Common.False).getObject()),"UTF8");
_writer.Write(_job._getstring());
_writer.Close();
// Acceptance depends only on finding the exact text <statusCode>Success</statusCode> in the body.
if (_job._getstring().contains("<statusCode>Success</statusCode>")) { 
anywheresoftware.b4a.keywords.Common.Log("All good!");
if (_again==0) { 
_writer = new anywheresoftware.b4a.objects.streams.File.TextWriterWrapper();
// Only first-time sends are added to the ledger, each as one appended "name|" line.
_writer.Initialize2((java.io.OutputStream)(anywheresoftware.b4a.keywords.Common.File.OpenOutput(_datafolder+"\\sendxml","sent.",anywheresoftware.b4a.keywords.Common.True).getObject()),"UTF8");
_writer.WriteLine(_xmlfile1+"|");
_writer.Close();
 };
// Writing <name>.sent with the returned invoiceMark is what makes later passes skip this file.
_writer.Initialize2((java.io.OutputStream)(anywheresoftware.b4a.keywords.Common.File.OpenOutput(_datafolder+"\\sendxml",_xmlfile1+".sent",anywheresoftware.b4a.keywords.Common.True).getObject()),"UTF8");
_writer.WriteLine(_getelement(_job._getstring().trim(),"invoiceMark"));
_writer.Close();
_icon1.SetImage(_greenimage.getObject());
_icon1.setToolTip("Απεστάλει Παραστατικό XML κανονικά με αριθμό "+_getelement(_job._getstring().trim(),"invoiceMark")+"...");
 }else {
// The rejection text is read back from the .xmlresponse file written above.
_xmlresponse = anywheresoftware.b4a.keywords.Common.File.ReadString(_datafolder+"\\sendxml",_xmlfile1+".xmlresponse");
_message = _getelement(_xmlresponse,"message");
_appendlog(anywheresoftware.b4a.keywords.Common.DateTime.Date(anywheresoftware.b4a.keywords.Common.DateTime.getNow())+" - "+anywheresoftware.b4a.keywords.Common.DateTime.Time(anywheresoftware.b4a.keywords.Common.DateTime.getNow()));
_appendlog("---------------------------------------------------------------");
// Math.min keeps the excerpt inside the message: a 12-character message is logged whole, while a
// longer one is cut to its first 30 characters, and "..." follows either way.
_appendlog(_xmlfile1+anywheresoftware.b4a.keywords.Common.CRLF+"Δεν αποστάλθηκε στο MYDATA, λόγος: "+_getelement(_xmlresponse,"statusCode")+anywheresoftware.b4a.keywords.Common.CRLF+"Μήνυμα: "+_message.substring((int) (0),Math.min(30,_message.length()))+"..."+anywheresoftware.b4a.keywords.Common.CRLF+"Κωδικός Λάθους: "+_getelement(_xmlresponse,"code"));
_appendlog("---------------------------------------------------------------");
_shownotification(_getelement(_xmlresponse,"statusCode"),_xmlfile1+" - Δεν αποστάλθηκε στο MYDATA","Error");
_icon1.SetImage(_redimage.getObject());
// The tick compares against this exact tooltip to decide whether to stop, so the two texts must be
// kept the same.
_icon1.setToolTip("Προσοχή δεν Απεστάλει Παραστατικό XML...");
anywheresoftware.b4a.keywords.Common.Log("Need to search it!!!");
// Without continueaftererror the timer is switched off here as well; state 4 of the tick then ends
// the pass.
if (_continueaftererror==anywheresoftware.b4a.keywords.Common.False) { 
_timer1.setEnabled(anywheresoftware.b4a.keywords.Common.False);};
 };
 }else {
_appendlog(anywheresoftware.b4a.keywords.Common.DateTime.Date(anywheresoftware.b4a.keywords.Common.DateTime.getNow())+" - "+anywheresoftware.b4a.keywords.Common.DateTime.Time(anywheresoftware.b4a.keywords.Common.DateTime.getNow()));
_appendlog("---------------------------------------------------------------");
_appendlog(_xmlfile1+anywheresoftware.b4a.keywords.Common.CRLF+"Δεν αποστάλθηκε στο MYDATA, λόγος: Λάθος όνομα χρήστη/κωδικός/secretkey...");
_appendlog("---------------------------------------------------------------");
_icon1.SetImage(_redimage.getObject());
// This tooltip is the other text that state 4 of the tick checks.
_icon1.setToolTip("Λάθος όνομα χρήστη/κωδικός/secretkey...");
if (_continueaftererror==anywheresoftware.b4a.keywords.Common.False) { 
_timer1.setEnabled(anywheresoftware.b4a.keywords.Common.False);};
 };
// Raised after every outcome, so the tick's wait on "complete" ends whether the invoice was
// accepted, rejected or failed.
ba.raiseEventFromUI(this,"complete");
return;
default:
return;
}
}
}
/**
 * Left empty: the finished job reaches the waiting code through WaitFor.
 */
public static void  _jobdone(b4j.example.httpjob _j) throws Exception{
}
/**
 * The caller does not wait for the balloon script; the sub runs up to its wait and then returns.
 */
public static void  _shownotification(String _text,String _title,String _info) throws Exception{
new ResumableSub_ShowNotification(_text,_title,_info).resume(ba, null);
}
// Shows a balloon through balloon.bat and waits for the script to finish.
public static class ResumableSub_ShowNotification extends BA.ResumableSub {
String _text;
String _title;
String _info;
Shell _shl = null;
boolean _success = false;
int _exitcode = 0;
String _stdout = "";
String _stderr = "";

public ResumableSub_ShowNotification(String _text,String _title,String _info) {
this._text = _text;
this._title = _title;
this._info = _info;
}

@Override
public void resume(BA ba, Object[] os) throws Exception {
switch (state) {
case 0:
_shl = new Shell();
_shl.Initialize("shl","cmd.exe",anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"/c",anywheresoftware.b4a.keywords.Common.File.Combine(_datafolder,"balloon.bat"),_quotecmdarg(_text),_quotecmdarg(_info),_quotecmdarg(_title)}));
// The script is given 10000 ms before it times out.
_shl.Run(ba,(long) (10000));
anywheresoftware.b4a.keywords.Common.WaitFor("shl_processcompleted", ba, this, null);
state = 1;
return;
case 1:
state = -1;
// os holds the ProcessCompleted arguments in the order success, exit code, stdout, stderr; only
// success is logged.
_success = (Boolean) os[0];
_exitcode = (Integer) os[1];
_stdout = (String) os[2];
_stderr = (String) os[3];
anywheresoftware.b4a.keywords.Common.Log(BA.ObjectToString(_success));
return;
default:
return;
}
}
}
public static void  _shl_processcompleted(boolean _success,int _exitcode,String _stdout,String _stderr) throws Exception{
}
// wraps a value in double quotes so cmd.exe passes it to the script as one literal argument
private static String _quotecmdarg(String _value) {
// Null becomes the empty argument "". Double quotes and percent signs become apostrophes and line
// breaks become spaces, so a value cannot end the quoting, expand a variable or end the command
// line. Example: a"b 5% followed by a newline and x gives "a'b 5' x".
String _s = _value == null ? "" : _value;
_s = _s.replace("\"", "'").replace("%", "'").replace("\r", " ").replace("\n", " ");
return "\"" + _s + "\"";
}
public static void  _timer1_tick() throws Exception{
// Each tick starts a new pass as its own ResumableSub.
new ResumableSub_timer1_tick().resume(ba, null);
}
// Sends the pending XML files, then the cancellation in "cancelinvoice" if there is one.
public static class ResumableSub_timer1_tick extends BA.ResumableSub {
anywheresoftware.b4a.objects.collections.List _filelist = null;
/**
 * Index into _filelist; it is a field because the loop is left and re-entered across waits.
 */
int _k = 0;
String _whatfile = "";
long _lastmodified = 0L;
long _target = 0L;
anywheresoftware.b4a.objects.streams.File.TextReaderWrapper _reader = null;
b4j.example.httpjob _job = null;
/**
 * Set only when a send was started for the current file; null means the file was skipped.
 */
BA.ResumableSub _rs = null;

@Override
public void resume(BA ba, Object[] os) throws Exception {
// The while loop lets a state chosen with continue run at once, without another resume call.
while (true) {
switch (state) {
case -1:
return;
case 0:
// Switching the timer off first stops a new tick from starting a second pass while this one waits
// on HTTP replies.
_timer1.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_filelist = new anywheresoftware.b4a.objects.collections.List();
// The list is taken once per pass, so files added later are picked up on the next tick.
_filelist = anywheresoftware.b4a.keywords.Common.File.ListFiles(_datafolder+"\\sendxml");
anywheresoftware.b4a.keywords.Common.Log("check");
// Falls through into state 3 to start the loop at the first file.
_k = (int) (0) ;
// The loop goes on here with the next file once a send has been answered.
case 3:
{
final int step4 = 1;
// With an empty folder the limit is -1 and the loop body never runs.
final int limit4 = (int) (_filelist.getSize()-1);
for (;(step4 > 0 && _k <= limit4) || (step4 < 0 && _k >= limit4) ;_k = ((int)(0 + _k + step4))  ) {
// The icon turns yellow for every listed file, .xml or not, so the tooltip reads "trying" unless a
// later send changes it.
_icon1.SetImage(_yellowimage.getObject());
_icon1.setToolTip("Προσπάθεια Αποστολής XML στοιχείων...");
_whatfile = BA.ObjectToString(_filelist.Get(_k));
// Only names ending in .xml are sent; .xmlresponse, .sent and the ledger files are skipped.
if (_whatfile.endsWith(".xml")) { 
_lastmodified = (long) (0);
_lastmodified = anywheresoftware.b4a.keywords.Common.File.LastModified(_datafolder+"\\sendxml",_whatfile);
// Case order: 0 interval sends on every pass, 1 is month20, 2 is 3month20 and 3 is nextday; an
// unmatched mode falls to default and also sends at once.
switch (BA.switchObjectToInt(_sendevery.trim().toLowerCase(),"interval","month20","3month20","nextday")) {
case 0:
_rs = _sendinvoice(_whatfile);
 break;
case 1:
// 45 days after the first day of the file's month
_target = (long) (0);
// DateParse relies on the yyyy-MM-dd format set in _appstart; the date string is built from
// GetYear and GetMonth of the last-modified time.
_target = anywheresoftware.b4a.keywords.Common.DateTime.DateParse(BA.NumberToString(anywheresoftware.b4a.keywords.Common.DateTime.GetYear(_lastmodified))+"-"+BA.NumberToString(anywheresoftware.b4a.keywords.Common.DateTime.GetMonth(_lastmodified))+"-01");
// 45 days is 3,888,000,000 ms, more than an int can hold, hence the long literals. For example, a
// file last modified in month 3 is sent once 45 days have passed since day 1 of month 3.
if (_target+(86400000L*45L)<anywheresoftware.b4a.keywords.Common.DateTime.getNow()) { 
_rs = _sendinvoice(_whatfile);
 };
 break;
case 2:
// the 15th of the month after the file's quarter
_target = (long) (0);
// switchObjectToInt maps months 1 to 12 onto cases 0 to 11, three per quarter.
switch (BA.switchObjectToInt(anywheresoftware.b4a.keywords.Common.DateTime.GetMonth(_lastmodified),(int) (1),(int) (2),(int) (3),(int) (4),(int) (5),(int) (6),(int) (7),(int) (8),(int) (9),(int) (10),(int) (11),(int) (12))) {
case 0:
 case 1:
 case 2:
_target = anywheresoftware.b4a.keywords.Common.DateTime.DateParse(BA.NumberToString(anywheresoftware.b4a.keywords.Common.DateTime.GetYear(_lastmodified))+"-04-15");
 break;
case 3:
 case 4:
 case 5:
_target = anywheresoftware.b4a.keywords.Common.DateTime.DateParse(BA.NumberToString(anywheresoftware.b4a.keywords.Common.DateTime.GetYear(_lastmodified))+"-07-15");
 break;
case 6:
 case 7:
 case 8:
_target = anywheresoftware.b4a.keywords.Common.DateTime.DateParse(BA.NumberToString(anywheresoftware.b4a.keywords.Common.DateTime.GetYear(_lastmodified))+"-10-15");
 break;
case 9:
 case 10:
 case 11:
// Files from months 10 to 12 wait until January 15 of the following year, hence GetYear + 1.
_target = anywheresoftware.b4a.keywords.Common.DateTime.DateParse(BA.NumberToString((anywheresoftware.b4a.keywords.Common.DateTime.GetYear(_lastmodified)+1))+"-01-15");
 break;
}
;
if (_target<anywheresoftware.b4a.keywords.Common.DateTime.getNow()) { 
_rs = _sendinvoice(_whatfile);
 };
 break;
case 3:
// one day after the file was last modified
if (_lastmodified+(86400000)<anywheresoftware.b4a.keywords.Common.DateTime.getNow()) { 
_rs = _sendinvoice(_whatfile);
 };
 break;
default:
_rs = _sendinvoice(_whatfile);
 break;
}
;
// A send is waited for, and its answer is checked in case 4, before the next file is sent.
if (_rs != null) {
// The tick pauses until this send raises "complete"; _k is advanced by hand because returning
// skips the for loop's increment.
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, (Object)(_rs));
_rs = null;
_k = _k + 1;
// State 4 checks the result before state 3 resumes the loop.
state = 4;
return;
 };
 };
 }
;
}
case 4:
// A rejected invoice or a failed request ends the pass unless told to continue.
if (_icon1.getToolTip().equals("Προσοχή δεν Απεστάλει Παραστατικό XML...") || _icon1.getToolTip().equals("Λάθος όνομα χρήστη/κωδικός/secretkey...")) { 
// When the tooltip shows a rejection or a failure and continueaftererror is off, the pass ends
// with the timer off, so nothing else runs until the continue menu item.
if (_continueaftererror==anywheresoftware.b4a.keywords.Common.False) { 
_timer1.setEnabled(anywheresoftware.b4a.keywords.Common.False);
state = -1;
return;
 };
 };
// Files remain: go back to state 3, which resumes the loop at _k.
if (_k < _filelist.getSize()) {
state = 3;
continue;
 };
// After all files, a cancelinvoice file in sendxml triggers one cancellation request.
if (anywheresoftware.b4a.keywords.Common.File.Exists(_datafolder+"\\sendxml","cancelinvoice")) { 
_icon1.SetImage(_yellowimage.getObject());
_icon1.setToolTip("Προσπάθεια Αποστολής Ακυρωτικών XML στοιχείων...");
_reader = new anywheresoftware.b4a.objects.streams.File.TextReaderWrapper();
_reader.Initialize2((java.io.InputStream)(anywheresoftware.b4a.keywords.Common.File.OpenInput(_datafolder+"\\sendxml","cancelinvoice").getObject()),"UTF8");
_job = new b4j.example.httpjob();
_job._initialize(ba,"job2",main.getObject());
// Only the first line is read, as the mark; the same mark is both the query value on the URL and
// the request body.
_markid = _reader.ReadLine();
anywheresoftware.b4a.keywords.Common.Log(_urlcancel+_markid);
_job._poststring(_urlcancel+_markid,_markid);
_job._getrequest().SetHeader("aade-user-id",_username);
_job._getrequest().SetHeader("ocp-apim-subscription-key",_ikey);
// The reader stays open across the wait and is closed in state 1.
anywheresoftware.b4a.keywords.Common.WaitFor("jobdone", ba, this, (Object)(_job));
state = 1;
return;
 };
state = 2;
continue;
case 1:
_job = (b4j.example.httpjob) os[0];
if (_job._success) { 
anywheresoftware.b4a.keywords.Common.Log(_job._getstring());
// The reader is closed before the delete, and a successful cancellation deletes cancelinvoice so
// it is not sent again.
_reader.Close();
anywheresoftware.b4a.keywords.Common.File.Delete(_datafolder+"\\sendxml","cancelinvoice");
_icon1.SetImage(_greenimage.getObject());
_icon1.setToolTip("Όλα καλά με την Αποστολή Ακυρωτικού XML - "+_markid+"...");
 }else {
_appendlog(anywheresoftware.b4a.keywords.Common.DateTime.Date(anywheresoftware.b4a.keywords.Common.DateTime.getNow())+" - "+anywheresoftware.b4a.keywords.Common.DateTime.Time(anywheresoftware.b4a.keywords.Common.DateTime.getNow()));
_appendlog("---------------------------------------------------------------");
_appendlog(_markid+anywheresoftware.b4a.keywords.Common.CRLF+"δεν ακυρώθηκε...");
_appendlog("---------------------------------------------------------------");
_icon1.SetImage(_redimage.getObject());
_icon1.setToolTip("Πρόβλημα στην Αποστολή Ακυρωτικού XML - "+_markid+"...");
// A failed cancellation keeps cancelinvoice, so a later pass will send it again.
if (_continueaftererror==anywheresoftware.b4a.keywords.Common.False) { 
_timer1.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_reader.Close();
_markid = "";
state = -1;
return;
 };
 };
// Reached after a success, or after a failure with continueaftererror on; both close the reader
// and clear the mark.
_reader.Close();
_markid = "";
state = 2;
continue;
case 2:
// The blue ready icon comes back only while the tooltip still shows the per-file "trying" text; a
// result from the last file or from a cancellation stays on screen until a later pass.
if (_icon1.getToolTip().equals("Προσπάθεια Αποστολής XML στοιχείων...")) { 
_icon1.SetImage(_blueimage.getObject());
_icon1.setToolTip("Acme SendInvoice - έτοιμο για χρήση.");
 };
// Re-enabling the timer here ends the pass normally; the stopping paths return without doing this.
_timer1.setEnabled(anywheresoftware.b4a.keywords.Common.True);
state = -1;
continue;
default:
return;
}
}
}
}
}
