/*
 * Lets one piece of UI logic be triggered three ways: as a click listener, as a Runnable, or by an
 * in-process broadcast whose action names the command. Each path ends in onExecute. A broadcast
 * carries an optional string to onExecute(String), whose default ignores it and calls onExecute().
 * The static helpers register, unregister and send through the LocalBroadcastManager of the
 * Application taken from InjectService.
 */
package bindui.commands;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import bindui.InjectService;

public class UICommand extends BroadcastReceiver implements View.OnClickListener, Runnable {

    public static final String COMMAND_OPEN_SUBSCRIPTIONS = "open_subscription";

    private static final String EXTRA_ARG = "argument";

    public UICommand() {
        InjectService.inject(this);
    }

    @Override
    public void onClick(View v) {
        onExecute();
    }

    public void onExecute() {
    }

    public void onExecute(String data) {
        onExecute();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A broadcast without this extra passes null to onExecute(String).
        String arg = intent.getStringExtra(EXTRA_ARG);
        onExecute(arg);
    }

    @Override
    public void run() {
        onExecute();
    }

    public static void broadcastWithArgument(String command, String argument) {
        Intent i = new Intent(command).putExtra(EXTRA_ARG, argument);
        getBroadcastMgr().sendBroadcast(i);
    }

    /**
     * The message is the intent action that broadcastWithArgument must use as its command for this
     * receiver to run.
     */
    public static void registerCommand(UICommand command, String message) {
        getBroadcastMgr().registerReceiver(command, new IntentFilter(message));
    }

    public static void unregisterCommand(UICommand command) {
        getBroadcastMgr().unregisterReceiver(command);
    }

    private static LocalBroadcastManager getBroadcastMgr() {
        Application app = InjectService.getInstance(Application.class);
        return LocalBroadcastManager.getInstance(app);
    }
}
