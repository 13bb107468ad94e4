/*
 * Holds one cursor row's view for the cursor adapters. The constructor reads the layout from
 * @ContentView and injects @Inject fields declared in subclasses. Each dispatchBindView copies the
 * current row into a reused ContentValues, records the position and a weak reference to the view,
 * then calls the subclass hook onBindView.
 */
package bindui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;

import bindui.annotations.ContentView;
import bindui.binders.ViewBinder;

import java.lang.ref.WeakReference;

public class UICursorViewTemplate {
	
	/**
	 * One instance is reused for every bind, so getData reflects the row from the most recent
	 * dispatchBindView.
	 */
	private final ContentValues data = new ContentValues();
	
	private int position;
	private WeakReference<View> view;
	
	// пример @ContentView(R.layout.layout_id)
	private int defaultLayout;
	
	public UICursorViewTemplate() {
        try {
            Class<?> cls = this.getClass();
            if (cls.isAnnotationPresent(ContentView.class)) {
                ContentView annotation = cls.getAnnotation(ContentView.class);
                this.defaultLayout = annotation.value();
            } 
        }
        catch (Exception e) { throw new RuntimeException(e); }
        // Stops at this class, so only fields declared by subclasses are injected.
        InjectService.inject(this, UICursorViewTemplate.class);
    }
	
	public final void dispatchBindView(View view, Context context, Cursor cursor) {
		DatabaseUtils.cursorRowToContentValues(cursor, data);
		position = cursor.getPosition();
		// Held weakly, so getView returns null once the view is collected; it must not be called
		// before the first dispatchBindView.
		this.view = new WeakReference<View>(view);
		onBindView(context, cursor);
	}
	
	public View getView() { return view.get(); }
			
	public void onBindView(Context context, Cursor data) {}
	
	public View onNewView(Context context) {
		return View.inflate(context, defaultLayout, null);
	}
	
	protected ContentValues getData() { return data; }
	
	protected int getPosition() { return position; }
	
	@SuppressWarnings("unchecked")
	public static View createFromInflate(Context context, int layout, Class<? extends UICursorViewTemplate> cls) {
		try {
			// Binds views but not listeners; the template goes into the view's tag so it can be
			// found again.
			UICursorViewTemplate h = cls.newInstance();
			View v = View.inflate(context, layout, null);
			ViewBinder.bindViews(v, h, UICursorViewTemplate.class);
			v.setTag(h);
			return v;
		}
		catch(Exception e) { throw new RuntimeException(e); }
	}
	
}
