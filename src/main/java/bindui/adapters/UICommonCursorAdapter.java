package bindui.adapters;

import android.database.Cursor;

/**
 * Shared swapCursor contract, so callers can replace the cursor on either cursor adapter type.
 */
public interface UICommonCursorAdapter {
    Cursor swapCursor(Cursor cursor);
}
