/*
 * Lays out a folder's app icons in a fixed grid of columnCount columns. The constructor sizes
 * cells and side padding from styled attributes and the screen width. onMeasure then does several
 * things: when rtl is true it spreads the leftover width into horizontalGap; it computes each
 * child's pixel box through its LayoutParams; it indexes children by their AppInfo cell; and it
 * sizes its height to the number of filled rows. onLayout places children at those boxes.
 * pointToCell maps a point to a cell, and assignCell moves a child to one, with the change taking
 * effect on the next measure and layout pass.
 */
package com.lorritec.launcher.folder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;

import com.lorritec.launcher.R;
import com.lorritec.launcher.ResourceIds;
import com.lorritec.launcher.launcher.LauncherConfig;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.AppInfo;

@SuppressLint("NewApi")
public class FolderCellLayout extends ViewGroup {
	/**
	 * columns is always set to columnCount by setRows; rows is used only as a bound in
	 * pointToCell.
	 */
	public int rows;
	public int columns;
	
	/**
	 * horizontalGap is recomputed by onMeasure only when rtl is true; otherwise it keeps its
	 * previous value, starting at 0.
	 */
	public int horizontalGap;
	public int verticalGap;
	public int cellWidth;
	public int cellHeight;
	public int paddingLeft;
	public int paddingRight;
	public int paddingTop;
	public int paddingBottom;
	private int horizontalPadding;
	/**
	 * Shared by every instance; cellToIndex, setRows and the height calculation in onMeasure all
	 * depend on it.
	 */
	public static int columnCount = 4;

	public boolean dragging;
	/**
	 * Set in the constructor to true when the screen is taller than wide; decides whether
	 * paddingLeft and paddingTop are used as is or swapped in pointToCell, cellToRect and
	 * onMeasure.
	 */
	public boolean rtl = true;
	private int[] screenLocation = new int[2];
	private Rect dirtyRect = new Rect();
	/**
	 * Last height computed while not dragging; reused unchanged during a drag.
	 */
	private int cellsHeight = 0;
	/**
	 * Height of the first child measured; set only while it is 0 and then used as every row's
	 * height.
	 */
	public int measuredChildHeight = 0;
	
	/**
	 * Maps cellX + cellY * columns, taken from each child's AppInfo tag, to the child; rebuilt on
	 * each measure.
	 */
	private SparseArray<View> childrenByPosition;


	public FolderCellLayout(Context context) {
		this(context, null);
	}

    public FolderCellLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public FolderCellLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by index 0 to 5 into cell size and paddings, each defaulting to 10
        // pixels when unset.
        TypedArray a = context.obtainStyledAttributes(attrs,ResourceIds.Styleable.CellLayout, defStyle, 0);
        horizontalPadding = 0;

		cellWidth = a.getDimensionPixelSize(0, 10);
		cellHeight = a.getDimensionPixelSize(1, 10);
		paddingTop = a.getDimensionPixelSize(2, 10);
		paddingBottom = a.getDimensionPixelSize(3, 10);
		paddingLeft = a.getDimensionPixelSize(4, 10);
		paddingRight = a.getDimensionPixelSize(5, 10);
		verticalGap = (int)this.getResources().getDimension(R.dimen.long_gap_height);
		
		LauncherConfig mLauncherConfig = ModeManager.getInstance().getConfigManager().getLauncherConfig();
		rtl = mLauncherConfig.screenHeight <= mLauncherConfig.screenWidth ? false : true;
		// Side padding read above is overwritten from the screen width: the space left after
		// columnCount cells, times 2, divided by columnCount + 3. With a 1080 px screen, 200 px
		// cells and 4 columns: (1080 - 800) * 2 / 7 = 80.
		int left = (mLauncherConfig.screenWidth - columnCount * cellWidth) * 2 / (columnCount + 3);
		paddingLeft = paddingRight = left;
		
		a.recycle();
		
