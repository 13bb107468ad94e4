/*
 * Creates and wires objects by reflection from one static registry shared by the whole process.
 * bind maps a requested class to the class actually built, and bindInstance registers a ready
 * object. getInstance resolves a class through those maps, builds it with its no-argument
 * constructor and caches it when it carries @Singleton. inject walks an object's class chain,
 * filling null @Inject fields and then injecting each new object in turn. Every entry point locks
 * the same monitor, and cleanUp empties both maps.
 */
package bindui;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

public class InjectService {
    
    /**
     * Guards both maps. Java monitors are reentrant, so inject can call getInstance and itself
     * while already holding the lock.
     */
    private static final Object LOCKER = new Object();
    private static final Map<Class<?>, Class<?>> sTypes = new HashMap<Class<?>, Class<?>>();
    private static final Map<Class<?>, Object> sSingletons = new HashMap<Class<?>, Object>();
    
    @SuppressWarnings({ "unchecked" })
    public static void bind(Class<?> source, Class<?> dest) {
        synchronized (LOCKER) { sTypes.put(source, dest); }
    }
    
    public static void bindInstance(Class<?> cls, Object instance) {
        synchronized (LOCKER) { sSingletons.put(cls, instance);}
    }
    
    public static void cleanUp() {
        synchronized (LOCKER) {
            sTypes.clear();
            sSingletons.clear();
        }
    }
    
    public static <T> T getInstance(Class<T> cls) {
        synchronized (LOCKER) {
            try {
                // Singletons are looked up under the resolved class: after bind(A, AImpl), only an
                // instance stored under AImpl is found by getInstance(A), not one stored under A.
                Class<?> c = sTypes.containsKey(cls) ? sTypes.get(cls) : cls;
                if (sSingletons.containsKey(c))
                    return (T)sSingletons.get(c);
                // Needs an accessible no-argument constructor; any failure, checked or not,
                // surfaces wrapped in a RuntimeException.
                T o = (T)c.newInstance();
                if (c.isAnnotationPresent(Singleton.class))
                    sSingletons.put(c, o);
                return o;            
            }
            catch(Exception e) { throw new RuntimeException(e); }
        }
    }
    
    public static void inject(Object object) {
        inject(object, Object.class);
    }
    
    public static void inject(Object object, Class<?> rootClass) {
        synchronized (LOCKER) {
            Class<?> cls = object.getClass();
            // Scans the runtime class and its superclasses up to, but not including, rootClass.
            while(cls != rootClass) {
                try {
                    for(Field f : cls.getDeclaredFields()) {
                        f.setAccessible(true);
                        // Fields that already hold a value are left alone, so the nested inject(o)
                        // on a cached singleton only fills fields it still lacks.
                        if (f.get(object) == null && f.isAnnotationPresent(Inject.class)) {
                            Object o = getInstance(f.getType());
                            f.set(object, o);
                            inject(o);
                        }
                    }
                }
                catch(Exception e) { throw new RuntimeException(e); }
                cls = cls.getSuperclass();    
            }    
        }
    }
    
    /**
     * Passing the direct superclass as root limits the scan to fields declared in the object's own
     * class.
     */
    public static void injectSimple(Object object) {
        if (object.getClass() == Object.class)
            throw new IllegalArgumentException("Object class can't be injected");
        inject(object, object.getClass().getSuperclass());
    }
    
}
