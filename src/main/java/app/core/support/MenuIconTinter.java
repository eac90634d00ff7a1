package app.core.support;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

public class MenuIconTinter {

    /**
     * Tints the item's icon with the colour resource, on a copy so other users of it keep theirs.
     */
    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            icon = icon.mutate();
            icon.setColorFilter(context.getResources().getColor(colorRes), PorterDuff.Mode.SRC_IN);
            item.setIcon(icon);
        }
    }
}
