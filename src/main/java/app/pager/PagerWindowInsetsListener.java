/*
 * Sends a ViewPager's window insets to every child in turn and reports back, per side, the
 * smallest system window inset any child left over. Insets that any one page uses up therefore
 * count as used for the whole pager.
 */
package app.pager;

import android.graphics.Rect;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

    public class PagerWindowInsetsListener implements OnApplyWindowInsetsListener {

        public final ViewPager pager;
        /**
         * Scratch rect reused across calls; its contents only matter within a single call of onApplyWindowInsets.
         */
        public final Rect tempRect;

        @Override
        public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
            // The pager's own inset handling runs first; if that consumes the insets, the children
            // are skipped and the consumed insets are returned as they are.
            insets = ViewCompat.onApplyWindowInsets(view, insets);
            if (!insets.isConsumed()) {

                Rect wrappingRect = tempRect;
                wrappingRect.left = insets.getSystemWindowInsetLeft();
                wrappingRect.top = insets.getSystemWindowInsetTop();
                wrappingRect.right = insets.getSystemWindowInsetRight();
                wrappingRect.bottom = insets.getSystemWindowInsetBottom();
                int count = pager.getChildCount();

                // Every child gets the pager's insets; keep the smallest inset each child left over
                for (int i = 0; i < count; i++) {
                    // Each child gets the insets as they stood before any sibling ran, not what
                    // the previous child returned.
                    WindowInsetsCompat childInsets = ViewCompat.dispatchApplyWindowInsets(pager.getChildAt(i), insets);
                    wrappingRect.left = Math.min(childInsets.getSystemWindowInsetLeft(), wrappingRect.left);
                    wrappingRect.top = Math.min(childInsets.getSystemWindowInsetTop(), wrappingRect.top);
                    wrappingRect.right = Math.min(childInsets.getSystemWindowInsetRight(), wrappingRect.right);
                    wrappingRect.bottom = Math.min(childInsets.getSystemWindowInsetBottom(), wrappingRect.bottom);
                }
                // With no children the rect still holds the pager's own values, so nothing
                // changes. For example, top insets of 48 with one child returning 0 and another
                // returning 48 leave a reported top of 0.
                insets = insets.replaceSystemWindowInsets(wrappingRect.left, wrappingRect.top, wrappingRect.right, wrappingRect.bottom);
            }

            return insets;
        }

        public PagerWindowInsetsListener(ViewPager viewPager) {
            pager = viewPager;
            tempRect = new Rect();
        }
    }
