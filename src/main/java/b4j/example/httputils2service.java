/*
 * Runs each httpjob's request through one shared client and hands the result back to that job.
 * _process_globals must run before any submit: it creates the client, whose events are named hc,
 * and the empty id map. _submitjob numbers jobs 1, 2, … and passes the number as task id; the hc_
 * handlers remove the job by that id and complete it.
 */
package b4j.example;

// The shared HTTP client. It sends each job's request and completes the job with the result.
public class httputils2service {
public static anywheresoftware.b4a.BA ba = new anywheresoftware.b4j.objects.FxBA("b4j.example", "b4j.example.httputils2service", null);
static {
// Registers the _hc_ subs so that the client's events reach them.
ba.loadHtSubs(httputils2service.class);
}
public static anywheresoftware.b4h.okhttp.OkHttpClientWrapper _hc = null;
public static anywheresoftware.b4a.objects.collections.Map _taskidtojob = null;
public static int _taskcounter = 0;
public static String  _process_globals() throws Exception{
_hc = new anywheresoftware.b4h.okhttp.OkHttpClientWrapper();
_hc.Initialize("hc");
_taskidtojob = new anywheresoftware.b4a.objects.collections.Map();
_taskcounter = 0;
return "";
}
public static String  _submitjob(b4j.example.httpjob _job) throws Exception{
_taskcounter = (int) (_taskcounter+1);
_taskidtojob.Put((Object)(_taskcounter),(Object)(_job));
_hc.Execute(ba,_job._req,_taskcounter);
return "";
}
public static String  _hc_responsesuccess(String _response,int _taskid) throws Exception{
((b4j.example.httpjob)(_taskidtojob.Remove((Object)(_taskid))))._complete(anywheresoftware.b4a.keywords.Common.True,_response);
return "";
}
// A non-2xx status or a connection failure.
public static String  _hc_responseerror(String _reason,int _statuscode,int _taskid) throws Exception{
((b4j.example.httpjob)(_taskidtojob.Remove((Object)(_taskid))))._complete(anywheresoftware.b4a.keywords.Common.False,_reason);
return "";
}
}
