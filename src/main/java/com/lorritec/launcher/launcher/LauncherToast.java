package com.lorritec.launcher.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.lorritec.launcher.widget.ClearToast;

/**
 * The launcher's short messages: the clean result card, and the note that an app was installed
 * into a folder.
 */
public final class LauncherToast {
    private LauncherToast() {
    }

    public static void show(Context context, CharSequence text) {
        ClearToast.getInstance(context).show(text);
    }

    /** The formatted string with its argument number `which` (from 1) in the given colour. */
    public static CharSequence formatColored(Context context, int strRes, int colorRes, int which, String[] args) {
        return format(context, strRes, which, args,
                new ForegroundColorSpan(context.getResources().getColor(colorRes)));
    }

    /** The formatted string with its argument number `which` (from 1) in bold. */
    public static CharSequence formatHighlighted(Context context, int strRes, int which, String[] args) {
        return format(context, strRes, which, args, new StyleSpan(Typeface.BOLD));
    }

    private static CharSequence format(Context context, int strRes, int which, String[] args, Object span) {
        String text = context.getString(strRes, (Object[]) args);
        SpannableString s = new SpannableString(text);
        String arg = args[which - 1];
        int start = text.indexOf(arg);
        if (start >= 0) {
            s.setSpan(span, start, start + arg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /** Shows the note with the app's icon and brings the folder's page into view. */
    public static void showInstalledInFolder(Workspace workspace, Context context, Bitmap icon, FolderIcon folder,
            CharSequence text) {
        if (folder.getParent() != null && folder.getParent().getParent() instanceof AppCellLayout) {
            int page = workspace.indexOfChild((AppCellLayout) folder.getParent().getParent());
            if (page >= 0 && page != workspace.getNextPage()) {
                workspace.snapToPage(page);
            }
        }
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setCompoundDrawablePadding((int) (8 * context.getResources().getDisplayMetrics().density));
        if (icon != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), icon), null, null, null);
        }
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
