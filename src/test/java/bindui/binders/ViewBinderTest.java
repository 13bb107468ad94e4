/*
 * Tests ViewBinder on a plain object. bindViews fills @InjectView fields by id, searching the root
 * and the extra views a UIGetChildExtensionView returns, and leaves a field null when no view has
 * its id. bindListners reads "#event:name" pairs from view tags and resolves the name to a
 * listener field, to the target itself with "this", or to a method, which it calls through a proxy
 * listener.
 */
package bindui.binders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import bindui.UIGetChildExtensionView;
import bindui.annotations.InjectView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewBinderTest {

    /**
     * Views in external are not children of the layout. They can only be found through
     * getExternalChilds.
     */
    public static class Extended extends FrameLayout implements UIGetChildExtensionView {
        final List<View> external = new ArrayList<View>();

        public Extended(Context context) {
            super(context);
        }

        @Override
        public List<View> getExternalChilds() {
            return external;
        }
    }

    public static class Screen implements View.OnLongClickListener {
        @InjectView(1) Button save;
        @InjectView(2) TextView outside;
        @InjectView(3) TextView missing;
        public final List<String> calls = new ArrayList<String>();
        /**
         * The tag names this field, so its listener handles clicks on the view directly.
         */
        public View.OnClickListener onSave = v -> calls.add("field");

        @Override
        public boolean onLongClick(View v) {
            calls.add("this");
            return true;
        }

        public void archive() {
            calls.add("method");
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    private View view(View v, int id, String tag) {
        v.setId(id);
        v.setTag(tag);
        return v;
    }

    @Test
    public void bindsViewsAndTagListenersAlsoAmongExtensionChildren() {
        Extended root = new Extended(context);
        // One tag holds two bindings: click goes to the onSave field, and long click to the Screen
        // itself as its OnLongClickListener.
        View save = view(new Button(context), 1, "#click:onSave#longClick:this");
        // Both events name the void method archive, so proxies must call it for click and for long
        // click.
        View outside = view(new TextView(context), 2, "#click:archive#longClick:archive");
        root.addView(save);
        root.external.add(outside);
        Screen screen = new Screen();

        ViewBinder.bindViews(root, screen, Object.class);
        ViewBinder.bindListners(root, screen, Object.class);
        assertSame(save, screen.save);
        assertSame(outside, screen.outside);
        assertNull(screen.missing);

        save.performClick();
        save.performLongClick();
        outside.performClick();
        // archive returns void, yet the long click reports itself handled, so the proxy answers
        // true for it.
        assertTrue(outside.performLongClick());
        assertEquals(List.of("field", "this", "method", "method"), screen.calls);

        // The listener installed for a method name is the proxy. Its Object methods answer on
        // their own: equals on itself is true, hashCode is the identity hash and toString names
        // the method.
        View.OnClickListener proxy = shadowOf(outside).getOnClickListener();
        assertTrue(proxy.equals(proxy));
        assertEquals(System.identityHashCode(proxy), proxy.hashCode());
        assertTrue(proxy.toString().contains("archive"));
        // Those Object-method calls did not invoke archive, so the count stays at 4.
        assertEquals(4, screen.calls.size());
    }

    @Test
    public void aTagNamingNoFieldOrMethodFails() {
        try {
            // No field or method is named "nothing", so binding fails with a NoSuchMethodException
            // as the cause.
            ViewBinder.bindListners(view(new Button(context), 1, "#click:nothing"), new Screen(), Object.class);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof NoSuchMethodException);
        }
    }
}
