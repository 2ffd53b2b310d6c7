package app.pager;

import android.graphics.Rect;
import android.view.View;
import android.view.WindowInsets;

import androidx.viewpager.widget.ViewPager;

import b.h.i.i;
import b.h.i.k;
import b.h.i.t;

    /**
     * Gives every page the pager's insets, then reports for each side the smallest inset any child
     * left unconsumed.
     */
    public class PagerWindowInsetsListener implements i {

        public final ViewPager pager;
        /**
         * Scratch rect reused across calls; its contents only matter within a single call of a.
         */
        public final Rect tempRect;

        @Override
        public t a(View view, t insets) {
            insets = k.k(view, insets);
            if (!insets.e()) {

                Rect wrappingRect = tempRect;
                wrappingRect.left = insets.b();
                wrappingRect.top = insets.d();
                wrappingRect.right = insets.c();
                wrappingRect.bottom = insets.a();
                int count = pager.getChildCount();

                // Every child gets the pager's insets; keep the smallest inset each child left over
                for (int i = 0; i < count; i++) {
                    // Rebuilt from the pager's insets on every pass, so what one child consumes
                    // never reaches its siblings.
                    WindowInsets windowInsets = (WindowInsets) t.f(insets);
                    WindowInsets result = pager.getChildAt(i).dispatchApplyWindowInsets(windowInsets);
                    if (!result.equals(windowInsets)) {
                        windowInsets = new WindowInsets(result);
                    }
                    t childInsets = t.g(windowInsets);
                    wrappingRect.left = Math.min(childInsets.b(), wrappingRect.left);
                    wrappingRect.top = Math.min(childInsets.d(), wrappingRect.top);
                    wrappingRect.right = Math.min(childInsets.c(), wrappingRect.right);
                    wrappingRect.bottom = Math.min(childInsets.a(), wrappingRect.bottom);
                }
                // Example: pager top inset 24, one child consumes the top fully, so the pager
                // reports top 0.
                insets = new t(((WindowInsets) insets.a).replaceSystemWindowInsets(wrappingRect.left, wrappingRect.top, wrappingRect.right, wrappingRect.bottom));
            }

            return insets;
        }

        public PagerWindowInsetsListener(ViewPager viewPager) {
            pager = viewPager;
            tempRect = new Rect();
        }
    }
