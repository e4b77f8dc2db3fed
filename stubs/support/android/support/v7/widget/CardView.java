// Stands in for the Android support library, which no registry here serves: only the members
// that the app calls, done with the framework classes.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    /**
     * No corners or shadow, unlike the library.
     */
    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
