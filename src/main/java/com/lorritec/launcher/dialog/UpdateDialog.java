/*
 * Non-cancelable dialog with a title, a message, an optional image, a right button and a close
 * button whose click handlers the caller supplies. Because back presses cannot cancel it, the
 * caller's listeners must dismiss it. A bitmap decoded by setImagePath is kept until releaseBitmap
 * recycles it.
 */
package com.lorritec.launcher.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorritec.launcher.R;

public class UpdateDialog extends Dialog {
    TextView titleView;
    TextView messageView;
    TextView rightButton = null;
    View closeViewContainer = null;
    View closeButton = null;
    ImageView imageView = null;
    Bitmap bitmap = null;

    public UpdateDialog(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.update_dialog);
        titleView = (TextView) findViewById(R.id.update_dialog_title);
        messageView = (TextView) findViewById(R.id.update_dialog_message);
        closeButton = findViewById(R.id.btn_close);
        rightButton = (TextView) findViewById(R.id.btn_right);
        imageView = (ImageView) findViewById(R.id.simple_dialog_imageview);
        closeViewContainer = findViewById(R.id.btn_close_view);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setImageResource(int resId){
        // Reveals the image container and adds top and right padding to the close-button container
        // so it sits clear of the image.
        findViewById(R.id.update_dialog_imageview_pare).setVisibility(View.VISIBLE);
        imageView.setImageResource(resId);
        int padding_ = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_close_btn_padding);
        closeViewContainer.setPadding(0, padding_,padding_,0);
    }

    public void setImagePath(String imgPath){
        // BitmapFactory.decodeFile returns null for an unreadable file, which leaves the image
        // view empty while the container still shows.
        bitmap = BitmapFactory.decodeFile(imgPath);
        findViewById(R.id.update_dialog_imageview_pare).setVisibility(View.VISIBLE);
        imageView.setImageBitmap(bitmap);
        int padding_ = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_close_btn_padding);
        closeViewContainer.setPadding(0, padding_,padding_,0);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /**
     * id is a string resource used for the button label.
     */
    public void setRightButton(int id, View.OnClickListener listener) {
        rightButton.setText(id);
        rightButton.setOnClickListener(listener);
    }

    public void setCloseListener(View.OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    public void releaseBitmap(){
        // Only bitmaps from setImagePath are held here, so resource images set by setImageResource
        // are not recycled; repeated calls do nothing once the bitmap is recycled.
        if (bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
        }
    }

}
