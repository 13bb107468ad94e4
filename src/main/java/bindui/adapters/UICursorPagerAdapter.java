/*
 * Shows a cursor's rows as ViewPager pages, one page per row. instantiateItem builds a template,
 * lets it inflate its view, binds views and listeners, moves the shared cursor to the page's row,
 * binds it and adds the view to the container. The page view itself is the key object, so
 * destroyItem and isViewFromObject work on views directly. changeData and swapCursor replace the
 * cursor, and getItemPosition makes the pager rebuild every page afterwards. pageSize sets each
 * page's share of the pager's width.
 */
package bindui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import bindui.UICursorViewTemplate;
import bindui.binders.ViewBinder;

public class UICursorPagerAdapter extends PagerAdapter implements UICommonCursorAdapter {
    
    public interface UICursorPagerAdapterExtrends {
        int getPageWidthInPx(Context context, Cursor cursor);
    }
	
    private final Context context;
    private final Class<? extends UICursorViewTemplate> template;
    private Cursor cursor;
    /**
     * Fraction of the pager's width per page: 1.0 fills it, 0.5 shows two pages side by side.
     */
    private float pageSize;
    
    public UICursorPagerAdapter(Context context, Class<? extends UICursorViewTemplate> template) {
        this(context, template, 1.0f);
    }
    
    public UICursorPagerAdapter(Context context, Class<? extends UICursorViewTemplate> template, float pageSize) {
        this.context = context;
        this.template = template;
        this.pageSize = pageSize;
    }
    
    /**
     * Compares references, so passing the same cursor again does nothing.
     */
    public void changeData(Cursor cursor) {
        if (this.cursor != cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page View returned by instantiateItem.
        container.removeView((View)object);
    }
    
    @Override
    public int getCount() {
        // A null cursor gives zero pages, so instantiateItem is not reached without a cursor.
        return cursor == null ? 0 : cursor.getCount();
    }
    
    protected Context getContext() {
        return context;
    }
    
    protected Cursor getCursor() {
        return cursor;
    }
    
    /**
     * Pages are made anew after changeData or swapCursor, so none keeps showing an old row.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
    
    @Override
    public float getPageWidth(int position) {
        return pageSize;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        UICursorViewTemplate t; 
        try { t = template.newInstance(); }
        catch(Exception e) { throw new RuntimeException(e); }
        View v = t.onNewView(context);
        ViewBinder.bindViews(v, t, UICursorViewTemplate.class);
        ViewBinder.bindListners(v, t, UICursorViewTemplate.class);
        // The cursor is shared by all pages, so it is moved to this row first; dispatchBindView
        // copies the row, and later moves leave bound pages unchanged.
        cursor.moveToPosition(position);
        t.dispatchBindView(v, context, cursor);
        container.addView(v);
        return v;
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    
    /**
     * No notification is sent; the new size applies when the pager next calls getPageWidth.
     */
    public void setPageSize(float pageSize) {
        this.pageSize = pageSize;
    }
    
	@Override
	public Cursor swapCursor(Cursor cursor) {
		// The old cursor is returned without being closed, for the caller to handle. Passing the
		// current cursor returns null, so the caller does not close a cursor still in use.
		if (this.cursor != cursor) {
			Cursor oldCursor = this.cursor;
			this.cursor = cursor;
            notifyDataSetChanged();
            return oldCursor;
		}
		return null;
	}
    
}
