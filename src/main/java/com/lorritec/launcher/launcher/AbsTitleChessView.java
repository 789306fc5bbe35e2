package com.lorritec.launcher.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lorritec.launcher.mode.ModeManager;

/**
 * Icon-and-title cell that captures clicks on its icon view and reports them with itself as the
 * source, and paints a pressed or focused background bitmap for its parent layout to draw.
 */
public abstract class AbsTitleChessView extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener, TextVisibility, DrawableStateAware {

	/**
	 * Layout configuration for the icon and the title.
	 */
	private LauncherConfig iconStyle = null;

	/** Listeners the icon's click and long click are forwarded to. */
	private View.OnClickListener clickListener = null;
	private View.OnLongClickListener longClickListener = null;

	/** Background bitmap when the view is pressed by a finger or focused. */
	private Bitmap pressedBackground;

	private ShadowHelper shadowHelper;
	private int cellColumn;
	private int cellRow;
	/**
	 * Reused for every pressed-bitmap render, so no Canvas or Rect is allocated per state change.
	 */
	private final Canvas canvas = new Canvas();
	private final Rect drawingRect = new Rect();
	/** Bitmap shared by all instances for drawing the pressed background. */
	private static Bitmap cachedBitmap = null;

	private JwanLauncherActivity launcher = null;

	public AbsTitleChessView(Context context) {
		super(context);
		init();
	}

	public AbsTitleChessView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AbsTitleChessView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Initialization of the view.
	 */
	private void init() {

		setOrientation(VERTICAL);
		iconStyle = ModeManager.getInstance().getCurrentMode().getConfig();

		if (!isInEditMode()) {
			shadowHelper = ShadowHelper.getInstance(getContext());
		}
		// Both stay -1 here, and createPressedBitmap passes them unchanged to the shadow helper.
		cellColumn = -1;
		cellRow = -1;

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Assumes the context is the launcher activity; any other context fails this cast with a
		// ClassCastException.
		launcher = (JwanLauncherActivity) this.getContext();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		launcher = null;
	}

	/**
	 * Get the view's preview rect.
	 */
	public Rect getPreViewRect() {
		Rect rect = new Rect();
		rect.left = getIconView().getLeft();
		rect.right = getIconView().getRight();
		rect.top = getIconView().getTop();
		// Extends the icon bounds down past the spacing to the title's bottom, e.g. icon bottom
		// 96, spacing 8 and title height 30 give bottom 134.
		rect.bottom = getIconView().getBottom() + iconStyle.iconTextSpacing
				+ getTitleView().getHeight();
		return rect;
	}

	/**
	 * Reinitialize the dimensions relative to the current style.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Sizes the icon square from the current mode's config; subclasses must return a
		// LinearLayout child from getIconView by this point.
		LinearLayout.LayoutParams lp = (LayoutParams) getIconView()
				.getLayoutParams();
		lp.width = iconStyle.iconSize;
		lp.height = iconStyle.iconSize;
		lp.bottomMargin = iconStyle.iconTextSpacing;
		getIconView().setFocusable(false);
		getIconView().setFocusableInTouchMode(false);
		getTitleView().setFocusable(false);
		getTitleView().setFocusableInTouchMode(false);
	}

	@Override
	public void setTextVisible(boolean visible) {
		if (visible) {
			getTitleView().setVisibility(VISIBLE);
		} else {
			getTitleView().setVisibility(INVISIBLE);
		}
	}

	public boolean getTextVisible() {
		return getTitleView().getVisibility() == VISIBLE;
	}

	/**
	 * Clicks on the icon view are captured here and forwarded to the given
	 * listener with this view as the source.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// The icon, not this layout, receives the click; onClick then forwards it to the stored
		// listener with this view as the argument.
		getIconView().setOnClickListener(this);
		this.clickListener = l;
	}

	/**
	 * Sets the {@link android.view.View.OnLongClickListener}.
	 *
	 * @param l
	 *            The {@link android.view.View.OnLongClickListener} to set
	 */
	@Override
	public void setOnLongClickListener(View.OnLongClickListener l) {
		getIconView().setOnLongClickListener(this);
		this.longClickListener = l;
	}

