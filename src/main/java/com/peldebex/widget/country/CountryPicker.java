/*
 * Builds its list from the string array on every onCreateView, parsing each line into a Country
 * that is kept alongside its label, so a tapped position maps straight back to it. The title is
 * stored in the arguments as well as the field, so it survives the fragment being recreated. The
 * listener lives only in the field; after recreation, a tap looks it up on the target fragment,
 * the parent fragment or the activity instead.
 */
package com.peldebex.widget.country;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peldebex.widget.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing the countries of R.array.widget_countries as "name +code"; a tap hands the
 * country to the listener and closes the dialog.
 */
public class CountryPicker extends DialogFragment {
    private static final String ARG_TITLE = "title";

    private String title;
    private CountryPickerListener listener;

    public static CountryPicker newInstance(String title, CountryPickerListener listener) {
        CountryPicker picker = new CountryPicker();
        picker.title = title;
        picker.listener = listener;
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        picker.setArguments(args);
        return picker;
    }

    public void showPicker(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The field is null after recreation, so the title is read back from the arguments; when
        // there is none, the default string is used.
        if (title == null && getArguments() != null) title = getArguments().getString(ARG_TITLE);
        getDialog().setTitle(title != null ? title : getString(R.string.widget_pick_country));
        ListView listView = (ListView) inflater.inflate(R.layout.widget_country_picker, container, false);
        final List<Country> countries = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (String line : getResources().getStringArray(R.array.widget_countries)) {
            Country country = Country.parse(line);
            countries.add(country);
            // Labels are added in the same order as the countries, so list position i maps to
            // countries.get(i).
            labels.add(country.name + " +" + country.code);
        }
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The host is looked up only while the field is empty, and the result is then kept in
            // the field.
            if (listener == null) listener = findHostListener();
            if (listener != null) listener.onCountrySelected(countries.get(position));
            // The dialog closes after every tap, whether or not a listener was found.
            dismiss();
        });
        return listView;
    }

    private CountryPickerListener findHostListener() {
        // The checks run in this order: the target fragment wins over the parent fragment, which
        // wins over the activity.
        if (getTargetFragment() instanceof CountryPickerListener) return (CountryPickerListener) getTargetFragment();
        if (getParentFragment() instanceof CountryPickerListener) return (CountryPickerListener) getParentFragment();
        if (getActivity() instanceof CountryPickerListener) return (CountryPickerListener) getActivity();
        return null;
    }
}
