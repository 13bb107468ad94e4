/*
 * Cursor-backed list adapter built on the support library's CursorAdapter. newView creates a
 * template, lets it inflate its view, binds views and listeners to it and stores it as the view's
 * tag. bindView then recovers that tag and hands it the cursor, already positioned on the row to
 * show.
 */
package bindui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import bindui.UICursorViewTemplate;
import bindui.binders.ViewBinder;

public class UICursorAdapter extends CursorAdapter implements UICommonCursorAdapter {
	
	private final Class<? extends UICursorViewTemplate> templateClass;
	
	public UICursorAdapter(Context context, Class<? extends UICursorViewTemplate> templateClass) {
		// Starts with no cursor and no flags; rows appear once a cursor is supplied through
		// swapCursor.
		super(context, null, 0);
		this.templateClass = templateClass;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor data) {
		// The cast holds because newView always stores a UICursorViewTemplate in the tag.
		UICursorViewTemplate h = (UICursorViewTemplate)view.getTag();
		h.dispatchBindView(view, context, data);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public View newView(Context context, Cursor data, ViewGroup parent) {
		try {
			UICursorViewTemplate h = templateClass.newInstance();
			View v = h.onNewView(context);
			ViewBinder.bindViews(v, h, UICursorViewTemplate.class);
			ViewBinder.bindListners(v, h, UICursorViewTemplate.class);
			v.setTag(h);
			return v;
		}
		catch (RuntimeException e) { throw e; }
		catch(Exception e) { throw new RuntimeException(e); }
	}
}
