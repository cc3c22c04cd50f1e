// Stand-in for the B4J runtime's List.
package anywheresoftware.b4a.objects.collections;

public class List extends java.util.ArrayList<Object> {
    public int getSize() {
        return size();
    }

    public Object Get(int index) {
        return get(index);
    }
}
