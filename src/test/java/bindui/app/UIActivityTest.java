/*
 * Robolectric tests of UIActivity's binding at create. It sets the @ContentView layout, binds
 * @InjectView fields either directly or through a WeakReference, copies intent extras into
 * @InjectExtra fields and fills @Inject fields from InjectService. It also ties commands to a view
 * click or a broadcast action and registers a content observer on a URI. Observers and broadcast
 * commands act only while the activity is started. setUp binds the Application for injection, and
 * tearDown clears the static registry.
 */
package bindui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.widget.TextView;

import bindui.InjectService;
import bindui.annotations.BindCommandToObserver;
import bindui.annotations.BindCommandToView;
import bindui.annotations.BindUIObserver;
import bindui.annotations.ContentView;
import bindui.annotations.InjectExtra;
import bindui.annotations.InjectView;
import bindui.commands.UICommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

@RunWith(RobolectricTestRunner.class)
public class UIActivityTest {

    public static class Service {
    }

    /**
     * Counts runs. The argument form records its data and then calls the no-argument form, so both
     * paths add to runs.
     */
    public static class Counter extends UICommand {
        public int runs;
        public String arg;

        @Override
        public void onExecute() {
            runs++;
        }

        @Override
        public void onExecute(String data) {
            arg = data;
            onExecute();
        }
    }

    public static final String NOTES = "content://bindui.test/notes";

    @ContentView(android.R.layout.simple_list_item_2)
    public static class NoteActivity extends UIActivity {
        @InjectView(android.R.id.text1) TextView title;
        /**
         * A WeakReference field gets a reference to the view rather than the view itself.
         */
        @InjectView(android.R.id.text2) WeakReference<TextView> subtitle;
        @InjectExtra("name") String name;
        /**
         * The extra is optional and the test intent lacks it, so the initializer's 7 stays.
         */
        @InjectExtra(value = "count", optional = true) Integer count = 7;
        @Inject Service service;
        int changes;
        /**
         * The null handler means onChange has no Handler to post through.
         */
        @BindUIObserver(NOTES) ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes++;
            }
        };
        /**
         * Registered for the broadcast action, so it receives the broadcast's argument.
         */
        @BindCommandToObserver("bindui.test.REFRESH") Counter refresh = new Counter();
        @BindCommandToView(android.R.id.text1) Counter save = new Counter();
    }

    @Before
    public void setUp() {
        InjectService.bindInstance(Application.class, RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        InjectService.cleanUp();
    }

    private static void notifyAndBroadcast() {
        // notifyChange reaches the observer bound to NOTES, and the broadcast reaches the refresh
        // command. Idling the main looper delivers both before the assertions run.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse(NOTES), null);
        UICommand.broadcastWithArgument("bindui.test.REFRESH", "all");
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bindsLayoutViewsExtrasAndServicesAndListensWhileStarted() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class)
                .putExtra("name", "groceries");
        ActivityController<NoteActivity> controller = Robolectric.buildActivity(NoteActivity.class, intent).setup();
        NoteActivity activity = controller.get();
        assertSame(activity.findViewById(android.R.id.text1), activity.title);
        assertSame(activity.findViewById(android.R.id.text2), activity.subtitle.get());
        assertEquals("groceries", activity.name);
        assertEquals(Integer.valueOf(7), activity.count);
        assertNotNull(activity.service);

        // The click reaches the save command bound to text1.
        activity.title.performClick();
        notifyAndBroadcast();
        assertEquals(1, activity.save.runs);
        assertEquals(1, activity.changes);
        assertEquals(1, activity.refresh.runs);
        assertEquals("all", activity.refresh.arg);

        // After pause and stop the observer and the broadcast command no longer fire, so the
        // counts stay at 1.
        controller.pause().stop();
        notifyAndBroadcast();
        assertEquals(1, activity.changes);
        assertEquals(1, activity.refresh.runs);
    }

    @Test
    public void aMissingRequiredExtraFails() {
        try {
            // The intent has no "name" extra, which is required.
            Robolectric.buildActivity(NoteActivity.class).create();
            fail();
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause != null && !(cause instanceof IllegalStateException)) cause = cause.getCause();
            // String.valueOf gives a readable failure message if no such cause was found.
            assertTrue(String.valueOf(cause), cause.getMessage().startsWith("Not value for field"));
        }
    }
}
