package com.raltaZo;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that, on tablets, adjusts the number of columns so that each column
 * stays close to the width of the screen divided by the requested number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager{

    /**
     * It starts empty, so computeSpanCount returns the count unchanged until the manager is
     * attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * There is no initializer because GridLayoutManager's constructor calls setSpanCount, and an
     * initializer would run afterwards and overwrite the stored count.
     */
    protected int spanCount;

    /**
     * Create a ColumnGridLayoutManager with a set number of columns.
     * The orientation is vertical.
     */
    public ColumnGridLayoutManager(Context context, int columns){
        super(context, columns);
    }

    /*
     * Remembers the requested span count.
     */
    @Override
    public void setSpanCount(int spanCount){
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView){
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // The computed count is shown, and the requested one stays the base of each computation.
        super.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    /**
     * Callback to make sure we remove the reference to the RecyclerView.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler){
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * On tablets, picks the column count between columns and columns + 8 whose column width
     * is closest to the screen width divided by columns. Otherwise returns columns.
     */
    protected final int computeSpanCount(int columns){
        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null) return columns;
        // The width is 0 before the first layout. The requested count is used for now, and the
        // listener recomputes after layout.
        if(recyclerView.getWidth() == 0){ // No width has been set yet.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return columns;
        }
        int recyclerViewWidth;
        Context context = recyclerView.getContext();
        if(DisplayUtils.isTablet(context)){
            recyclerViewWidth = recyclerView.getWidth();
            final int screenWidth = DisplayUtils.getScreenWidth(context);
            // For example, with a screen 800 wide and 2 columns, the target is 400. A view 1280
            // wide gives widths of 640, 426 and 320 for 2, 3 and 4 columns, so 3 is returned.
            final int itemColumnWidthTarget = screenWidth / columns;
            int bestColumns = columns;
            int gap, lastGap = gap = Integer.MAX_VALUE;
            // This tries columns through columns + 8.
            for(int i = 0; i < 9; ++i){
                final int candidateColumns = columns+i;
                final int candidateWidth = recyclerViewWidth / candidateColumns;
                gap = Math.abs(candidateWidth - itemColumnWidthTarget);
                if(gap < lastGap){
                    lastGap = gap;
                    bestColumns = candidateColumns;
                }
                else if(gap > lastGap) // Stop once the gap starts growing again.
                    return bestColumns;
            }
            return bestColumns;
        }
        return columns;
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener{

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView){
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout(){
            // The listener is removed first so it recomputes only once. Before API 16, only the
            // deprecated name exists.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // This is the layout manager the view has now, which need not be this one.
            GridLayoutManager gridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            // Setting it on this manager records it, so the requested count is put back.
            final int requested = spanCount;
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
            spanCount = requested;
        }
    }
}
