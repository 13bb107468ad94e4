/*
 * Wraps a unit of work in ModernAsyncTask so its outcome, a value or an exception, reaches every
 * registered TaskCallback. Subclasses override onExecute or onExecuteWithResult. doInBackground
 * captures the result or the exception in a ResultWrapper. onPostExecute then calls onSuccess or
 * onFail, followed by onFinish, on each non-null callback in registration order. The work can also
 * run on the caller's thread: executeSync returns or throws without callbacks, while sync runs the
 * whole background-and-post cycle inline.
 */
package bindui.extra;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class Task<T> extends ModernAsyncTask<Void, Void, Task.ResultWrapper<T>> {

    private final List<TaskCallback<T>> callbacks = new ArrayList<TaskCallback<T>>();
    private Executor exec;
    private boolean complete;

    public Task() {
    }

    public Task(Executor exec) {
        this.exec = exec;
    }

    /**
     * Runs on the executor given to the constructor, or on ModernAsyncTask's default when none was
     * given.
     */
    public Task<T> async() {
        return executeAndReturnThis();
    }

    public Task<T> async(Executor exec) {
        executeOnExecutor(exec);
        return this;
    }

    public Task<T> executeAndReturnThis() {
        execute();
        return this;
    }

    public T executeSync() throws Exception {
        return onExecuteWithResult();
    }

    public T executeSyncWithoutException() {
        return executeSyncWithoutException(null);
    }

    public T executeSyncWithoutException(T errorValue) {
        try {
            return executeSync();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorValue;
    }

    public TaskCallback<T> getCallback() {
        // Throws IndexOutOfBoundsException when no callback was added.
        return callbacks.get(0);
    }

    public boolean isComplete() {
        return complete;
    }

    public void sync() {
        onPostExecute(doInBackground());
    }

    /**
     * Callbacks added after onPostExecute has run are never called.
     */
    public Task<T> withCallback(TaskCallback<T> callback) {
        callbacks.add(callback);
        return this;
    }

    protected void onExecute() throws Exception {
        // Reached only when a subclass overrides neither method; doInBackground then reports it
        // through onFail.
        throw new UnsupportedOperationException(
                "You must implement #onExecute() or #onExecuteWithResult()");
    }

    @Override
    protected final ResultWrapper<T> doInBackground(Void... params) {
        ResultWrapper<T> r = new ResultWrapper<T>();
        try {
            r.result = onExecuteWithResult();
        } catch (Exception e) {
            e.printStackTrace();
            r.exception = e;
        }
        return r;
    }

    @Override
    protected final ModernAsyncTask<Void, Void, ResultWrapper<T>> execute(Void... params) {
        if (exec == null) {
            return super.execute(params);
        } else {
            return executeOnExecutor(exec, new Void[0]);
        }
    }

    protected T onExecuteWithResult() throws Exception {
        onExecute();
        return null;
    }

    @Override
    protected void onCancelled() {
        // Cancellation also counts as complete for isComplete.
        complete = true;
    }

    @Override
    protected void onPostExecute(ResultWrapper<T> result) {
        for (TaskCallback<T> callback : callbacks) {
            if (callback != null) {
                if (result.exception == null) {
                    callback.onSuccess(result.result);
                } else {
                    callback.onFail(result.exception);
                }
                callback.onFinish();
            }
        }
        complete = true;
    }

    static class ResultWrapper<T> {
        T result;
        Exception exception;
    }

    public static abstract class TaskCallback<T> {
        public void onSuccess(T data) {
        }

        public void onFail(Exception e) {
        }

        public void onFinish() {
        }
    }
}
