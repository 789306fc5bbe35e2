/*
 * Draws a folder's home-screen icon: a stacked preview of up to four of its apps over a background
 * drawable, with an optional cover and badge, painted into the area of the preview ImageView.
 * create() inflates the view, binds a FolderInfo, registers the icon as that folder's listener and
 * attaches a ring animator; the listener callbacks trigger redraws or persist moved items. During
 * a drag, acceptDrop and onDrop grow the hover ring and onDragExited shrinks it. onDragDrop and
 * animateDrop fly the dragged view into its preview slot through the drag layer, hide that item
 * from the preview for 400 ms and schedule a folder data reload. Teardown runs in release only
 * after deferRelease has set pendingRelease, either at once when detached or on the next detach.
 */
package com.lorritec.launcher.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.RuntimeFlags;
import com.lorritec.launcher.folder.FolderController;
import com.lorritec.launcher.folder.FolderDataManager;
import com.lorritec.launcher.mode.ModeManager;
import com.lorritec.launcher.mode.info.AppInfo;
import com.lorritec.launcher.mode.info.FolderInfo;
import com.lorritec.launcher.mode.info.FolderListener;
import com.lorritec.launcher.mode.info.ItemInfo;
import com.lorritec.launcher.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class FolderIcon extends AbsTitleChessView implements BadgeTarget,FolderListener{
    /**
     * Shared by every instance: FolderRingAnimator loads the static ring drawables only while this
     * is true and then clears it, and onSaveInstanceState sets it again.
     */
    private static boolean drawablesNeedLoad = true;
	FolderRingAnimator ringAnimator = null;
    private FolderInfo folderInfo;
    private JwanLauncherActivity launcher2;
    private ImageView previewView;
    private BubbleTextView nameView;
    private int previewSize;
    private int cellWidth = -1;
    private int previewOffsetX;
    private int previewOffsetY;
    boolean animating = false;
    private Drawable coverDrawable = null;
    /**
     * Scratch transform reused for each preview slot while drawing and while computing drop
     * positions; getItemTransform allocates a new one if this has been nulled by release.
     */
    private IconTransform itemTransform = new IconTransform(0, 0, 0, false);
    /**
     * Holds the bitmap and the interpolated position and scale while animatePreview runs;
     * drawItems draws only this transform while animating is true.
     */
    private IconTransform animTransform = new IconTransform(0, 0, 0, false);
    private int edgeSize;
    /**
     * Offset, in the item's scaled space, at which the shadow copy of a bitmap is drawn; init sets
     * it equal to edgeSize.
     */
    private int edgeInset;
    
	private int toolsEdgeSize;
	private boolean useJwanTools = false;
	
    private Drawable background;
    /**
     * Static scratch rects and offset array, shared by every instance; their contents are only
     * meaningful within a single startDrop call.
     */
    private static final Rect sTempRect = new Rect();
    private static final Rect sDstRect = new Rect();
    private static final int[] sItemOffset = new int[2];
    private static final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint maskPaint;
    private static final Paint plainPaint;

    private Drawable badge = null;
    private Bitmap badgeBitmap = null;
    private Rect boundsCache = new Rect();

    private ArrayList<AppInfo> hiddenItems = new ArrayList<>();

    private float offsetY = -1;
    private float offsetX = -1;
 
    private boolean pendingRelease;
	private boolean attached;
	
    static {
        if(RuntimeFlags.enabled)
            shadowPaint.setFilterBitmap(true);
        // SRC_IN with a half-transparent black replaces every opaque pixel of the bitmap with that
        // color, so the shadow keeps the icon's shape.
        shadowPaint.setColorFilter(new PorterDuffColorFilter(0x7f000000, PorterDuff.Mode.SRC_IN));

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if(RuntimeFlags.enabled)
            maskPaint.setFilterBitmap(true);
        // SRC_ATOP paints the item only where the canvas already has pixels, so masked items are
        // clipped to the background and items drawn beneath them.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        plainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if(RuntimeFlags.enabled)
            plainPaint.setFilterBitmap(true);
    }

    public FolderIcon(Context context) {
        super(context);
        init(context);
    }

    public FolderIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        edgeSize = getResources().getDimensionPixelSize(R.dimen.folder_edge);
        toolsEdgeSize = getResources().getDimensionPixelSize(R.dimen.folder_edge_tools);
        edgeInset = edgeSize;
        
        // Registers with the folder controller only when the view was inflated with the launcher
        // activity as its context; release removes it again.
        if (context instanceof JwanLauncherActivity) {
			JwanLauncherActivity activity = (JwanLauncherActivity) context;
			FolderController folderController = activity.getFolderController();
			if (folderController != null) {
				folderController.addFolderIcon(this);
			}
		}
    }

    /**
     * Placeholder folders (see setItemInfo) get the tools background and no cover; all others get
     * the cover and the default background. getItemTransform and drawItems also branch on this
     * flag, so it must be set before the first draw.
     */
    public void setJwanFolderTools(boolean useJwan) {
        this.useJwanTools = useJwan;
        if (this.useJwanTools) {
			background = getResources().getDrawable(R.drawable.jwan_folder_bg);
			coverDrawable = null;
		}else {
			coverDrawable = getResources().getDrawable(R.drawable.folder_cover);
			background = getResources().getDrawable(R.drawable.folder_bg);
		}
	}
    
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Read by deferRelease to choose between releasing now and waiting for detach.
		attached = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
		// Every detach calls release, but release does nothing unless deferRelease has requested
		// it.
		release();
	}
	
	@Override
	protected void release() {
		if(pendingRelease){
			pendingRelease = false;
    		ringAnimator = null;
    		animating = false;
    		itemTransform = null;
    		animTransform = null;
    		launcher2 = null;
    		if(null != folderInfo){
    			// Undoes the info.addListener made in create so the folder stops calling back into
    			// this view.
    			folderInfo.removeListener(this);
    			folderInfo = null;
    		}
    		JwanLauncherActivity activity = (JwanLauncherActivity)getContext();
    		FolderController folderController = activity.getFolderController();
			if (folderController != null) {
				folderController.removeFolderIcon(this);
			}
		}
	}
	
	private final void setFolderName(final CharSequence folderName){
		nameView.setText(folderName);
		invalidate();
	}
	
    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    }
	
	@Override
    protected void onFinishInflate() {
        // Both child views must be found here before setItemInfo runs, since setItemInfo writes to
        // nameView and to previewView's layout params.
        previewView = (ImageView) findViewById(R.id.preview_background);
        nameView = (BubbleTextView)findViewById(R.id.folder_icon_name);
    	super.onFinishInflate();
    }

    /**
     * Order matters: inflation runs onFinishInflate, which setItemInfo relies on; the ring
     * animator may load shared drawables and throws if this runs off the main thread.
     */
    public static FolderIcon create(int layoutId, JwanLauncherActivity launcher2, ViewGroup group, FolderInfo info){
        FolderIcon icon = (FolderIcon) LayoutInflater.from(launcher2).inflate(layoutId,
                group, false);
        icon.setItemInfo(info);
        icon.launcher2 = launcher2;
        icon.setOnClickListener(launcher2);
        icon.ringAnimator = new FolderRingAnimator(launcher2, icon);
        info.addListener(icon);
        return icon;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Makes the next FolderRingAnimator reload the shared ring drawables and sizes.
        drawablesNeedLoad =true;
        return super.onSaveInstanceState();
    }

    public FolderInfo getFolderInfo() {
        return folderInfo;
    }

    private boolean isAcceptable(ItemInfo info){
    	// Accepts only items of itemType 0, never the folder's own info, and only while the folder
    	// is closed.
    	return info.itemType == 0 && (info != folderInfo) && !folderInfo.opened;
    }
    
    public boolean acceptDrop(Object dragInfo) {
        return isAcceptable((ItemInfo)dragInfo);
    }

    /**
     * Starts the hover ring at this icon's cell; the icon must sit inside a container whose parent
     * is an AppCellLayout, which keeps the animator until its hide animation ends.
     */
    public void onDrop(Object dragInfo){
        if(isAcceptable((ItemInfo)dragInfo)){
	        AppCellLayout.LayoutParams lp = (AppCellLayout.LayoutParams) getLayoutParams();
	        AppCellLayout layout = (AppCellLayout)getParent().getParent();
	        ringAnimator.setCell(lp.cellX, lp.cellY);
	        ringAnimator.setLayout(layout);
	        ringAnimator.animateIn();
	        layout.setFolderAnimator(ringAnimator);
        }
    }

    /**
     * Combines a dragged item with this folder: the source view's preview bitmap shrinks from the
     * preview's center into the first slot over 350 ms, while `to` is flown into slot 1 without
     * being added to the folder here.
     */
    public void animateDrop(AppInfo info, View from, AppInfo to,
            DragView dragView, Rect finalRect, float scaleRelativeToDragLayer,
            Runnable postAnimationRunnable) {
        TextVisibility ve = (TextVisibility)from; 
        setPreviewSize(ve.getPreViewBitmap().getWidth(), from.getMeasuredWidth());
        animatePreview(ve.getPreViewBitmap(), 350, false, null);
        startDrop(to, dragView, finalRect, scaleRelativeToDragLayer, 1, postAnimationRunnable,null,false);
    }
    
    public void onDragExited(Object dragInfo){
    	init();
    }
    
    public void init(){
    	ringAnimator.animateOut();
    }
    
    private void startDrop(AppInfo to, DragView dragView, Rect finalRect, float scaleRelativeToDragLayer,
            int itemIndex, Runnable postAnimationRunnable, DropTarget.DragObject dragObject,boolean addToFolder) {
        // Cell -1 marks the item as no longer placed on a grid.
        to.cellX = -1;
        to.cellY = -1;

        if (dragView != null) {
            DragLayer dragLayer = launcher2.getDragLayer();
            Rect from = sTempRect;
            // The target rect is either the caller's finalRect or the static sDstRect, which
            // getViewScale fills below.
            final Rect toRect = finalRect != null ? finalRect : sDstRect;

            dragLayer.getDescendantRect(dragView, from);

            // Without a final rect, the preview's rect in drag-layer coordinates is measured at
            // scale 1 with the workspace's final transition transform applied; the scale and
            // transform are restored afterwards so the visible state is unchanged.
            if (finalRect == null) {
                AppCellLayout parent = 
                		(AppCellLayout)getParent().getParent();
                Workspace workspace = launcher2.getWorkspace();
                workspace.setFinalTransitionTransform(parent);
                float oldScaleX = getScaleX();
                float oldScaleY = getScaleY();
                setScaleX(1.0f);
                setScaleY(1.0f);
                scaleRelativeToDragLayer = dragLayer.getViewScale(previewView,toRect);
                // Finished measuring, now reset state
                setScaleX(oldScaleX);
                setScaleY(oldScaleY);
                workspace.clearFinalTransitionTransform(parent);
            } else {
                // A caller-supplied rect is moved to the preview's origin inside this icon.
                toRect.offset(previewOffsetX, getPaddingTop() + previewOffsetY);
            }

            int[] center = sItemOffset;
            // computeItemPosition returns the slot's center relative to the preview and the slot's
            // scale; the center is converted to drag-layer units and the rect moved so the drag
            // view is centered on it.
            float scale = computeItemPosition(itemIndex, center);
            center[0] = Math.round(center[0] * scaleRelativeToDragLayer);
            center[1] = Math.round(center[1] * scaleRelativeToDragLayer);

            toRect.offset(center[0] - dragView.getMeasuredWidth() / 2,
                    center[1] - dragView.getMeasuredHeight() / 2);

            float relativeDuration = 0;
            // Example: a drop into a folder of 2 items uses slot 2 with relative duration 0.5; a
            // folder of 5 clamps to slot 4, whose scale is 0, so the view shrinks to nothing at
            // the preview's center with duration 0.
            if (itemIndex < 4) {
                relativeDuration = 0.5f;
            }else {
				relativeDuration = 0;
			}
            
            float scalex = scale * scaleRelativeToDragLayer;
            float scaley = scale * scaleRelativeToDragLayer;
            dragLayer.animateViewTo(dragView, from, toRect, relativeDuration, 1f, 1f,
            		scalex, scaley, 400, new DecelerateInterpolator(2),
                    new AccelerateInterpolator(2), postAnimationRunnable, 0, null);
            // Keeps the item out of drawItems while the 400 ms flight runs so it does not appear
            // twice; the delayed runnable shows it again once the animation has ended.
            hiddenItems.add(to);
            if(addToFolder){
            	folderInfo.add(to,0);
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    hiddenItems.remove(to);
                    invalidate();
                }
            }, 400);
        }else{
        	if(addToFolder){
        		folderInfo.add(to,0);
        	}
        }
        
        	 // Any exception from scheduling the reload is ignored so the drop itself still
        	 // completes.
        	 try{
        	 FolderDataManager folderMgr=FolderDataManager.getInstance();
  			 folderMgr.scheduleLoad( (FolderInfo)this.getTag(),true ,false);
  			 }catch(Exception e){
  			}
    }
    
    public void onDragDrop(DropTarget.DragObject dragObject) {
        AppInfo dragInfo = (AppInfo)dragObject.dragInfo;
		// Action shortcut items additionally notify the folder helper that they were dragged onto
		// this icon.
		if (dragInfo.isActionShortcut()) {
			launcher2.getFolderHelper().onFolderIconDragged(this);
		}
        // The slot index is the folder's size before the item is added, and addToFolder true makes
        // startDrop insert it at order 0.
        startDrop(dragInfo, dragObject.dragView,null,
        		1.0f,
        		folderInfo.size(),
        		dragObject.onComplete,dragObject,true);
    }


    /**
     * Recomputes offsets only when the icon width or cell width changes; the preview's layout
     * height is taken as its width, e.g. cellWidth 100 and height 60 give previewOffsetX 20.
     */
    private void setPreviewSize(int width,int cellWidth){
        if(previewSize != width || this.cellWidth != cellWidth){
            previewSize = width;
    		this.cellWidth = cellWidth;
            int height = previewView.getLayoutParams().height;
            previewOffsetX = (this.cellWidth - height) / 2;
            previewOffsetY = 0;
        }
    }

    /**
     * Center is the slot's origin plus half the scaled preview; e.g. the default first slot with
     * scale 0.5, previewSize 96 and zero offsets gives (24, 24).
     */
    private float computeItemPosition(int index, int[] pos){
        itemTransform = getItemTransform(Math.min(4, index), itemTransform);
        float x = itemTransform.x + itemTransform.scale * previewSize / 2;
        float y = itemTransform.y + itemTransform.scale * previewSize / 2;
        pos[0] = Math.round(x);
        pos[1] = Math.round(y);
        return itemTransform.scale;
    }

    // Slots are counted from the last preview item; slot 3 holds the first item.
    private IconTransform getItemTransform(int index, IconTransform result){
        // Reverses the order: index 0 becomes slot 3, 1 becomes 2, 2 becomes 1, 3 becomes 0, and 4
        // becomes -1, which takes the default branch.
        index = 4 - index - 1;
        float scaleX = 0.5f;
        float scaleY = 0.5f;
        float x, y;
        boolean shadow = true;
        boolean masked = false;
        int edge = this.useJwanTools ? toolsEdgeSize : edgeSize;
        
        // Computed once, on first use, as the inset that centers a previewSize square in the
        // measured preview view; later size changes do not update it.
        if (offsetY < 0) {
			offsetY = (previewView.getMeasuredHeight() - previewSize) >> 1;
			offsetX = (previewView.getMeasuredWidth() - previewSize) >> 1;
		}
        
        // Slot 3 (first item) is top-left, slot 2 top-right, slot 1 bottom-left, slot 0
        // bottom-right; e.g. slot 0 with previewSize 96, scale 0.375, edge 4 and zero offsets
        // gives x = y = 96 * 0.625 - 4 = 56.
        switch (index) {
            case 0:
            	shadow = false;
            	masked = true;
            	if (this.useJwanTools) {
					scaleX = scaleY = .35f;
				}else {
					scaleX = scaleY = .375f;
				}
            	y = offsetY + previewSize * (1-scaleX) - edge;
            	x = offsetX + previewSize * (1-scaleX) - edge;
                break;
            case 1:
            	shadow = false;
            	masked = true;
            	if (this.useJwanTools) {
					scaleX = scaleY = .35f;
				}else {
					scaleX = scaleY = .375f;
				}
            	
            	y = offsetY + previewSize * (1-scaleX) - edge;
            	x = offsetX + edge;
                break;
            case 2:
            	shadow = false;
            	masked = true;
            	if (this.useJwanTools) {
					scaleX = scaleY = .35f;
				}else {
					scaleX = scaleY = .375f;
				}
				y = edge + offsetY;
				x = offsetX + previewSize * (1- scaleX) - edge;
            	
                break;
            case 3:
                masked = false;
            	if (this.useJwanTools) {
            		shadow = false;
            		scaleX = scaleY = .35f;
                	y = edge + offsetY;
                	x = offsetX + edge;
				}else {
					// In the default style the first item is drawn half-size at the square's
					// origin, unmasked and with a shadow, over the cover.
					shadow = true;
					scaleX = scaleY = .5f;
					x = offsetX;
					y = offsetY;
	            }
                break;
            default:
            	// Items past the fourth get scale 0 at the preview's center, which only serves as
            	// a drop destination.
            	y = previewView.getMeasuredHeight() >> 1;
            	x = previewView.getMeasuredWidth() >> 1;
            	shadow = false;
            	masked = true;
                scaleX = scaleY = 0.f;
                break;
        }
        if (result == null) {
			result = new IconTransform(x, y, scaleX, shadow);
		}else {
			result.x = x;
			result.y = y;
			result.scale = scaleX;
			result.shadow = shadow;
			result.masked = masked;
		}
        
        return result;
    }

    /**
     * The shadow copy is drawn first, offset by edgeInset in the scaled space, so the bitmap lands
     * over it; a null bitmap draws nothing.
     */
    private void drawItem(Canvas canvas, IconTransform transform){
    	canvas.save();
        canvas.translate(transform.x, transform.y);
        canvas.scale(transform.scale, transform.scale);
        if(null != transform.bitmap){
            if(transform.shadow){
	            canvas.drawBitmap(transform.bitmap, edgeInset, edgeInset,
	            		shadowPaint);
            }
            canvas.drawBitmap(transform.bitmap, 0, 0,
            				transform.masked ? maskPaint:plainPaint 
            		);
        }
        canvas.restore();
    }
    
    /**
     * Draws the cover as a previewSize square centered in the preview view, then restores the
     * drawable's original bounds.
     */
    private void drawCover(Canvas canvas){
    	canvas.save();
        canvas.translate(
        		(previewView.getMeasuredWidth() - previewSize) / 2, 
        		(previewView.getMeasuredHeight() - previewSize) / 2);
        boundsCache.set(coverDrawable.getBounds());
        coverDrawable.setBounds(0, 0, previewSize, previewSize);
        if(RuntimeFlags.enabled){
        	coverDrawable.setFilterBitmap(true);
        }
        coverDrawable.draw(canvas);
        coverDrawable.clearColorFilter();
        coverDrawable.setBounds(boundsCache);
        
        canvas.restore();
    }

    /**
     * Interpolates from the bitmap centered at scale 1 to the first slot's transform; e.g. at
     * progress 0.5 with target scale 0.5 the scale is 0.75. reverse runs the path backwards and
     * fades previewView with it.
     */
    private void animatePreview(Bitmap bmp, int duration, final boolean reverse,
            final Runnable onCompleteRunnable) {
        final IconTransform target = getItemTransform(0, null);
        final float initX = (previewView.getMeasuredWidth() - bmp.getWidth()) / 2;
        final float initY = (previewView.getMeasuredHeight() - bmp.getHeight()) / 2;
        animTransform.bitmap = bmp;
        ValueAnimator va = AnimatorHelper.ofFloat(this, new float[]{0f, 1f});
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (Float)(animation.getAnimatedValue());
                if (reverse) {
					progress = 1 - progress;
					previewView.setAlpha(progress);
				}
                animTransform.x = initX + (target.x - initX) * progress;
                animTransform.y = initY + (target.y - initY) * progress;
                animTransform.scale = 1 + (target.scale - 1) * progress;
                invalidate();
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // While this flag is set drawItems draws only animTransform, and drawItems does
                // not return early for an empty folder.
                animating = true;
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                if(null != onCompleteRunnable){
                    onCompleteRunnable.run();
                }
                invalidate();
            }
        });
        
        va.setDuration(duration);
        va.start();
    }

    @Override
	public void setTextVisible(boolean visible) {
        if (visible) {
        	nameView.setVisibility(View.VISIBLE);
        } else {
        	// INVISIBLE hides the title but keeps its layout space.
        	nameView.setVisibility(View.INVISIBLE);
        }
	}

	@Override
	public boolean getTextVisible() {
        return nameView.getVisibility() == View.VISIBLE;
	}
	
	public String getTitleStr(){
		if(null != nameView){
			if(null != nameView.getText()){
				return nameView.getText().toString();
			}
		}
		// Returns an empty string when the title view or its text is absent.
		return "";
	}

	@Override
	public void onItemsChanged(int progress) {
		invalidate();
	}

	@Override
	public void onItemAdded(AppInfo item,int order) {
		// Persists the added item under this folder's itemId as its container, keeping its screen
		// and cell values.
		launcher2.getLauncherOperator().moveItemAndSave(item, folderInfo.itemId,
			        item.screen, item.cellX, item.cellY);
		invalidate();
	}

	private void drawItems(Canvas canvas){
		// Reads the folder from the view tag, which setItemInfo sets to the same info as the
		// field.
		FolderInfo folderInfo = (FolderInfo)getTag();
        if (folderInfo.isEmpty() && !animating) {
            return;
        }
        List<AppInfo> items;
        // Prefers visibleApps when it has entries, otherwise all of the folder's apps.
        if (folderInfo.visibleApps.size() > 0) {
        	items = folderInfo.visibleApps;
		}else {
			items = folderInfo.getAppInfos();
		}

    	if(animating){
    		// The preview square takes its size from the animating bitmap, or else from the first
    		// item's icon width.
    		setPreviewSize(animTransform.bitmap.getWidth(), getMeasuredWidth());
    	}else{
    		AppInfo firstItem = items.get(0);
			setPreviewSize(firstItem.getIcon().getWidth(),
					getMeasuredWidth());
    	}
		canvas.save();
        canvas.translate(
        		(previewView.getMeasuredWidth() - previewSize) / 2, 
        		(previewView.getMeasuredHeight() - previewSize) / 2);
		// The background is drawn as the centered preview square and its original bounds are
		// restored after drawing.
		boundsCache.set(background.getBounds());
		background.setBounds(0, 0, previewSize, previewSize);
		background.setFilterBitmap(true);
		background.draw(canvas);
		background.clearColorFilter();
		background.setBounds(boundsCache);
		canvas.restore();
		
    	int hardAmount = Math.min(4, items.size());
    	
    	if(!animating){
    		// Items are drawn last to first so the first item ends up on top; in the default style
    		// the cover is drawn just before it, so items 2 to 4, drawn masked, sit beneath the
    		// cover.
    		for(int i = hardAmount-1; i>=0; i--){
    		AppInfo item = items.get(i);
        	
    		if(!useJwanTools && i == 0){
    			drawCover(canvas);
    		}
    		if(!hiddenItems.contains(item)){
    			itemTransform = getItemTransform(i, itemTransform);
    			// The update item shows the badge bitmap when one is set.
    			if(item.isActionShortcut()){
                	if(null != badgeBitmap){
                		itemTransform.bitmap = badgeBitmap;
                	}else{
                		itemTransform.bitmap = item.getIcon();
                	}
                }else{
                	itemTransform.bitmap = item.getIcon();
                }
    			drawItem(canvas, itemTransform);
    		}
      }
    }else{
    	// During the preview animation only the cover and the moving bitmap are drawn.
    	if(!useJwanTools){
    		drawCover(canvas);
    	}
    	drawItem(canvas, animTransform);

    }
    }

    @Override
    public void onItemRemoved(AppInfo info, int order) {
    	invalidate();
    }
    @Override
    public void onTitleChanged(CharSequence title) {
        // The title is hidden for folders whose container is -101 and shown otherwise.
        setTextVisible(folderInfo.container != -101L);
        setFolderName(DeviceUtils.resolveText(getContext(),title));
        setContentDescription(title);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, then the preview in previewView's coordinates, then the badge
        // on top.
        super.dispatchDraw(canvas);
        int count = canvas.save();
        canvas.translate(previewView.getLeft(), previewView.getTop());
        drawItems(canvas);
        canvas.restoreToCount(count);
        
        if (badge != null) {
            int sx =  getScrollX();
            int sy =  getScrollY();
            // Aligns the badge's right edge with the preview square rather than the view; e.g.
            // previewView right 80, width 72, previewSize 64 and badge width 20 give 80 - 20 - (36
            // - 32) = 56.
            int bx = previewView.getRight() - badge.getMinimumWidth() -  (previewView.getMeasuredWidth() / 2 - previewSize / 2);
            int by = previewView.getTop() -  badge.getMinimumHeight();
            canvas.translate(bx + sx, getPaddingTop() + sy);
            badge.draw(canvas);
            // Undoes the translation so later drawing on this canvas is unaffected.
            canvas.translate(-bx - sx, -sy - getPaddingTop());
        }
    }
    
	@Override
	public String toString() {
		return super.toString()+"folderName = "+(null == nameView?"N/a":(nameView.getText().toString()+", folderInfo = "+folderInfo+", HIDDEN = "+hiddenItems));
	}
	
	@Override
	public void setBadge(Drawable badge, Bitmap bitmap) {
	    this.badge = badge;
	    this.badgeBitmap = bitmap;
	    if (badge != null) {
	        badge.setBounds(0, 0, badge.getMinimumWidth(), badge.getMinimumHeight());
	    }
	    invalidate();
	}

	@Override
	public void setItemInfo(ItemInfo info) {
	    // Any info other than a FolderInfo throws a RuntimeException.
	    if (!(info instanceof FolderInfo)) {
	        throw new RuntimeException("info must be FolderInfo in FoldIcon ");
	    }
	    FolderInfo folderInfo = (FolderInfo)info;
	    
	    setJwanFolderTools(folderInfo.isPlaceholder());

        setClipToPadding(false);
        
        String title = folderInfo.resolveTitle(getContext());

	    nameView.setText(title);
	    
	    LauncherConfig launcherConfig = ModeManager.getInstance().getModeConfig().getLauncherConfig();
	    android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) previewView.getLayoutParams();
	    // Sizes the preview view as a square of the configured icon size.
	    params.width = params.height = launcherConfig.iconSize;
	    

        setTag(folderInfo);
        
        this.folderInfo = folderInfo ;
        setContentDescription(title == null? "" : title); 
	}

	@Override
	public ItemInfo getItemInfo() {
		return folderInfo;
	}

	@Override
	public Bitmap getPreViewBitmap() {
		return null;
	}

	@Override
	protected View getIconView() {
		return previewView;
	}

	@Override
	protected View getTitleView() {
		return nameView;
	}
	
    /**
     * Position within the preview, uniform scale and draw flags for one slot; the bitmap is
     * assigned just before each draw.
     */
    class IconTransform{
        Bitmap bitmap;
        float scale;
        boolean shadow;
        boolean masked;
        float x;
        float y;

        IconTransform(float x, float y, float scale, boolean shadow){
            this.x = x;
            this.y = y;
            this.scale = scale;
            this.shadow = shadow;
        }
    }

	/**
	 * While attached only the request is recorded and release happens on the next detach;
	 * otherwise release runs immediately.
	 */
	public void deferRelease() {
		if(attached){
			pendingRelease = true;
		}else{
			pendingRelease = true;
			release();
		}
	}
	
    /**
     * Drives the two ring scales read through outerScale and innerScale, invalidating the cell
     * layout on each frame; the ring drawables, ringSize and ringScale are static and shared by
     * every animator.
     */
    public static class FolderRingAnimator {

        private ValueAnimator hideAnimator;
        private ValueAnimator showAnimator;
        public float outerScale;
        public float innerScale;
        private AppCellLayout layout;
        public static Drawable outerRing = null;
        public static Drawable innerRing = null;
        public static int ringSize = -1;
        private static float ringScale = 1.0f;
        public int cellX;
        public int cellY;
        public FolderIcon folderIcon = null;

        public float getOuterScale(){
            return outerScale;
        }
        public float getInnerScale(){
            return innerScale;
        }

        public FolderRingAnimator(JwanLauncherActivity launcher2, FolderIcon icon){
            folderIcon = icon;
            Resources res = launcher2.getResources(); 
            
            if(drawablesNeedLoad){
                // Loading is allowed only on the main thread; any other thread gets a
                // RuntimeException.
                if(Looper.myLooper() != Looper.getMainLooper()){
                    throw new RuntimeException("FolderRingAnimator loading drawables on non-UI thread " + Thread.currentThread());
                }
                LauncherConfig launcherConfig = ModeManager.getInstance().getModeConfig().getLauncherConfig();
                ringSize = launcherConfig.iconSize;
                // Enlarges the ring by roughly two density units; e.g. density 3 and ringSize 144
                // give 6 / 144 + 1, about 1.042.
                ringScale = launcherConfig.density * 2.0f / ringSize + 1.0f;

                outerRing = res.getDrawable(R.drawable.portal_ring_outer_holo);
                innerRing = res.getDrawable(R.drawable.portal_ring_inner_nolip_holo);
                drawablesNeedLoad = false;
            }
        }
        /**
         * Cancels any running hide, then over 100 ms grows the outer scale from ringSize *
         * ringScale to 1.3 times that and the inner one to 1.15 times.
         */
        public void animateIn(){
        	if(null != hideAnimator){
        		hideAnimator.cancel();
        	}
            showAnimator = AnimatorHelper.ofFloat(layout, new float[]{0f, 1f});
            showAnimator.setDuration(100);
            final int size = ringSize;
            showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float)animation.getAnimatedValue();
                    outerScale = size * (1 + (0.3f * value)) * ringScale;
                    innerScale = size * (1 + (0.15f * value)) * ringScale;
                    if(layout != null){
                        layout.invalidate();
                    }
                }
            });
            showAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                	if(null != folderIcon){
                	}
                }
            });
            showAnimator.start();
        }

        /**
         * Cancels any running show and always starts from the fully grown scales; when it ends the
         * animator removes itself from the layout.
         */
        public void animateOut(){
            if(null != showAnimator){
            	showAnimator.cancel();
            }
            hideAnimator = AnimatorHelper.ofFloat(layout, new float[]{0f, 1f});
                hideAnimator.setDuration(100);
                final int size = ringSize;
                hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float)animation.getAnimatedValue();
                    // The outer ring goes from 1.3 times ringSize back to ringSize (times ringScale), and the inner
                    // one from 1.15 times back to ringSize.
                    outerScale = size * (1 + (0.3f * (1 - value))) * ringScale;
                    innerScale = size * (1 + (0.15f * (1 - value))) * ringScale;
                    if(layout != null){
                        layout.invalidate();
                    }
                }});
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if(layout != null){
                        layout.removeFolderAnimator(FolderRingAnimator.this);
                    }
                    if(null != folderIcon){
                    }

                }
            });
            hideAnimator.start(); 
        }

        /**
         * Records the cell the ring is drawn around; setLayout must also be called before the
         * animations, as onDrop does.
         */
        public void setCell(int x, int y){
            cellX = x;
            cellY = y;
        }

        public void setLayout(AppCellLayout layout){
            this.layout = layout;
        }
    }

}
