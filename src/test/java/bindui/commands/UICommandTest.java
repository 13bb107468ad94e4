/*
 * Checks that one UICommand runs its onExecute from a view click, from a direct run and from a
 * broadcast of an action it is registered for. Recording overrides only the no-argument onExecute,
 * yet the broadcast with an argument still counts, so the argument form falls back to it. setUp
 * binds the Application for injection, and tearDown clears the registry.
 */
package bindui.commands;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import bindui.InjectService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UICommandTest {

    public static class Recording extends UICommand {
        public final List<String> runs = new ArrayList<String>();

        @Override
        public void onExecute() {
            runs.add("run");
        }
    }

    @Before
    public void setUp() {
        InjectService.bindInstance(Application.class, RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        InjectService.cleanUp();
    }

    @Test
    public void clickRunAndBroadcastRunTheSameCommand() {
        Recording command = new Recording();
        command.onClick(new View(RuntimeEnvironment.getApplication()));
        command.run();
        UICommand.registerCommand(command, "bindui.test.SAVE");
        UICommand.broadcastWithArgument("bindui.test.SAVE", "ignored");
        // Broadcast delivery is queued on the main looper, so it is idled before counting.
        ShadowLooper.idleMainLooper();
        assertEquals(3, command.runs.size());

        // Unregistering keeps the receiver from outliving the test.
        UICommand.unregisterCommand(command);
    }
}
