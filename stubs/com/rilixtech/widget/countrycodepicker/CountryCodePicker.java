// Stand-in for the CountryCodePicker library (com.rilixtech.widget.countrycodepicker), which is
// not served. A TextView that shows the selected country's "+code"; a click (or
// showCountryCodePickerDialog()) opens a dialog listing the countries with their calling codes,
// built from libphonenumber's supported regions and Locale display names. Picking one selects it
// and tells the OnCountryChangeListener.
package com.rilixtech.widget.countrycodepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The library's picker is a layout that shows a flag beside the code and offers a searchable
 * country dialog. This stub is a bare TextView showing only "+code", and its dialog is a plain
 * list with no flags and no search.
 */
public class CountryCodePicker extends TextView {

    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    private static List<Country> countries;

    private Country selected;
    private OnCountryChangeListener listener;

    public CountryCodePicker(Context context) {
        super(context);
        init();
    }

    /**
     * This stub passes the AttributeSet only to TextView, so picker attributes set in a layout,
     * such as the library's default country, are ignored. The device locale's region is selected
     * instead, or else the first country by name.
     */
    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER_VERTICAL);
        String region = Locale.getDefault().getCountry();
        for (Country c : allCountries()) {
            if (c.getIso().equalsIgnoreCase(region)) {
                selected = c;
            }
        }
        if (selected == null && !allCountries().isEmpty()) {
            selected = allCountries().get(0);
        }
        showSelected();
        setOnClickListener(v -> showCountryCodePickerDialog());
    }

    private static synchronized List<Country> allCountries() {
        if (countries == null) {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            List<Country> list = new ArrayList<>();
            for (String region : util.getSupportedRegions()) {
                int code = util.getCountryCodeForRegion(region);
                if (code <= 0) {
                    continue;
                }
                String name = new Locale("", region).getDisplayCountry();
                if (name == null || name.isEmpty()) {
                    name = region;
                }
                list.add(new Country(region, String.valueOf(code), name));
            }
            Collections.sort(list, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            countries = Collections.unmodifiableList(list);
        }
        return countries;
    }

    private void showSelected() {
        setText(selected == null ? "" : "+" + selected.getPhoneCode());
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }

    public void showCountryCodePickerDialog() {
        final List<Country> list = allCountries();
        String[] labels = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Country c = list.get(i);
            labels[i] = c.getName() + " (" + c.getIso() + ")  +" + c.getPhoneCode();
        }
        new AlertDialog.Builder(getContext())
                .setTitle("Select a country")
                .setItems(labels, (dialog, which) -> {
                    selected = list.get(which);
                    showSelected();
                    // The listener is read at pick time: callers set it after opening the dialog.
                    if (listener != null) {
                        listener.onCountrySelected(selected);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
