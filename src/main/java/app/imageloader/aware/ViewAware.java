/*
 * Wraps a view as an image display target and reaches it only through a weak reference, so every
 * query first checks whether the view still exists. Size comes from the laid-out dimension, then
 * from the layout params, then 0. Drawing succeeds only when the view is an ImageView.
 */
package app.imageloader.aware;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * A display target backed by a view, held weakly so a recycled view can go.
 */
public abstract class ViewAware implements ImageAware {
    protected Reference<View> viewRef;

    public ViewAware(View view) {
        this.viewRef = new WeakReference<>(view);
    }

    @Override
    public View getWrappedView() {
        return viewRef.get();
    }

    @Override
    public boolean isCollected() {
        return viewRef.get() == null;
    }

    @Override
    public int getId() {
        View view = viewRef.get();
        // Once the view is collected, the id falls back to this wrapper's own identity hash, so it
        // no longer equals the id the live view gave.
        return view == null ? super.hashCode() : view.hashCode();
    }

    @Override
    public int getWidth() {
        View view = viewRef.get();
        if (view == null) return 0;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A positive laid-out width wins. Before layout it is 0, so a fixed layout width such as
        // 200 is used instead. MATCH_PARENT and WRAP_CONTENT are negative, so they yield 0.
        return view.getWidth() > 0 ? view.getWidth() : params != null && params.width > 0 ? params.width : 0;
    }

    @Override
    public int getHeight() {
        View view = viewRef.get();
        if (view == null) return 0;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return view.getHeight() > 0 ? view.getHeight() : params != null && params.height > 0 ? params.height : 0;
    }

    @Override
    public boolean setDrawable(Drawable drawable) {
        View view = viewRef.get();
        // A collected view reads as null and fails instanceof, so this one check also covers
        // collection.
        if (!(view instanceof ImageView)) return false;
        ((ImageView) view).setImageDrawable(drawable);
        return true;
    }

    @Override
    public boolean setBitmap(Bitmap bitmap) {
        View view = viewRef.get();
        if (!(view instanceof ImageView)) return false;
        ((ImageView) view).setImageBitmap(bitmap);
        return true;
    }
}
