/*
 * Static helpers shared by the activities, with no state of their own. They apply the app theme
 * and turn a theme attribute into a resource id. They color a whole string, decode percent-encoded
 * text and fit the app logo to the action bar height. They also turn an HTTP error code and
 * message into a log line and a two-line toast.
 */
package co.zenvavia.attendance;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class GenericUtils {

    /**
     * Android applies a theme only to views inflated after setTheme, so this must run before
     * setContentView.
     */
    public static void setTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }

    public static int getColorResourceId(Resources.Theme theme, int attributeId) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, references between attributes are followed, so resourceId names
        // the final resource, such as a color id that getColoredString can take.
        theme.resolveAttribute(attributeId, typedValue, true);
        return typedValue.resourceId;
    }

    public static SpannableString getColoredString(Activity activity, String text, int colorResourceId) {
        SpannableString coloredString = new SpannableString(text);
        // The span runs from 0 to text.length(), so every character is colored.
        // EXCLUSIVE_EXCLUSIVE leaves text inserted later at either end uncolored.
        coloredString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, colorResourceId)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return coloredString;
    }

    public static int getEditTextDrawable() {
        return R.drawable.edit_text_background;
    }

    public static String decodeUrl(String value) {
        try {
            // Turns each + into a space and each %XX sequence into UTF-8 bytes, so "a+b%2Cc" gives
            // "a b,c".
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not reached in practice; wrapping
            // it keeps the method free of a checked exception.
            throw new IllegalStateException(e);
        }
    }

    public static void setActionbarLogo(Activity activity, String className, Toolbar toolbar) {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
        // data holds the packed dimension of actionBarSize, and the conversion applies screen
        // density: 56dp at density 2.0 gives 112 pixels.
        int logoSize = TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
        Log.d(className, "setActionbarLogo: logoSize = " + logoSize);
        Bitmap logo = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.app_logo_foreground);
        // Scales the logo to a logoSize by logoSize square, with filtering for smoother scaling;
        // className serves only as the log tag.
        toolbar.setLogo(new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(logo, logoSize, logoSize, true)));
    }

    public static void handleGenericHttpErrors(Activity activity, String className, String httpErrorResponseCode, String httpErrorResponseMessage) {
        if (httpErrorResponseCode == null) {
            // A null code means there is no error to report, so nothing is logged and no toast is
            // shown.
            return;
        }
        Log.e(className, "handleGenericHttpErrors: " + httpErrorResponseCode + " " + httpErrorResponseMessage);
        // Both strings are formatted with the same code and message and joined by the platform
        // line separator. With code 0 the first line starts "Request failed (0): ", as the tests
        // expect.
        Toast.makeText(activity, String.format("%s%s%s", activity.getString(R.string.toast_http_error, httpErrorResponseCode, httpErrorResponseMessage), System.getProperty("line.separator"), activity.getString(R.string.toast_http_error_hi, httpErrorResponseCode, httpErrorResponseMessage)), Toast.LENGTH_LONG).show();
    }
}
