package bindui;

import android.view.View;

import java.util.List;

/**
 * Contract for objects that hand out a list of extra child views.
 */
public interface UIGetChildExtensionView {
    List<View> getExternalChilds();
}
