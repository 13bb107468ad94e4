/*
 * Binds views and listeners by reflection: bindViews fills InjectView fields from a view tree, and
 * bindListners reads string tags to attach listeners, both descending into ViewGroup children and
 * into the external children of UIGetChildExtensionView. A tag can name a public field, the target
 * itself, or a no-argument method, which is wrapped in a proxy of the listener interface.
 */
package bindui.binders;

import android.view.View;
import android.view.ViewGroup;

import bindui.UIGetChildExtensionView;
import bindui.annotations.InjectView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewBinder {

	/**
	 * Matches each "#event:target" pair in a tag; for "#click:onSave#longClick:this" the groups
	 * are ("click","onSave") and ("longClick","this").
	 */
	private static final Pattern INJECT = Pattern.compile("#([^:]+):([^#]+)");
	
	public static void bindListners(View view, Object target,
			Class<?> root) {
		try {
			Object tag = view.getTag();
			if (tag != null && tag instanceof String) {
				String tagText = (String) tag;
				Matcher matcher = INJECT.matcher(tagText);
				while (matcher.find()) {
					// Capitalises the event name, so "click" becomes "setOnClickListener" and
					// "longClick" becomes "setOnLongClickListener".
					String setterName = "setOn"
							+ matcher.group(1).substring(0, 1).toUpperCase()
							+ matcher.group(1).substring(1) + "Listener";
					String targetName = matcher.group(2);

					// Every public method with the setter name is called, so each overload
					// receives the same object.
					for (Method m : view.getClass().getMethods()) {
						if (setterName.equals(m.getName())) {
							Object obj = null;
							try {
								if("this".equals(targetName)){
									obj = target;
								}else{
									// getField finds only public fields, inherited ones included.
									obj = target.getClass().getField(targetName).get(target);
								}
							} catch (NoSuchFieldException e) {
								// No public field with that name: bind a no-arg method through a proxy
								Method method = target.getClass().getMethod(targetName);
								// The proxy takes the type of the setter's first parameter, so it
								// fits that listener interface.
								obj = createProxy(m.getParameterTypes()[0], method, target);
							}
							m.invoke(view, obj);
						}
					}
				}
			}

			// Childs
			if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					bindListners(child, target, root);
				}
			}

			if (view instanceof UIGetChildExtensionView) {
				UIGetChildExtensionView vg = (UIGetChildExtensionView) view;
				// External children are walked as well, so listeners inside them are bound too.
				for (View child : vg.getExternalChilds()) {
					bindListners(child, target, root);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void bindViews(View view, Object target, Class<?> root) {
		Field[] fields = null;
		Class<? extends Object> clazz = target.getClass();
		while (clazz != root) {
			fields = clazz.getDeclaredFields();

			for (Field f : fields) {
				try {
					f.setAccessible(true);
					if (f.isAnnotationPresent(InjectView.class)) {
						InjectView iv = f.getAnnotation(InjectView.class);
						int id = iv.value();
						// findViewById is tried first; the full tree search reaches views held
						// only as external children.
						View v = view.findViewById(id);
						if(v == null){
							v = findViewWithExtension(view, id);
						}
						// A WeakReference-typed field receives a new reference wrapping the view
						// instead of the view itself.
						if (f.getType().isAssignableFrom(WeakReference.class)) {
							Constructor<?> constructor = f.getType()
									.getConstructor(Object.class);
							f.set(target, constructor.newInstance(v));
						} else {
							f.set(target, v);
						}
					}
				} catch (Exception e) {
					// The failing field is named in the message so a broken binding can be traced.
					throw new RuntimeException("Field = " + f, e);
				}
			}
			clazz = clazz.getSuperclass();
		}
	}

	private static Object createProxy(Class<?> baseInterface,
			final Method targetMethod, final Object target) {
		return Proxy.newProxyInstance(baseInterface.getClassLoader(),
				new Class[] { baseInterface }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method,
							Object[] args) throws Throwable {
						// equals, hashCode and toString answer for the proxy itself.
						if (method.getDeclaringClass() == Object.class) {
							if ("equals".equals(method.getName()))
								return proxy == args[0];
							if ("hashCode".equals(method.getName()))
								return System.identityHashCode(proxy);
							return baseInterface.getName() + " for " + targetMethod;
						}
						// Only the listener's own callback runs the method, not a default one such
						// as onLongClickUseDefaultHapticFeedback.
						if (Modifier.isAbstract(method.getModifiers()))
							targetMethod.invoke(target);
						// A listener that answers boolean, such as onLongClick, is told the event
						// was handled.
						return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
					}
				});
	}
	
	private static View findViewWithExtension(View view, int id) {
		
		// Depth-first search that checks the view itself, then its children, then its external
		// children, returning the first match.
		if(view.getId() == id){
			return view;
		}

		// Childs
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				View v = findViewWithExtension(child, id);
				if(v != null){
					return v;
				}
			}
		}

		if (view instanceof UIGetChildExtensionView) {
			UIGetChildExtensionView vg = (UIGetChildExtensionView) view;
			for (View child : vg.getExternalChilds()) {
				View v = findViewWithExtension(child, id);
				if(v != null){
					return v;
				}
			}
		}
		
		return null;
	}

}
