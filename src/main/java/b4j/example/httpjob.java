package b4j.example;

// One HTTP request and its result. When it ends, JobDone is raised with the job as sender.
public class httpjob {
public anywheresoftware.b4a.BA ba;
public boolean _success = false;
public anywheresoftware.b4h.okhttp.OkHttpClientWrapper.OkHttpRequest _req = null;
public String _response = "";
public String  _initialize(anywheresoftware.b4a.BA _ba,String _name,Object _target) throws Exception{
ba = _ba;
_req = new anywheresoftware.b4h.okhttp.OkHttpClientWrapper.OkHttpRequest();
return "";
}
public String  _poststring(String _link,String _text) throws Exception{
// The text is sent as UTF8.
_req.InitializePost2(_link,_text.getBytes("UTF8"));
httputils2service._submitjob(this);
return "";
}
public anywheresoftware.b4h.okhttp.OkHttpClientWrapper.OkHttpRequest  _getrequest() throws Exception{
return _req;
}
public String  _getstring() throws Exception{
return _response;
}
public String  _complete(boolean _succeeded,String _text) throws Exception{
_success = _succeeded;
_response = _text;
ba.raiseEvent(this,"jobdone",this);
return "";
}
}
