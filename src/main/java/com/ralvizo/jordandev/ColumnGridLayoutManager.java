/*
 * Picks the grid's column count: in portrait it keeps the requested count, and in landscape it
 * searches for the count whose tile width is nearest the portrait tile width, so tiles stay about
 * the same size when the device turns. The RecyclerView is held weakly from attach to detach. If
 * the view has no width yet, a one-shot global layout listener repeats the calculation after
 * layout. The requested count is kept in spanCount while computed counts go straight to the
 * superclass, so each recomputation starts again from the requested value.
 */
package com.ralvizo.jordandev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * The count the caller asked for, recorded by the overridden setSpanCount; computed counts are
     * never stored here, so every recomputation begins from it.
     */
    protected int spanCount;
    /**
     * Holds no view while detached, which makes computeSpanCount return its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager( Context context, int spanCount )
    {
        super( context, spanCount );
    }

    /**
     * Returns inSpanCount unless the view is attached, laid out and in landscape. Example: if
     * getPortraitWidth gives 1080 and inSpanCount is 3, the desired tile is 360; at a landscape
     * width of 1920, 3 columns give 640 (delta 280), 4 give 480 (120), 5 give 384 (24) and 6 give
     * 320 (40). Because 40 is larger than the previous 24, the loop stops and returns 5.
     */
    protected final int computeSpanCount( int inSpanCount )
    {
        RecyclerView recyclerView = recyclerViewRef.get();

        if ( null == recyclerView )
        {
            return inSpanCount;
        }
        else
        {
            if ( recyclerView.getWidth( ) == 0 )
            {
                // not laid out yet, recompute once the layout is known
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new GlobalLayoutSpanUpdater(recyclerView) );
                // Each zero-width call registers another listener, and each listener removes
                // itself when it fires.
                return inSpanCount;
            }
            else
            {
                Context context = recyclerView.getContext();

                if (ScreenUtils.isLandscape(context)) {
                    // choose the number of columns whose tile width is closest to the desired width
                    int width_px = recyclerView.getWidth();
                    int desiredTileWidth_px = ScreenUtils.getPortraitWidth(context) / inSpanCount;
                    // find the column count that produces a tile width closest to the desired size
                    int startingNumCol = inSpanCount;
                    int numCol = startingNumCol;
                    int bestColumnCount = numCol;
                    int bestTileWidthDelta = Integer.MAX_VALUE;
                    int prevTileWidthDelta = Integer.MAX_VALUE;
                    // At most nine counts are tried, from inSpanCount up to inSpanCount + 8.
                    int maxNumCol = startingNumCol + 9;
                    while (numCol < maxNumCol) {
                        int tileWidth = width_px / numCol;
                        int tileWidthDelta = Math.abs(tileWidth - desiredTileWidth_px);
                        // Only a strictly smaller delta replaces the best, so on a tie the smaller
                        // column count wins.
                        if (tileWidthDelta < bestTileWidthDelta) {
                            bestColumnCount = numCol;
                            bestTileWidthDelta = tileWidthDelta;
                            prevTileWidthDelta = tileWidthDelta;
                            numCol++;
                        } else if (tileWidthDelta > prevTileWidthDelta) {
                            // once the delta starts increasing there is not much point calculating further
                            break;
                        } else {
                            prevTileWidthDelta = tileWidthDelta;
                            numCol++;
                        }
                    }
                    return bestColumnCount;
                } else {
                    return  inSpanCount;
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow( RecyclerView recyclerView )
    {
        super.onAttachedToWindow( recyclerView );
        recyclerViewRef = new WeakReference<RecyclerView>( recyclerView );
        // Calling super.setSpanCount skips the override, so the computed value does not overwrite
        // the stored requested count.
        super.setSpanCount( computeSpanCount( spanCount ) );
    }

    @Override
    public void onDetachedFromWindow( RecyclerView recyclerView, RecyclerView.Recycler recycler )
    {
        super.onDetachedFromWindow( recyclerView, recycler );
        // Dropping the reference makes later calls fall back to the requested count.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount( int spanCount )
    {
        super.setSpanCount( spanCount );
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutSpanUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater( RecyclerView r )
        {
            this.recyclerView = r;
        }

        @Override
        public final void onGlobalLayout( )
        {
            // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean), so older devices
            // use the deprecated name. Removing the listener before recomputing keeps it one-shot.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
            }

            // Reads the outer spanCount, so the requested count, not the last computed one, seeds
            // the search.
            ColumnGridLayoutManager.super.setSpanCount( computeSpanCount( spanCount ) );
        }
    }
}
