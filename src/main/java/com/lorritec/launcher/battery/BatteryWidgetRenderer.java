/*
 * Builds the battery widget's RemoteViews and pushes them to every instance of
 * BatteryWidgetProvider through AppWidgetManager. updateWidget is the entry point: it rebuilds the
 * views, sets the title, paints the level into a reused 40 dp bitmap in a color chosen by level,
 * and overlays a charging icon for status 2. The bitmap is kept between calls until recycleBitmap
 * frees it.
 */
package com.lorritec.launcher.battery;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.SuperscriptSpan;
import android.widget.RemoteViews;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.VirtualEntryActivity;
import com.lorritec.launcher.util.DensityUtils;

import java.util.Locale;

public class BatteryWidgetRenderer {
    private static final String TAG = BatteryWidgetRenderer.class.getSimpleName();
    private Context context;
    private RemoteViews views;
    private Canvas canvas;
    private Paint paint;
    private ComponentName widgetComponent;
    private Drawable chargingIcon;
    private int iconSize;
    private Bitmap bitmap;
    private PendingIntent clickIntent;

    private final int backgroundColor;
    /**
     * Each filter uses SRC_IN, which replaces the paint's color with the filter color while
     * keeping coverage, so swapping filters on one Paint is how the background and the bar get
     * their colors.
     */
    private final PorterDuffColorFilter backgroundFilter;
    private final PorterDuffColorFilter criticalFilter;
    private final PorterDuffColorFilter lowFilter;
    private final PorterDuffColorFilter normalFilter;
    private final int normalColor = -93460971;
    private final int lowColor = -83905536;
    private final int criticalColor = -84458709;

    public BatteryWidgetRenderer(Context context) {
        this.context = null;
        this.views = null;
        this.canvas = new Canvas();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.paint = new Paint(1);
        this.widgetComponent = null;
        this.chargingIcon = null;
        this.iconSize = 0;
        this.bitmap = null;
        this.context = context;
        Resources res = context.getResources();
        this.backgroundColor = res.getColor(R.color.battery_widget_bg);
        this.backgroundFilter = new PorterDuffColorFilter(this.backgroundColor, PorterDuff.Mode.SRC_IN);
        this.criticalFilter = new PorterDuffColorFilter(this.criticalColor, PorterDuff.Mode.SRC_IN);
        this.lowFilter = new PorterDuffColorFilter(this.lowColor, PorterDuff.Mode.SRC_IN);
        this.normalFilter = new PorterDuffColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        this.widgetComponent = new ComponentName(context, BatteryWidgetProvider.class);
        this.views = new RemoteViews(context.getPackageName(), R.layout.gad_get_battery_widget);
        Intent hostApp = new Intent(context, VirtualEntryActivity.class);
        // Tapping the widget opens VirtualEntryActivity with this fixed extra; with request code 0
        // and flags 0, a matching PendingIntent that already exists is reused.
        hostApp.putExtra("INTENT_EXTRA_FROM_COMPONENT", 257);
        this.clickIntent = PendingIntent.getActivity(context, 0, hostApp, 0);
        this.views.setOnClickPendingIntent(R.id.battery_view, this.clickIntent);
        this.chargingIcon = res.getDrawable(R.drawable.battery_charging_symble);
        this.iconSize = DensityUtils.dpToPx(context, 15.0f);
    }

    public void recycleBitmap() {
        // Nulling the field makes the next drawBattery allocate a fresh bitmap.
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }

