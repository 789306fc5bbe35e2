package com.lorritec.launcher.menu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorritec.launcher.prefs.WallpaperPrefs;

/**
 * The intents that reach the makers: their Facebook page and e-mail, and a photo shared for the
 * wallpaper story.
 */
public class ContactIntents {

    private static final String FACEBOOK_URL = "https://www.facebook.com/ExampleGroup";
    private static final String FACEBOOK_APP_URI = "fb://page/100000000000001";
    private static final String FEEDBACK_EMAIL = "feedback@launcher.example";
    private static final String EVENT_EMAIL = "event@launcher.example";

    public static void openContact(Context context) {
        if (!start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_APP_URI)))) {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URL)));
        }
    }

    public static void openFacebookPage(Activity activity) {
        openContact(activity);
    }

    /** Opens fbUri in the Facebook app; false when there is none, so url can load elsewhere. */
    public static boolean openFacebookUrl(Activity activity, String url, String fbUri) {
        return start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(fbUri)));
    }

    public static void sendEmail(Context context) {
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_EMAIL)));
    }

    public static void sendEventEmail(Activity activity) {
        start(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + EVENT_EMAIL)));
    }

    /** Sharing a photo needs an e-mail app. */
    public static boolean hasPermission(Context context) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + EVENT_EMAIL))
                .resolveActivity(context.getPackageManager()) != null;
    }

    /** Mails the picked photo to the wallpaper story; counted as 1126 when sent on, else 1127. */
    public static void handleImageResult(Activity activity, Uri image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{EVENT_EMAIL});
        intent.putExtra(Intent.EXTRA_STREAM, image);
        if (start(activity, intent)) {
            WallpaperPrefs.putBoolean(activity, "key_launch_gmail", true);
            WallpaperPrefs.increment(activity, "statistics_1126");
        } else {
            WallpaperPrefs.increment(activity, "statistics_1127");
        }
    }

    private static boolean start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
