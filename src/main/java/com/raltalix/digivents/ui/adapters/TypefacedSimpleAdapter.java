package com.raltalix.digivents.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose rows use the app font and whose image values are URLs (relative ones on
 * the back end) loaded by the image loader; a row without one shows no image.
 */
public class TypefacedSimpleAdapter extends SimpleAdapter {

    public TypefacedSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        if (v instanceof ViewGroup) Utility.setAppFont((ViewGroup) v, v.getContext());
        return v;
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        if (value.isEmpty()) {
            v.setImageDrawable(null);
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(value.contains("://") ? value : ApplicationData_V2.DIGIVENTS_API_URL + value, v);
        }
    }
}
