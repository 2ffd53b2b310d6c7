/*
 * Declares the abstract page source a pager drives: a page count, creating and removing the page
 * at a position inside a container, begin and end update hooks, restoring saved state, and one
 * DataSetObservable per adapter for change observers.
 */
package app.pager;

import android.database.DataSetObservable;
import android.os.Parcelable;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    public final DataSetObservable dataSetObservable = new DataSetObservable();

    public abstract int  getCount();

    public abstract void startUpdate(ViewGroup container);

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void  destroyItem(ViewGroup container, int position, Object object);

    public abstract void finishUpdate(ViewGroup container);

    public abstract void restoreState(Parcelable state, ClassLoader loader);
}
