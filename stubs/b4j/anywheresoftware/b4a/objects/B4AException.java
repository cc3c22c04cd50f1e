// Stand-in for the B4J runtime: the error handed to Application_Error.
package anywheresoftware.b4a.objects;

public class B4AException extends Exception {
    public B4AException(Throwable error) {
        super(error);
    }
}
