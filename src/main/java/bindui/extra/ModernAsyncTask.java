/*
 * Wraps one platform AsyncTask per instance and forwards its three callbacks to this object's
 * abstract doInBackground and overridable onPostExecute and onCancelled. execute,
 * executeOnExecutor and cancel all act on that inner task, and both execute methods return this so
 * calls can chain. Because every instance owns a single inner task, the platform's run-once rule
 * applies to each ModernAsyncTask object.
 */
package bindui.extra;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Background work with results on the main thread. It hands on to the platform's AsyncTask, whose
 * execute is final; here execute stays overridable, so Task can route it to its own executor.
 */
public abstract class ModernAsyncTask<Params, Progress, Result> {

    /**
     * Built when the outer object is constructed, so the callbacks below always reach the subclass
     * overrides of this instance.
     */
    private final AsyncTask<Params, Progress, Result> task = new AsyncTask<Params, Progress, Result>() {
        @Override
        protected Result doInBackground(Params... params) {
            // Runs on the worker thread and hands the varargs array on unchanged.
            return ModernAsyncTask.this.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            ModernAsyncTask.this.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            ModernAsyncTask.this.onCancelled();
        }
    };

    protected abstract Result doInBackground(Params... params);

    /**
     * Runs on the main thread with the result, unless the task was cancelled.
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * Runs on the main thread instead of onPostExecute after cancel.
     */
    protected void onCancelled() {
    }

    /**
     * Not final, so a subclass can send work to another executor. The default goes through the
     * platform's execute and its default executor.
     */
    protected ModernAsyncTask<Params, Progress, Result> execute(Params... params) {
        task.execute(params);
        return this;
    }

    /**
     * Final, so an explicit executor always reaches the inner task unchanged.
     */
    public final ModernAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        task.executeOnExecutor(exec, params);
        return this;
    }

    /**
     * With mayInterruptIfRunning, the thread running doInBackground is interrupted.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }
}
