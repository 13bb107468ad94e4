/*
 * Holds one list item's view for UIBaseAdapter, typed by the item class T. The constructor takes
 * the layout from @ContentView and injects @Inject fields declared by subclasses. dispatchBindView
 * stores weak references to the item and view plus the position, then calls onBindView, which
 * subclasses override to fill the view.
 */
package bindui;

import android.content.Context;
import android.view.View;

import bindui.annotations.ContentView;
import bindui.binders.ViewBinder;

import java.lang.ref.WeakReference;

public class UIViewTemplate<T> {
    
    /**
     * Weak, so getData can return null if nothing else holds the item strongly.
     */
    private WeakReference<T> data;
    private int position;
    private WeakReference<View> view;
    
    // пример @ContentView(R.layout.layout_id)
    private int defaultLayout;
    
    public UIViewTemplate() {
        try {
            Class<?> cls = this.getClass();
            if (cls.isAnnotationPresent(ContentView.class)) {
                ContentView annotation = cls.getAnnotation(ContentView.class);
                this.defaultLayout = annotation.value();
            }
        }
        catch (Exception e) { throw new RuntimeException(e); }
        // Injection stops at this class, so only subclass-declared fields are filled.
        InjectService.inject(this, UIViewTemplate.class);
    }
    
    public final void dispatchBindView(View view, Context context, int position, T data) {
        this.data = new WeakReference<T>(data);
        this.position = position;
        this.view = new WeakReference<View>(view);
        onBindView(context, data);
    }
    
    public View getView() { return view.get(); }
    
    public void onBindView(Context context, T data) {
        
    }
    
    public View onNewView(Context context) {
        return View.inflate(context, defaultLayout, null);
    }
    
    protected T getData() { return data.get(); }
    
    protected int getPosition() { return position; }
    
    @SuppressWarnings("unchecked")
    public static View createFromInflate(Context context, int layout, Class<? extends UIViewTemplate<?>> cls) {
        try {
            // Binds views only, not listeners, and stores the template as the view's tag.
            UIViewTemplate<?> h = cls.newInstance();
            View v = View.inflate(context, layout, null);
            ViewBinder.bindViews(v, h, UIViewTemplate.class);
            v.setTag(h);
            return v;
        }
        catch(Exception e) { throw new RuntimeException(e); }
    }
}
