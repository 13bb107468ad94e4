/*
 * Robolectric tests for the list, cursor and pager adapters and the view templates they create. A
 * template inflates its @ContentView layout, fills its @InjectView fields, stays on the row as its
 * tag and is rebound for each position. NameTemplate tags text1 with "#click:onSave", so a click
 * on that view calls its onSave method. The helpers build a two-column MatrixCursor, measure and
 * lay out a view at a fixed size, and read a row's text1.
 */
package bindui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import bindui.UICursorViewTemplate;
import bindui.UIViewTemplate;
import bindui.annotations.ContentView;
import bindui.annotations.InjectView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    @ContentView(android.R.layout.simple_list_item_2)
    public static class NameTemplate extends UIViewTemplate<String> {
        @InjectView(android.R.id.text1) TextView name;
        @InjectView(android.R.id.text2) TextView position;
        public int saves;

        @Override
        public View onNewView(Context context) {
            View view = super.onNewView(context);
            // The tag is set after super has inflated the view, and the click in the first test
            // still reaches onSave, so tag listeners are bound after onNewView returns.
            view.findViewById(android.R.id.text1).setTag("#click:onSave");
            return view;
        }

        @Override
        public void onBindView(Context context, String data) {
            name.setText(data);
            // getPosition is the adapter position being bound, so the position view reads "2"
            // after the row is reused for the third item.
            position.setText(String.valueOf(getPosition()));
        }

        public void onSave() {
            saves++;
        }
    }

    @ContentView(android.R.layout.simple_list_item_2)
    public static class RowTemplate extends UICursorViewTemplate {
        @InjectView(android.R.id.text1) TextView name;

        @Override
        public void onBindView(Context context, Cursor data) {
            name.setText(data.getString(data.getColumnIndexOrThrow("name")));
        }

        String value(String column) {
            // The holder reads from its own copy of the row. The test checks it still gives the
            // first row after the cursor has moved on to bind the second.
            return getData().getAsString(column);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    private static MatrixCursor cursor(String... names) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
        // _id is the row index, so the first row has _id 0, which reads back as the string "0".
        for (int i = 0; i < names.length; i++) cursor.addRow(new Object[] {i, names[i]});
        return cursor;
    }

    /**
     * Exact specs force width × 800 px. Laying out at the origin makes child left edges relative
     * to 0.
     */
    private static void layout(View view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, 800);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void listAdapterBindsNewAndRecycledRows() {
        UIBaseAdapter<String> adapter = new UIBaseAdapter<String>(context, NameTemplate.class);
        // Three items, so positions 0 to 2.
        adapter.changeData(List.of("milk", "eggs", "tea"));
        View row = adapter.getView(0, null, null);
        NameTemplate holder = (NameTemplate) row.getTag();
        assertEquals("milk", holder.name.getText().toString());
        holder.name.performClick();
        assertEquals(1, holder.saves);

        // Passing the row back as convertView reuses both the view and its tagged holder and
        // rebinds them to position 2.
        assertSame(row, adapter.getView(2, row, null));
        assertSame(holder, row.getTag());
        assertEquals("tea", holder.name.getText().toString());
        assertEquals("2", holder.position.getText().toString());

        ListView list = new ListView(context);
        list.setAdapter(adapter);
        layout(list, 480);
        // All three rows fit within the 800 px height, so the list has exactly three children, in
        // adapter order.
        assertEquals(3, list.getChildCount());
        assertEquals("eggs", text(list.getChildAt(1)));
    }

    @Test
    public void changeDataNotifiesOnlyForAnotherList() {
        UIBaseAdapter<String> adapter = new UIBaseAdapter<String>(context, NameTemplate.class);
        final List<String> events = new ArrayList<String>();
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                events.add("changed");
            }

            @Override
            public void onInvalidated() {
                events.add("invalidated");
            }
        });
        List<String> items = new ArrayList<String>(List.of("milk"));
        adapter.changeData(items);
        items.add("eggs");
        adapter.changeData(items);
        adapter.changeData(new ArrayList<String>());
        assertEquals(List.of("changed", "invalidated"), events);
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void cursorAdapterHoldersKeepTheirOwnRow() {
        UICursorAdapter adapter = new UICursorAdapter(context, RowTemplate.class);
        // swapCursor returns the cursor it replaced, which is null on the first swap.
        assertNull(adapter.swapCursor(cursor("milk", "eggs")));
        View first = adapter.getView(0, null, null);
        View second = adapter.getView(1, null, null);
        RowTemplate holder = (RowTemplate) first.getTag();
        assertEquals("milk", holder.value("name"));
        assertEquals("0", holder.value("_id"));
        assertEquals("milk", text(first));
        assertEquals("eggs", text(second));
        // getView returns the row the holder was built into, the same one the adapter handed out.
        assertSame(first, holder.getView());
    }

    /** The pages a pager lays out, by their left edge. */
    private static TreeMap<Integer, String> pages(ViewGroup pager) {
        // Width 400 with page size 0.5 gives 200-px pages, so the first two pages sit at left
        // edges 0 and 200. Keying by left edge orders them by place, whatever the child order.
        layout(pager, 400);
        TreeMap<Integer, String> pages = new TreeMap<Integer, String>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.put(pager.getChildAt(i).getLeft(), text(pager.getChildAt(i)));
        }
        return pages;
    }

    @Test
    public void cursorPagerShowsEachRowAndRefreshesOnNewData() {
        // A pager makes its pages only once it is attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        activity.setContentView(pager);
        UICursorPagerAdapter adapter = new UICursorPagerAdapter(context, RowTemplate.class);
        adapter.setPageSize(0.5f);
        Cursor first = cursor("milk", "eggs", "tea");
        adapter.changeData(first);
        pager.setAdapter(adapter);
        TreeMap<Integer, String> shown = pages(pager);
        assertEquals("milk", shown.get(0));
        assertEquals("eggs", shown.get(200));

        Cursor second = cursor("bread", "jam");
        // The old cursor comes back from the first swap. Swapping in the same cursor again returns
        // null, which marks it as no change.
        assertSame(first, adapter.swapCursor(second));
        assertNull(adapter.swapCursor(second));
        shown = pages(pager);
        assertEquals("bread", shown.get(0));
        assertEquals("jam", shown.get(200));
        // The pager rebuilt its pages from the new two-row cursor, leaving no page from the
        // three-row one.
        assertEquals(2, shown.size());

        adapter.changeData(cursor("salt"));
        // changeData also refreshes the pager, leaving a single page at left edge 0.
        assertEquals("{0=salt}", pages(pager).toString());
    }

    @Test
    public void standaloneTemplatesBindTheirViews() {
        // createFromInflate inflates the given layout, builds the template and leaves it as the
        // view's tag with its fields already bound.
        View view = UIViewTemplate.createFromInflate(context, android.R.layout.simple_list_item_2, NameTemplate.class);
        assertSame(view.findViewById(android.R.id.text1), ((NameTemplate) view.getTag()).name);
        View row = UICursorViewTemplate.createFromInflate(context, android.R.layout.simple_list_item_2, RowTemplate.class);
        assertSame(row.findViewById(android.R.id.text1), ((RowTemplate) row.getTag()).name);
    }
}
