/*
 * Tests UIFragment. Creating the view inflates the @ContentView layout, binds @InjectView fields,
 * fills @Inject fields, ties @BindCommandToView commands to their views and wires "#click:" tags.
 * @SavedStateField fields are written to the bundle in onSaveInstanceState and read back in
 * onCreate, so a rebuilt fragment gets them back after the activity is recreated. CountFragment
 * shows that an int field fails in both directions.
 */
package bindui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bindui.annotations.BindCommandToView;
import bindui.annotations.ContentView;
import bindui.annotations.InjectView;
import bindui.annotations.SavedStateField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import javax.inject.Inject;

@RunWith(RobolectricTestRunner.class)
public class UIFragmentTest {

    @ContentView(android.R.layout.simple_list_item_2)
    public static class NoteFragment extends UIFragment {
        @InjectView(android.R.id.text1) TextView title;
        @Inject UIActivityTest.Service service;
        @BindCommandToView(android.R.id.text2) UIActivityTest.Counter open = new UIActivityTest.Counter();
        @SavedStateField("done") boolean done;
        @SavedStateField("id") long id;
        /**
         * boolean, long, Point and String are the field types this test shows surviving
         * recreation.
         */
        @SavedStateField("point") Point point;
        @SavedStateField("label") String label;
        public int saves;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // The tag is added after super has built the view, yet the click still reaches onSave,
            // so tag listeners are bound after onCreateView returns.
            view.findViewById(android.R.id.text1).setTag("#click:onSave");
            return view;
        }

        public void onSave() {
            saves++;
        }
    }

    public static class CountFragment extends UIFragment {
        @SavedStateField("count") int count;
    }

    @Test
    public void bindsTheFragmentAndRestoresSavedFieldsAfterRecreation() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        NoteFragment fragment = new NoteFragment();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, "note").commit();
        // commit is asynchronous. Running the pending transaction now makes the fragment's view
        // exist before the assertions.
        controller.get().getSupportFragmentManager().executePendingTransactions();

        assertSame(fragment.getView().findViewById(android.R.id.text1), fragment.title);
        assertNotNull(fragment.service);
        fragment.title.performClick();
        // text2 is bound to the open command, and text1's tag calls onSave.
        fragment.getView().findViewById(android.R.id.text2).performClick();
        assertEquals(1, fragment.saves);
        assertEquals(1, fragment.open.runs);

        fragment.done = true;
        fragment.id = 42L;
        fragment.point = new Point(3, 4);
        fragment.label = "groceries";
        // recreate destroys and rebuilds the activity. The fragment manager makes a new
        // NoteFragment under tag "note" and fills it from the saved bundle.
        controller.recreate();
        NoteFragment restored = (NoteFragment) controller.get().getSupportFragmentManager().findFragmentByTag("note");
        assertNotSame(fragment, restored);
        assertTrue(restored.done);
        assertEquals(42L, restored.id);
        assertEquals(new Point(3, 4), restored.point);
        assertEquals("groceries", restored.label);
        // The new instance binds its fields to its own new view, not the old one.
        assertSame(restored.getView().findViewById(android.R.id.text1), restored.title);
    }

    @Test
    public void otherSavedFieldTypesFail() {
        CountFragment fragment = new CountFragment();
        try {
            // Called directly on an unattached fragment. An int field makes saving fail, with the
            // cause naming the direction.
            fragment.onSaveInstanceState(new Bundle());
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unsupported field type [Save]", e.getCause().getMessage());
        }
        try {
            // Loading fails the same way, with "[Load]" in the cause's message.
            fragment.onCreate(new Bundle());
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unsupported field type [Load]", e.getCause().getMessage());
        }
    }
}
