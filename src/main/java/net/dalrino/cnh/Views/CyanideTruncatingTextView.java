package net.dalrino.cnh.Views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text, when cut at its max lines, ends with an ellipsis.
 */
public class CyanideTruncatingTextView extends TextView {
    public CyanideTruncatingTextView(Context context) {
        super(context);
        setEllipsize(TextUtils.TruncateAt.END);
    }
    public CyanideTruncatingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
