/*
 * Tests InjectService's static registry. bind maps an interface to a class, and bindInstance fixes
 * one object for a type. inject fills @Inject fields up the superclass chain and into the objects
 * it builds, while injectSimple fills only the object's own class. cleanUp drops every binding, so
 * tearDown calls it to keep tests from sharing state.
 */
package bindui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import javax.inject.Inject;
import javax.inject.Singleton;

public class InjectServiceTest {

    public interface Store {
    }

    public static class Clock {
    }

    @Singleton
    public static class DiskStore implements Store {
        @Inject Clock clock;
    }

    public static class Base {
        @Inject Clock baseClock;
    }

    public static class Screen extends Base {
        @Inject Store store;
        @Inject Clock clock;
    }

    @After
    public void tearDown() {
        InjectService.cleanUp();
    }

    @Test
    public void injectFillsBoundClassesRecursivelyUpTheChain() {
        InjectService.bind(Store.class, DiskStore.class);
        Screen screen = new Screen();
        InjectService.inject(screen);
        // Store is an interface, so the DiskStore binding decides what gets built, and that
        // DiskStore is injected too.
        assertTrue(screen.store instanceof DiskStore);
        assertNotNull(((DiskStore) screen.store).clock);
        assertNotNull(screen.baseClock);
        // DiskStore is @Singleton, so the registry hands back the object it already injected into
        // the screen.
        assertSame(screen.store, InjectService.getInstance(Store.class));
        // Clock has no @Singleton, so every lookup builds a new one.
        assertNotSame(screen.clock, InjectService.getInstance(Clock.class));
    }

    @Test
    public void instancesInjectSimpleAndCleanUp() {
        Clock fixed = new Clock();
        InjectService.bindInstance(Clock.class, fixed);
        InjectService.bind(Store.class, DiskStore.class);
        Screen screen = new Screen();
        InjectService.injectSimple(screen);
        assertSame(fixed, screen.clock);
        // injectSimple stops at Screen, so the field inherited from Base stays null.
        assertNull(screen.baseClock);

        InjectService.cleanUp();
        // After cleanUp the fixed Clock is forgotten and a fresh one is built.
        assertNotSame(fixed, InjectService.getInstance(Clock.class));
        try {
            // With the binding gone, nothing says which class to build for the interface.
            InjectService.getInstance(Store.class);
            fail("an unbound interface cannot be built");
        } catch (RuntimeException expected) {
        }
        try {
            InjectService.injectSimple(new Object());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
