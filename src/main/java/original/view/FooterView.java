/*
 * An ImageView subclass with only the XML-inflation constructor, adding no behaviour of its own.
 */
package original.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FooterView extends ImageView {
    public FooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
