/*
 * A FrameLayout subclass with only the XML-inflation constructor, adding no behaviour of its own.
 */
package original.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MainLayout extends FrameLayout {
    public MainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