	/**
	 * Releases the listeners, the references held by this view and the pressed
	 * background bitmap.
	 */
	protected void release() {
		View targetView = getIconView();
		if (targetView != null) {
			targetView.setOnClickListener(null);
			targetView.setOnLongClickListener(null);
			clickListener = null;
			longClickListener = null;
		}

		launcher = null;
		iconStyle = null;
		shadowHelper = null;

		// The bitmap this view holds is the shared cached bitmap, which other icons still draw;
		// only the reference is dropped.
		pressedBackground = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		if (clickListener != null) {
			clickListener.onClick(this);
		}
	}

	void updatePressedState() {
		// The parent is an AppCellLayout two levels up; it is told this view is pressed only while
		// a background bitmap exists, otherwise null.
		if (getParent() instanceof CellContainer) {
			CellContainer parent = (CellContainer) getParent();
			if (parent != null) {
				AppCellLayout layout = (AppCellLayout) parent.getParent();
				layout.setPressedOrFocusedIcon((pressedBackground == null) ? null : this);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Intercept every touch while both launcher lock flags are set
		if (launcher != null && launcher.isClickLocked()
				&& launcher.isInputLocked()) {
			return true;
		}
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * Clears the pressed background bitmap.
	 */
	@Override
	public void clearPressedState() {
		pressedBackground = null;
		updatePressedState();
	}

	public Bitmap getPressedOrFocusedBackground() {
		return pressedBackground;
	}

	public int getPressedOrFocusedBackgroundPadding() {
		// Half the padding, because the bitmap is widened by the full padding split evenly on both
		// sides.
		return shadowHelper.padding / 2;
	}

	@Override
	public void childDrawableStateChanged(View child) {
		super.childDrawableStateChanged(child);
		// Builds the bitmap once per press or focus and drops it when both end, so repeated state
		// changes don't redraw it.
		if (child == getIconView() && !getItemInfo().isNew()) {
			if (getIconView().isPressed() || getIconView().isFocused()) {
				if (pressedBackground == null) {
					pressedBackground = createPressedBitmap(canvas, cellColumn,
							cellRow);
				}
			} else if (pressedBackground != null) {
				pressedBackground = null;
			}
			updatePressedState();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onLongClick(View v) {
		if (longClickListener != null) {
			return longClickListener.onLongClick(this);
		} else {
			return false;
		}
	}

	/**
	 * Creates the pressed background bitmap.
	 */
	private Bitmap createPressedBitmap(Canvas canvas, int column, int row) {

		int horizontalPadding = shadowHelper.padding;

		// Reuses the shared bitmap unless its size differs from this view plus padding, e.g.
		// 100x120 with padding 20 needs 120x140.
		if (cachedBitmap == null
				|| (cachedBitmap.getWidth() != (getWidth() + horizontalPadding) || (cachedBitmap
						.getHeight() != (getHeight() + horizontalPadding)))) {
			if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
				cachedBitmap.recycle();
			}
			cachedBitmap = Bitmap.createBitmap(getWidth() + horizontalPadding,
					getHeight() + horizontalPadding, Bitmap.Config.ARGB_8888);
		}

		// The canvas is detached afterwards so it holds no reference to the shared bitmap.
		canvas.setBitmap(cachedBitmap);
		drawScaledContent(canvas, horizontalPadding);
		shadowHelper.drawShadow(cachedBitmap, canvas, row, column);
		canvas.setBitmap(null);
		// The returned bitmap is shared, so a later call from any instance redraws its contents.
		return cachedBitmap;
	}

	private void drawScaledContent(Canvas canvas, int horizontalPadding) {
		Rect drawingArea = drawingRect;
		getDrawingRect(drawingArea);
		// Clips the drawing to the icon, so the title is left out of the pressed image.
		drawingArea.bottom = getIconView().getBottom();

		canvas.save();
		// Scales around the centre of the padded bitmap and shifts by half the padding so the view
		// sits centred inside it.
		canvas.scale(getScaleX(), getScaleY(), (getWidth() + horizontalPadding)
				/ 2, (getHeight() + horizontalPadding) / 2);
		canvas.translate(-getScrollX() + horizontalPadding / 2, -getScrollY()
				+ horizontalPadding / 2);
		canvas.clipRect(drawingArea, Region.Op.REPLACE);
		draw(canvas);
		canvas.restore();
	}

	protected abstract View getIconView();

	protected abstract View getTitleView();

	public static void releaseSharedBitmap() {
		if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
	}
}
