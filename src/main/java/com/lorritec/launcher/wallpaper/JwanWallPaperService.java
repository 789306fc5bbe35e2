/*
 * A live wallpaper service whose engine paints a single diagonal gradient from top-left to
 * bottom-right. The area starts from the display metrics read when the engine is created and then
 * follows the surface size on each surface change. The drawn flags belong to the service, so all
 * its engines share them: the first successful non-preview draw and the first successful preview
 * draw each happen once per surface, a surface change paints again, and later offset changes return
 * early until the surface is destroyed. A non-preview engine reports a stats event when it is
 * created.
 */
package com.lorritec.launcher.wallpaper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.lorritec.launcher.stats.StatsReporter;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class JwanWallPaperService extends WallpaperService {
	/**
	 * Shared by every engine of this service instance; cleared when that kind's surface is
	 * destroyed.
	 */
	boolean previewDrawn = false;
	boolean wallpaperDrawn = false;

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class WallpaperEngine extends WallpaperService.Engine {
		// 屏幕宽度 屏幕高度
		private int screenWidth;
		private int screenHeight;

		/**
		 * If reading the display metrics throws, a 240x320 area is used, and the gradient and fill
		 * rectangle are sized to it.
		 */
		public WallpaperEngine() {
			try {
				screenWidth = getResources().getDisplayMetrics().widthPixels;
				screenHeight = getResources().getDisplayMetrics().heightPixels;
			} catch (Exception e) {
				e.printStackTrace();
				// 如果发生异常，采用默认分辨率
				screenWidth = 240;
				screenHeight = 320;
			}
		}

		@Override
		protected void dump(String prefix, FileDescriptor fd, PrintWriter out,
				String[] args) {
			super.dump(prefix, fd, out, args);
		}

		@Override
		public int getDesiredMinimumHeight() {
			return super.getDesiredMinimumHeight();
		}

		@Override
		public int getDesiredMinimumWidth() {
			return super.getDesiredMinimumWidth();
		}

		@Override
		public SurfaceHolder getSurfaceHolder() {
			return super.getSurfaceHolder();
		}

		@Override
		public boolean isPreview() {
			return super.isPreview();
		}

		@Override
		public boolean isVisible() {
			return super.isVisible();
		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z,
				Bundle extras, boolean resultRequested) {
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Only the real home-screen engine reports, so opening the wallpaper preview does not
			// count.
			if (!isPreview()) {
				StatsReporter.reportEvent(getApplicationContext(), 1150);
			}
		}

		@Override
		public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
			super.onDesiredSizeChanged(desiredWidth, desiredHeight);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
			// Scrolling the home screen calls this on every offset change, but the shared flags
			// limit it to a single actual paint.
			drawGradient();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			// This is the usual first trigger for a paint, because the surface size is known by
			// then.
			screenWidth = width;
			screenHeight = height;
			clearDrawn();
			drawGradient();
		}

		/**
		 * 绘制壁纸
		 */
		private void drawGradient() {
			// For a non-preview engine, the first call sets wallpaperDrawn and paints, and later
			// calls return unless that paint failed. A preview engine does the same with previewDrawn, independently
			// of the real one.
			if (!isPreview() && !wallpaperDrawn) {
				wallpaperDrawn = true;
			} else if (isPreview() && !previewDrawn) {
				previewDrawn = true;
			} else {
				return;
			}
			final SurfaceHolder surfaceHolder = getSurfaceHolder();
			Canvas canvas = null;
			try {
				// The gradient runs along the diagonal from (0,0) to (screenWidth, screenHeight);
				// CLAMP holds the end colours beyond those points.
				LinearGradient gradient = new LinearGradient(0, 0, screenWidth,
						screenHeight, Color.argb(255, 16, 94, 197),
						Color.argb(255, 211, 99, 223), Shader.TileMode.CLAMP);
				Paint p = new Paint();
				p.setShader(gradient);
				// lockCanvas can return null when the surface is not ready, in which case nothing
				// is drawn.
				canvas = surfaceHolder.lockCanvas();
				if (canvas != null) {
					canvas.save();
					canvas.drawRect(0, 0, screenWidth, screenHeight, p);
					canvas.restore();
				} else {
					clearDrawn();
				}
			} catch (Exception e) {
				e.printStackTrace();
				clearDrawn();
			} finally {
				// The canvas is unlocked only if it was locked, which posts the drawn frame to the
				// surface.
				if (canvas != null)
					surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}

		private void clearDrawn() {
			if (isPreview()) {
				previewDrawn = false;
			} else {
				wallpaperDrawn = false;
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// A new surface (screen on, rotation) starts blank and must be painted again.
			if (isPreview()) {
				previewDrawn = false;
			} else {
				wallpaperDrawn = false;
			}
		}

		@Override
		public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
			super.onSurfaceRedrawNeeded(holder);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
		}

		@Override
		public void setOffsetNotificationsEnabled(boolean enabled) {
			super.setOffsetNotificationsEnabled(enabled);
		}

		@Override
		public void setTouchEventsEnabled(boolean enabled) {
			super.setTouchEventsEnabled(enabled);
		}
	}
}