    private void updateTitle() {
        Resources res = this.context.getResources();
        Locale locale = res.getConfiguration().locale;
        // Only the zh-TW and zh-CN locales get the plain title; every other locale gets the title
        // followed by a smaller superscript "+".
        if (!"zh".equals(locale.getLanguage()) || (!"TW".equals(locale.getCountry()) && !"CN".equals(locale.getCountry()))) {
            String widgetTitle = res.getString(R.string.battery_title);
            SpannableString title = new SpannableString(widgetTitle + "+");
            try {
                int textSize = res.getDimensionPixelSize(R.dimen.battery_widget_icon_title_textsize);
                // The "+" is drawn at 23/28 of the title size, so 28 px becomes 23 px; flag 33 is
                // SPAN_EXCLUSIVE_EXCLUSIVE.
                title.setSpan(new AbsoluteSizeSpan((textSize * 23) / 28), widgetTitle.length(), widgetTitle.length() + 1, 33);
                title.setSpan(new SuperscriptSpan(), widgetTitle.length(), widgetTitle.length() + 1, 33);
                this.views.setTextViewText(R.id.battery_icon_name, title);
                return;
            } catch (Exception e) {
                // If the dimension lookup or a span fails, the title text is still set, with
                // whatever spans were already applied.
                this.views.setTextViewText(R.id.battery_icon_name, title);
                return;
            }
        }
        String title2 = res.getString(R.string.battery_title);
        this.views.setTextViewText(R.id.battery_icon_name, title2);
    }

    private void drawBattery(int percent, int status) {
        // The label uses the raw percent, before the clamping below, so it can show values the bar
        // cannot.
        this.views.setTextViewText(R.id.battery_percent_text, percent + "%");
        if (this.bitmap == null) {
            int w = DensityUtils.dpToPx(this.context, 40.0f);
            int h = DensityUtils.dpToPx(this.context, 40.0f);
            if (w <= 0 || h <= 0) {
                throw new IllegalArgumentException("because width <= 0 || height <= 0  ; w|h = " + w + "|" + h);
            }
            this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        this.canvas.setBitmap(this.bitmap);
        this.paint.setColorFilter(this.backgroundFilter);
        // Fills the whole bitmap first, which also erases the previous level, since the bitmap is
        // reused.
        this.canvas.drawRect(0.0f, 0.0f, (float) this.bitmap.getWidth(), (float) this.bitmap.getHeight(), this.paint);
        // The bar is clamped to 5..100, so even 0 draws a 5% bar; 20 or less uses the critical
        // color, 21 to 40 the low color, and anything above that the normal one.
        if (percent > 100) {
            percent = 100;
        } else if (percent <= 5) {
            percent = 5;
        }
        if (percent <= 20) {
            this.paint.setColorFilter(this.criticalFilter);
        } else if (percent <= 40) {
            this.paint.setColorFilter(this.lowFilter);
        } else {
            this.paint.setColorFilter(this.normalFilter);
        }
        // The level bar fills from the right edge
        float start = (float) ((this.bitmap.getWidth() * (100 - percent)) / 100);
        // Integer math: a 120 px bitmap at 30% starts at 120*70/100 = 84, so the bar covers 84 to
        // 120.
        this.canvas.drawRect(start, 0.0f, (float) this.bitmap.getWidth(), (float) this.bitmap.getHeight(), this.paint);
        if (status == 2) {
            int left = (this.bitmap.getWidth() - this.iconSize) / 2;
            int right = left + this.iconSize;
            // The icon is centered horizontally and raised 8 dp above the vertical center; the
            // vertical center uses the width, which matches because the bitmap is square.
            int top = (-DensityUtils.dpToPx(this.context, 8.0f)) + ((this.bitmap.getWidth() - this.iconSize) / 2);
            this.chargingIcon.setBounds(left, top, right, top + this.iconSize);
            this.chargingIcon.draw(this.canvas);
        }
        this.views.setImageViewBitmap(R.id.battery_percent, this.bitmap);
    }

    public void updateWidget(int percent, int status) {
        try {
            // A fresh RemoteViews each time keeps actions from piling up across updates, so the
            // click intent has to be set again.
            this.views = new RemoteViews(this.context.getPackageName(), R.layout.gad_get_battery_widget);
            this.views.setOnClickPendingIntent(R.id.battery_view, this.clickIntent);
            updateTitle();
            drawBattery(percent, status);
            // Any exception, including the size check in drawBattery, is caught here, and the
            // widget keeps its previous content.
            AppWidgetManager.getInstance(this.context).updateAppWidget(this.widgetComponent, this.views);
        } catch (Exception e) {

        }
    }


}