        setAlwaysDrawnWithCacheEnabled(false);
    }
    
    /**
     * The column count always comes from the static columnCount; only the row count is taken from
     * the caller.
     */
    public void setRows(int rows) {
		this.columns = columnCount;
		this.rows = rows;
	}

	/**
	 * Row-major index: cell [2, 1] with 4 columns gives 2 + 1 * 4 = 6.
	 */
	public static int cellToIndex(int[] cellXY) {
		return cellXY[0] + cellXY[1] * columnCount;
	}

	@Override
	public void cancelLongPress() {
		super.cancelLongPress();
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			child.cancelLongPress();
			child.refreshDrawableState();
		}
	}

	/**
	 * Every added child is flagged so onMeasure assigns it an id, and gets zero padding; params
	 * must be this class's LayoutParams or the cast fails.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		LayoutParams lp = (LayoutParams) params;
		lp.needsId = true;
		child.setPadding(horizontalPadding, 0, horizontalPadding, 0);
		super.addView(child, index, params);
	}

	@Override
	public void requestChildFocus(View child, View focused) {
		super.requestChildFocus(child, focused);
		if (child != null) {
			Rect r = new Rect();
			child.getDrawingRect(r);
			requestRectangleOnScreen(r);
		}
	}

	public boolean isDragging() {
		return dragging;
	}

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /**
     * Adds half a cell to the point, then divides by the cell pitch (cell plus gap) after padding,
     * so the cell is chosen by the centre of a cell-sized box cornered at the point. Example:
     * paddingLeft 80, cellWidth 200, gap 40, x 300 becomes 400, and (400 - 80) / 240 = 1.33 gives
     * column 1. A null result array is replaced by a new one.
     */
    public int[] pointToCell(int x, int y, int[] result) {
		x = x + cellWidth / 2;
		y = y + cellHeight / 2;
		if (result == null) {
			result = new int[2];
		}
		final boolean isLandscape = rtl;
		final int paddingLeft = isLandscape ? this.paddingLeft : this.paddingTop;
		final int paddingTop = isLandscape ? this.paddingTop : this.paddingLeft;
		result[0] = (int) Math.floor((x - paddingLeft) / (double) (cellWidth + horizontalGap));
		result[1] = (int) Math.floor((y - paddingTop) / (double) (cellHeight + verticalGap));
		
		// When rtl is false the column and row bounds are swapped along with the paddings; a
		// coordinate outside either bound sets both results to -1.
		int lowerColumn = (isLandscape ? columns : rows) - 1;
		int lowerRow = (isLandscape ? rows : columns) - 1;
		if (result[0] < 0 || result[0] > (lowerColumn)) {
			result[0] = -1;
			result[1] = -1;
		}
		if (result[1] < 0 || result[1] > (lowerRow)) {
			result[0] = -1;
			result[1] = -1;
		}
		return result;
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize =  MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.UNSPECIFIED) {
			throw new RuntimeException("CellLayout cannot have UNSPECIFIED dimensions");
		}

        // Local rows holds the column count, the number of cells across the width.
        final int rows = this.columns;
        int cellWidth = this.cellWidth;
        final int cellHeight = this.cellHeight;

		// Leftover width after padding and cells is split evenly among the columns - 1 gaps: 1080
		// - 80 - 80 - 4 * 200 = 120, so 40 px per gap; a single column gets no gap.
		if (rtl) {
			final int longSide = rows - 1;
			int width = widthSpecSize - this.paddingLeft - this.paddingRight - cellWidth * rows;
			if (longSide > 0) {
				horizontalGap = width / longSide;
			} else {
				horizontalGap = 0;
			}
		}

        int count = getChildCount();
		// The position map is created lazily and cleared each pass, so it holds only children seen
		// in this measure.
		synchronized (this) {
			if (this.childrenByPosition == null) {
				this.childrenByPosition = new SparseArray<View>(getChildCount());
			}
			childrenByPosition.clear();
		}
		
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            
			// With rtl false, top padding is passed as the left offset and left padding as the
			// top.
			if (rtl) {
				lp.computeLayout(cellWidth, cellHeight, horizontalGap, verticalGap,
						paddingLeft, paddingTop);
			} else {
				lp.computeLayout(cellWidth, cellHeight, horizontalGap, verticalGap,
						paddingTop, paddingLeft);
			}

            // The id packs the low 8 bits of this view's id, cellX and cellY into bits 16-23, 8-15
            // and 0-7. It is assigned once per child after addView and is not updated by a later
            // assignCell.
            if (lp.needsId) {
        		child.setId((this.getId() & 0x000000FF) << 16 
        				| (lp.cellX & 0x000000FF) << 8
        				| (lp.cellY & 0x000000FF));
        		lp.needsId = false;
        	}
            
            child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
            if(measuredChildHeight == 0) {
            	measuredChildHeight = child.getMeasuredHeight();
            }
            // Each child's tag must be an AppInfo; its cellX and cellY, not the LayoutParams, give
            // the map key.
            AppInfo appInfo = (AppInfo) child.getTag();
            childrenByPosition.put(appInfo.cellX + appInfo.cellY * columns, child);
        }
        
        // Row count is count divided by columnCount, rounded up. For example, 6 children in 4
        // columns give 2 rows; with 250 px rows, a 30 px gap and 10 px top and bottom padding the
        // height is 500 + 30 + 20 = 550. While dragging, the stored height is reused so the grid
        // keeps its size.
        if (!this.isDragging()) {
        	int n = count % columnCount == 0 ? count / columnCount : count / columnCount + 1;
        	cellsHeight = n*measuredChildHeight +(n-1)*verticalGap + paddingTop + paddingBottom;
        	setMeasuredDimension(widthSpecSize, cellsHeight);
        } else {
        	setMeasuredDimension(widthSpecSize, cellsHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // GONE children are skipped; positions and sizes come from computeLayout in onMeasure,
            // so layout relies on a prior measure.
            if (child.getVisibility() != GONE) {

                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                int childLeft = lp.x;
                int childTop = lp.y;
                child.layout(childLeft, childTop, childLeft + lp.width, childTop + lp.height);
                
              // A child moved by assignCell triggers one refresh of this view's screen location
              // into screenLocation.
              if (lp.needsLayout) {
              lp.needsLayout = false;
              this.getLocationOnScreen(this.screenLocation);
              }
            }
        }
    }
    
    /**
     * Only updates the child's LayoutParams and requests nothing, so the new cell shows after the
     * next measure and layout; a null view is ignored.
     */
    void assignCell(View cellview, int[] cell) {
		if (null == cellview) {
			return;
		}
        LayoutParams cellParams = (LayoutParams) cellview.getLayoutParams();
        cellParams.cellX = cell[0];
        cellParams.cellY = cell[1];
        cellParams.invalidated = false;
        cellParams.needsLayout = true;
        this.dirtyRect.setEmpty();
    }
    
    /**
     * Sets the flag that assignCell clears again.
     */
    void invalidateChild(View child) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        params.invalidated = true;
        this.dirtyRect.setEmpty();
    }

	/**
	 * Computes the pixel bounds covered by the given cell span.
	 */
	public void cellToRect(int cellX, int cellY, int cellHSpan, int cellVSpan,
			Rect resultRect) {
		final boolean isLandscape = rtl;
		int hGap = horizontalGap;
		int vGap = verticalGap;
		final int paddingLeft = isLandscape ? this.paddingLeft : this.paddingTop;
		final int paddingTop = isLandscape ? this.paddingTop : this.paddingLeft;
		int cellWidth = this.cellWidth;
		int cellHeight = this.cellHeight;
		int vStartPadding = paddingTop;
		int hStartPadding = paddingLeft;

		// Despite their names, width and height hold the right and bottom edges: cellX 1 with span
		// 1, padding 80, cellWidth 200 and gap 40 gives left 320 and right 520.
		int width = hStartPadding + (cellWidth + hGap) * cellX
				+ (cellHSpan * cellWidth + (cellHSpan - 1) * hGap);
		int height = vStartPadding + (cellHeight + vGap) * cellY
				+ (cellVSpan * cellHeight + (cellVSpan - 1) * vGap);

		resultRect.set(hStartPadding + (cellWidth + hGap) * cellX, vStartPadding
				+ (cellHeight + vGap) * cellY, width, height);
	}

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }
	
	@Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }


	/**
	 * Cell position and span of a child, plus the pixel box computed from them; x and y are
	 * offsets within the cell layout.
	 */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		@ViewDebug.ExportedProperty
		public int cellX;
		@ViewDebug.ExportedProperty
		public int cellY;

		@ViewDebug.ExportedProperty
		public int cellHSpan;
		@ViewDebug.ExportedProperty
		public int cellVSpan;

		@ViewDebug.ExportedProperty
		public int x;
		@ViewDebug.ExportedProperty
		public int y;

		public boolean invalidated;

		boolean needsId;
		boolean needsLayout;

		/**
		 * Spans default to 1 when built from XML or from another params object.
		 */
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			cellHSpan = 1;
			cellVSpan = 1;
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
			cellHSpan = 1;
			cellVSpan = 1;
		}

		public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
			super(MATCH_PARENT, MATCH_PARENT);
			this.cellX = cellX;
			this.cellY = cellY;
			this.cellHSpan = cellHSpan;
			this.cellVSpan = cellVSpan;
		}

		/**
		 * A span's size includes the gaps between spanned cells, minus margins; x and y step by
		 * one cell plus gap per index. Example: cellX 2, padding 80, gap 40, cell 200 gives x = 80
		 * + 2 * 240 = 560, plus leftMargin.
		 */
		public void computeLayout(int cellWidth, int cellHeight, int hGap,
				int vGap, int paddingLeft, int paddingTop) {
			int myCellHSpan = cellHSpan;
			int myCellVSpan = cellVSpan;
			int myCellX = cellX;
			int myCellY = cellY;

			width = myCellHSpan * cellWidth + ((myCellHSpan - 1) * hGap) - leftMargin - rightMargin;
			height = myCellVSpan * cellHeight + ((myCellVSpan - 1) * vGap) - topMargin - bottomMargin;
			x = paddingLeft + myCellX * (hGap + cellWidth) + leftMargin;
			y = paddingTop + myCellY * (vGap + cellHeight) + topMargin;
		}
	}
}
