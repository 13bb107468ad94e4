/*
 * Robolectric tests check that a Task runs its work on another thread or on the calling thread,
 * sends the result or the exception to its callback, and stays silent after cancel. NameTask
 * records which thread ran its work and throws when that thread is named "fails", so the
 * executor's thread factory decides between success and failure. Recorder stores each callback as
 * a string in the order it arrives. Async tests poll isComplete through await, which idles the
 * main looper so that posted callbacks get delivered.
 */
package bindui.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    static boolean await(BooleanSupplier condition) throws InterruptedException {
        return await(condition, 5000);
    }

    /** Polls, idling the main looper, until the condition holds or the time passes. */
    static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        // The condition is tested before each sleep, so a condition that already holds returns at
        // once without idling.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            // Idling runs callbacks queued on the main looper, which is how success, fail and
            // finish reach the Recorder while the test thread waits.
            ShadowLooper.idleMainLooper();
        }
        // Testing again after the deadline catches a condition that came true during the last
        // idle.
        return condition.getAsBoolean();
    }

    static class Recorder extends Task.TaskCallback<String> {
        final List<String> events = new ArrayList<String>();

        @Override
        public void onSuccess(String data) {
            // The "@main" suffix records whether delivery happened on the main looper, so tests
            // can assert the delivery thread.
            events.add("success:" + data + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : ""));
        }

        @Override
        public void onFail(Exception e) {
            events.add("fail:" + e.getMessage());
        }

        @Override
        public void onFinish() {
            events.add("finish");
        }
    }

    static class NameTask extends Task<String> {
        String workThread;

        NameTask() {
        }

        NameTask(ExecutorService exec) {
            super(exec);
        }

        @Override
        protected String onExecuteWithResult() throws Exception {
            workThread = Thread.currentThread().getName();
            // Only a thread named "fails" takes this branch, so the choice of executor sets the
            // outcome.
            if (workThread.equals("fails")) throw new Exception("boom");
            return "ok";
        }
    }

    @Test
    public void asyncDeliversSuccessThenFinishOnMainThread() throws Exception {
        Recorder r = new Recorder();
        NameTask task = new NameTask();
        task.withCallback(r).async();
        assertTrue(await(task::isComplete));
        assertEquals(List.of("success:ok@main", "finish"), r.events);
        // A different thread name shows that async did not run the work on the test thread.
        assertNotEquals(Thread.currentThread().getName(), task.workThread);
    }

    @Test
    public void executorsRunTheWorkAndExceptionsReachOnFail() throws Exception {
        ExecutorService named = Executors.newSingleThreadExecutor(r -> new Thread(r, "named"));
        ExecutorService failing = Executors.newSingleThreadExecutor(r -> new Thread(r, "fails"));

        NameTask byConstructor = new NameTask(named);
        byConstructor.async();
        assertTrue(await(byConstructor::isComplete));
        assertEquals("named", byConstructor.workThread);

        Recorder r = new Recorder();
        NameTask byArgument = new NameTask();
        // The test expects the later withCallback(r) to replace the earlier null, and
        // async(failing) to override the default executor.
        byArgument.withCallback(null).withCallback(r).async(failing);
        assertTrue(await(byArgument::isComplete));
        assertEquals(List.of("fail:boom", "finish"), r.events);
        named.shutdown();
        failing.shutdown();
    }

    @Test
    public void syncRunsOnCallingThread() throws Exception {
        Recorder r = new Recorder();
        NameTask task = new NameTask();
        task.withCallback(r).sync();
        assertEquals(List.of("success:ok@main", "finish"), r.events);
        assertEquals(Thread.currentThread().getName(), task.workThread);
        assertEquals("ok", task.executeSync());

        // Without an override, the test expects onFail to receive an exception whose message
        // starts with "You must implement".
        Task<String> unimplemented = new Task<String>() {};
        Recorder failed = new Recorder();
        unimplemented.withCallback(failed).sync();
        assertTrue(failed.events.get(0).startsWith("fail:You must implement"));
        // executeSyncWithoutException gives back the supplied fallback when the work throws.
        assertEquals("fallback", unimplemented.executeSyncWithoutException("fallback"));
    }

    @Test
    public void cancelInterruptsTheWorkAndSkipsCallbacks() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        // A one-element array lets the anonymous class set a flag, since captured locals must be
        // effectively final.
        final boolean[] interrupted = new boolean[1];
        Recorder r = new Recorder();
        Task<String> task = new Task<String>() {
            @Override
            protected String onExecuteWithResult() {
                started.countDown();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    interrupted[0] = true;
                }
                return "late";
            }
        };
        task.withCallback(r).async();
        // Waiting on the latch makes cancel arrive while the work is sleeping, not before it
        // starts.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        task.cancel(true);
        assertTrue(await(task::isComplete));
        assertTrue(interrupted[0]);
        // The work still returns "late", yet no success, fail or finish event is recorded after
        // cancel.
        assertTrue(r.events.isEmpty());
    }
}
