/*
 * Adapts a list of Brand objects for a spinner, so both the closed spinner and its drop-down rows
 * show each brand's name while the adapter item stays the Brand itself.
 */
package app.brand;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each brand's name in the brand spinner; the selected item is the Brand itself.
 */
public class BrandAdapter extends ArrayAdapter<Brand> {

    public BrandAdapter(Context context, List<Brand> brands) {
        super(context, android.R.layout.simple_spinner_item, brands);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showName(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showName(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * The framework row layouts used here have a TextView root, so the cast holds; the text the
     * superclass set from toString is replaced, since Brand keeps Object's toString.
     */
    private View showName(int position, View view) {
        ((TextView) view).setText(getItem(position).getName());
        return view;
    }
}
