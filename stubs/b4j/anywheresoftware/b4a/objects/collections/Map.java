// Stand-in for the B4J runtime's Map.
package anywheresoftware.b4a.objects.collections;

/**
 * As a HashMap it iterates in no set order, unlike B4J's Map, which keeps insertion order.
 */
public class Map extends java.util.HashMap<Object, Object> {
    public Object Get(Object key) {
        return get(key);
    }

    public void Put(Object key, Object value) {
        put(key, value);
    }

    public Object Remove(Object key) {
        return remove(key);
    }
}
