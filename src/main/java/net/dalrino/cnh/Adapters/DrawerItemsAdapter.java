/*
 * Draws the navigation drawer rows from a string array, all in the custom font. The row whose text
 * equals the seizure_mode string gets extra vertical padding and a visible checkbox image that
 * reflects the "seizureModeEnabled" preference. Every other row hides the checkbox.
 */
package net.dalrino.cnh.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.dalrino.cnh.R;

public class DrawerItemsAdapter extends ArrayAdapter<String> {
    public DrawerItemsAdapter(Context context, int resource, String[] drawerListStrings) {
        super(context, resource, drawerListStrings);
    }

    /**
     * Overwritten on every getView call, so it holds the view most recently returned.
     */
    public View v;

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        v = convertView;

        // A recycled convertView is reused. New rows are inflated without a parent.
        if (v == null) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.left_drawer_item, null);
        }

        String currentItem = getItem(pos);
        // The row is found by comparing its text with the localized string, not by its position.
        if(currentItem.equals(getContext().getString(R.string.seizure_mode))) {
            v.setPaddingRelative(0, 30, 0, 30);

            ImageView checkBoxImageView = (ImageView)v.findViewById(R.id.leftDrawerItemCheckBoxImage);
            checkBoxImageView.setVisibility(View.VISIBLE);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
            boolean seizureModeEnabled = sharedPref.getBoolean("seizureModeEnabled", false);

            if (seizureModeEnabled) {
                checkBoxImageView.setImageResource(R.drawable.check_box_checked);
            } else {
                checkBoxImageView.setImageResource(R.drawable.check_box_unchecked);
            }
        } else {
            // Padding and checkbox visibility are reset because a recycled view may have been the
            // seizure-mode row before.
            v.setPaddingRelative(0, 0, 0, 0);
            v.findViewById(R.id.leftDrawerItemCheckBoxImage).setVisibility(View.GONE);
        }

        TextView tv = (TextView) v.findViewById(R.id.leftDrawerItemText);
        tv.setText(currentItem);

        // The font is created from assets on every getView call.
        Typeface myTypeface = Typeface.createFromAsset(parent.getContext().getAssets(), "fonts/CREABBRG.ttf");
        tv.setTypeface(myTypeface);

        return v;
    }
}
