/*
 * Paged view with overscroll off that filters drags by angle. onInterceptTouchEvent records where
 * each gesture started, and handleTouchMove compares the current point with it to decide whether a
 * move scrolls normally, scrolls with a scaled slop, or is dropped. Showing or hiding this view
 * tells the current page, which must be a FolderCallbackBase, that the folder was shown or hidden.
 */
package com.lorritec.launcher.folder;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorritec.launcher.launcher.FolderCallbackBase;
import com.lorritec.launcher.launcher.SmoothPagedView;

@Deprecated
public class FolderPagedView extends SmoothPagedView {

	private float downX, downY;
	
	public FolderPagedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initialize();
	}

	public FolderPagedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize();
	}

	private void initialize() {
		allowOverScroll = false;
		initPagedView();
	}

	@Override
	public void setItemPressed(int x, boolean isPressed) {
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch(ev.getAction() & MotionEvent.ACTION_MASK){
	    case MotionEvent.ACTION_DOWN:
	    	// Only ACTION_DOWN is recorded; whether to intercept is left to the superclass.
	    	downX = ev.getX();
	    	downY = ev.getY();
	      	break;
	    default:
	    	break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void handleTouchMove(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		float dy = Math.abs(ev.getY() - downY);
		// A move with no horizontal distance is ignored entirely, including the long-press cancel;
		// tan holds the angle from horizontal in radians.
		if(Float.compare(dx, 0) != 0) {
			float tan = (float) Math.atan(dy/dx);
			// Passing the slop on either axis cancels a pending long press, whatever the angle.
			if(dx > touchSlop || dy > touchSlop) {
			  cancelPendingLongPress();
			}
			// Moves steeper than 60 degrees are ignored; between 30 and 60 degrees the slop is scaled up
			if(tan > (float) (Math.PI/3)) {
			} else if(tan > (float) (Math.PI/6)) {
				 // The slop scale rises from 1 at 30 degrees to 5 at 60 degrees; at 45 degrees,
				 // sqrt(0.5) * 4 + 1 is about 3.83.
				 super.handleTouchMoveWithSlopScale(ev, (float)Math.sqrt((tan - (float) (Math.PI/6))/(float) (Math.PI/6)) * 4 + 1); 
			} else {
			  super.handleTouchMove(ev);
			}
		}
	}

	@Override
	public void requestLayout(){
		super.requestLayout();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}


  public ViewGroup getSelf() {
    return this;
  }
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// Only changes to this view itself count; INVISIBLE notifies neither way, and a negative
		// currentPage is skipped.
		if (this == changedView) {
			if (visibility == View.GONE) {
				if (currentPage >= 0) {
					final FolderCallbackBase scene = (FolderCallbackBase) getPageAt(currentPage);
					if (null != scene) scene.onFolderHide();
				}
			} else if (visibility == View.VISIBLE) {
				if (currentPage >= 0) {
					final FolderCallbackBase scene = (FolderCallbackBase) getPageAt(currentPage);
					if (null != scene) scene.onFolderShow();
				}
			}
		}
	} 

}
