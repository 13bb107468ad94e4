/*
 * Drives fragment binding by reflection at each lifecycle step: onCreate injects services and
 * restores saved fields; onCreateView inflates the annotated layout; onViewCreated fills view
 * fields and tag-declared listeners; onStart registers observers, commands and click listeners;
 * onStop unregisters them. Saved-state handling uses only fields declared on the fragment's own
 * class, while start and stop walk superclasses up to Fragment.
 */
package bindui.binders;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import bindui.InjectService;
import bindui.annotations.BindCommandToObserver;
import bindui.annotations.BindCommandToView;
import bindui.annotations.BindUIObserver;
import bindui.annotations.ContentView;
import bindui.annotations.SavedStateField;
import bindui.commands.UICommand;

import java.io.Serializable;
import java.lang.reflect.Field;

@SuppressWarnings("unused")
public class FragmentBinder {
	
	public void onActivityCreated (Fragment f){
		
	}
	
	public static void onCreate(Fragment fragment, Bundle savedInstanceState){
		
		// Injection runs on every create, before saved fields are restored.
		InjectService.inject(fragment, Fragment.class);

		// SavedStateField
		if (savedInstanceState != null) {
			try {
				Field[] fields = fragment.getClass().getDeclaredFields();

				for (Field field : fields) {
					if (field.isAnnotationPresent(SavedStateField.class)) {
						field.setAccessible(true);

						String key = field.getAnnotation(SavedStateField.class)
								.value();

						// Type checks go boolean, long, Parcelable, then Serializable, the same
						// order onSaveInstanceState uses, so a field is read back the way it was
						// written. A missing key yields false, 0 or null, and an int field throws
						// "Unsupported field type [Load]".
						if (field.getType() == boolean.class) {
							field.set(fragment, savedInstanceState.getBoolean(key));
						} else if (field.getType() == long.class) {
							field.set(fragment, savedInstanceState.getLong(key));
						} else if (Parcelable.class.isAssignableFrom(field
								.getType())) {
							field.set(fragment, savedInstanceState
									.getParcelable(key));
						} else if (Serializable.class.isAssignableFrom(field
								.getType())) {
							field.set(fragment, savedInstanceState
									.getSerializable(key));
						} else {
							throw new Exception("Unsupported field type [Load]");
						}
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
	}
	
	public static View onCreateView(Fragment fragment, LayoutInflater inflater){
		try {
			Class<? extends Fragment> c = fragment.getClass();
			if (c.isAnnotationPresent(ContentView.class)) {
				int value = c.getAnnotation(ContentView.class).value();
				// Inflated with a null parent, so the layout is not attached to the container
				// here.
				return inflater.inflate(value, null);
			}else{
				return null;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static void onSaveInstanceState(Fragment fragment, Bundle outState){
		try {
			Field[] fields = fragment.getClass().getDeclaredFields();

			for (Field field : fields) {
				if (field.isAnnotationPresent(SavedStateField.class)) {
					field.setAccessible(true);

					String key = field.getAnnotation(SavedStateField.class)
							.value();

					// Mirrors the load order in onCreate; a field of any other type, such as int,
					// throws "Unsupported field type [Save]".
					if (field.getType() == boolean.class) {
						outState.putBoolean(key, field.getBoolean(fragment));
					} else if (field.getType() == long.class) {
						outState.putLong(key, field.getLong(fragment));
					} else if (Parcelable.class.isAssignableFrom(field
							.getType())) {
						outState.putParcelable(key,
								(Parcelable) field.get(fragment));
					} else if (Serializable.class.isAssignableFrom(field
							.getType())) {
						outState.putSerializable(key,
								(Serializable) field.get(fragment));
					} else {
						throw new Exception("Unsupported field type [Save]");
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void onStart(Fragment fragment){
		Class<? extends Object> clazz = fragment.getClass();
		// Walks from the concrete class up to, but not including, Fragment.
		while (clazz != Fragment.class) {
			try {
				Field[] fields = clazz.getDeclaredFields();
				for (Field field : fields) {
					field.setAccessible(true);
					if (field.isAnnotationPresent(BindUIObserver.class)) {
						String uri = field.getAnnotation(BindUIObserver.class)
								.value();
						ContentObserver uio = (ContentObserver) field
								.get(fragment);
						// The fragment must be attached here, since observers are registered
						// through the activity's application resolver.
						Activity act = fragment.getActivity();
						act.getApplication()
								.getContentResolver()
								.registerContentObserver(Uri.parse(uri), false,
										uio);
					}
					if (field.isAnnotationPresent(BindCommandToObserver.class)) {
						String action = field.getAnnotation(
								BindCommandToObserver.class).value();
						UICommand uic = (UICommand) field.get(fragment);
						UICommand.registerCommand(uic, action);
					}
					if (field.isAnnotationPresent(BindCommandToView.class)) {
						int id = field.getAnnotation(
								BindCommandToView.class).value();
						// Needs the fragment's view, so a fragment without a ContentView layout
						// cannot use BindCommandToView.
						View v = fragment.getView().findViewById(id);
						View.OnClickListener listener = (View.OnClickListener) field.get(fragment);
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
	 * Releases the observers and commands registered in onStart; click listeners stay on their
	 * views.
	 */
	public static void onStop(Fragment fragment){
		Class<? extends Object> clazz = fragment.getClass();
		while (clazz != Fragment.class) {
			try {
				Field[] fields = clazz.getDeclaredFields();
				for (Field field : fields) {
					field.setAccessible(true);
					if (field.isAnnotationPresent(BindUIObserver.class)) {
						ContentObserver uio = (ContentObserver) field
								.get(fragment);
						Activity act = fragment.getActivity();
						act.getApplication()
								.getContentResolver()
								.unregisterContentObserver(uio);
					}
					if (field.isAnnotationPresent(BindCommandToObserver.class)) {
						UICommand uic = (UICommand) field.get(fragment);
						UICommand.unregisterCommand(uic);
					}
				}
				clazz = clazz.getSuperclass();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void onViewCreated(Fragment fragment, View view){
		// View fields are filled before listeners, and both search the same view tree.
		ViewBinder.bindViews(view, fragment, Fragment.class);
		ViewBinder.bindListners(view, fragment, Fragment.class);
	}
	
	
	
}
