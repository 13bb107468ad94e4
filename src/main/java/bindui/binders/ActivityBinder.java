/*
 * Drives activity binding by reflection: onCreate sets the annotated layout, fills extras and
 * injects services; setting the layout leads to onContentChanged, which fills view fields; onStart
 * registers content observers, commands and click listeners that onStop later unregisters. Every
 * field walk goes from the concrete class up to, but not including, Activity.
 */
package bindui.binders;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import bindui.InjectService;
import bindui.annotations.BindCommandToObserver;
import bindui.annotations.BindCommandToView;
import bindui.annotations.BindUIObserver;
import bindui.annotations.ContentView;
import bindui.annotations.InjectExtra;
import bindui.commands.UICommand;

import java.lang.reflect.Field;

public class ActivityBinder {

	public static void onContentChanged(Activity activity){
		// Runs after each setContentView, so view fields are filled again for the new layout.
		ViewBinder.bindViews(activity.findViewById(android.R.id.content), activity, Activity.class);
	}
	
	public static void onCreate(Activity activity, Bundle savedInstanceState){
		// ContentView
		try {
			Class<? extends Activity> c = activity.getClass();
			// Setting the layout here triggers onContentChanged, which binds views before extras
			// are read.
			if (c.isAnnotationPresent(ContentView.class)) {
				int value = c.getAnnotation(ContentView.class).value();
				activity.setContentView(value);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// Extras
		Class<? extends Object> clazz = activity.getClass();
		// Walks the activity's class and each superclass, stopping at Activity, so inherited
		// fields are covered too.
		while (clazz != Activity.class) {
			try {
				Field[] fields = clazz.getDeclaredFields();
				for (Field field : fields) {
					field.setAccessible(true);
					if (field.isAnnotationPresent(InjectExtra.class)) {
						InjectExtra annotation = field.getAnnotation(InjectExtra.class);
						Object value = null;
						try{
							// With no intent extras, getExtras() returns null and the
							// NullPointerException is swallowed, leaving value null.
							value = activity.getIntent().getExtras().get(annotation.value());
						}catch(NullPointerException e){
							
						}
						// A missing extra fails only when the field is not optional; an optional
						// field keeps its declared value.
						if(value == null){
							if(!annotation.optional()){
								throw new IllegalStateException("Not value for field " + field);
							}
						}else{
							field.set(activity, value);
						}
					}
				}
				clazz = clazz.getSuperclass();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		// Runs after extras, so injected services can already see extra-filled fields.
		InjectService.inject(activity, Activity.class);
	}

	public static void onStart(Activity activity){
		Class<? extends Object> clazz = activity.getClass();
		while (clazz != Activity.class) {
			try {
				Field[] fields = clazz.getDeclaredFields();
				for (Field field : fields) {
					field.setAccessible(true);
					if (field.isAnnotationPresent(BindUIObserver.class)) {
						String uri = field.getAnnotation(BindUIObserver.class)
								.value();
						ContentObserver uio = (ContentObserver) field
								.get(activity);
						// With notifyForDescendants false, the observer hears only changes to this
						// exact URI.
						activity.getApplication().getContentResolver()
								.registerContentObserver(Uri.parse(uri), false,
										uio);
					}
					if (field.isAnnotationPresent(BindCommandToObserver.class)) {
						String action = field.getAnnotation(
								BindCommandToObserver.class).value();
						UICommand uic = (UICommand) field.get(activity);
						UICommand.registerCommand(uic, action);
					}
					if (field.isAnnotationPresent(BindCommandToView.class)) {
						int id = field.getAnnotation(
								BindCommandToView.class).value();
						// The view must exist in the current layout; otherwise setOnClickListener
						// fails and is rethrown as RuntimeException.
						View v = activity.findViewById(id);
						View.OnClickListener listener = (View.OnClickListener) field.get(activity);
						v.setOnClickListener(listener);
					}
				}
				clazz = clazz.getSuperclass();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Undoes the observer and command registrations made by onStart; click listeners stay on their
	 * views.
	 */
	public static void onStop(Activity activity){
		Class<? extends Object> clazz = activity.getClass();
		while (clazz != Activity.class) {
			try {
				Field[] fields = clazz.getDeclaredFields();
				for (Field field : fields) {
					field.setAccessible(true);
					if (field.isAnnotationPresent(BindUIObserver.class)) {
						ContentObserver uio = (ContentObserver) field
								.get(activity);
						activity.getApplication().getContentResolver()
								.unregisterContentObserver(uio);
					}
					if (field.isAnnotationPresent(BindCommandToObserver.class)) {
						UICommand uic = (UICommand) field.get(activity);
						UICommand.unregisterCommand(uic);
					}
				}
				clazz = clazz.getSuperclass();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
}
