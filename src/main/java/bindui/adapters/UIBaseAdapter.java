/*
 * Feeds a list of items to an AdapterView through UIViewTemplate subclasses. When no view is
 * recycled, getView builds a fresh template, lets it inflate its view, binds views and listeners
 * to it and keeps it in the view's tag. On every call, recycled or not, the tagged template is
 * rebound to the item at that position. changeData swaps the list and tells observers.
 */
package bindui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import bindui.UIViewTemplate;
import bindui.binders.ViewBinder;

import java.util.List;

public class UIBaseAdapter<T> extends BaseAdapter {
	
	private final Context context;
	private final Class<? extends UIViewTemplate<T>> templateClass; 
	private List<T> items;
	
	public UIBaseAdapter(Context context, Class<? extends UIViewTemplate<T>> templateClass) {
		this.context = context;
		this.templateClass = templateClass;
	}
	
	public void changeData(List<T> items) {
		// Compares references, so a list changed in place triggers no notification.
		if (this.items != items) {
			this.items = items;
			// An absent or empty list invalidates the views; otherwise observers are told to
			// rebind.
			if (this.items == null || this.items.isEmpty())
				notifyDataSetInvalidated();
			else
				notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() { return items == null ? 0 : items.size(); }

	@Override
	public Object getItem(int position) { return items.get(position); }

	@Override
	public long getItemId(int position) { return position; }

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			try {
				UIViewTemplate<T> h = templateClass.newInstance();
				View v = h.onNewView(context);
				ViewBinder.bindViews(v, h, UIViewTemplate.class);
				ViewBinder.bindListners(v, h, UIViewTemplate.class);
				v.setTag(h);
				convertView = v;
			}
			catch (RuntimeException e) { throw e; }
			catch(Exception e) { throw new RuntimeException(e); }
		}
		// Relies on every convertView having been created above with its template as tag.
		UIViewTemplate<T> h = (UIViewTemplate<T>)convertView.getTag();
		h.dispatchBindView(convertView, context, position, items.get(position));
		return convertView;
	}
	
}
