// Stand-in for the CountryCodePicker library's Country (com.rilixtech.widget.countrycodepicker),
// which is not served. One country: ISO region code, calling code (digits, no "+") and name.
package com.rilixtech.widget.countrycodepicker;

public class Country {

    private final String iso;
    private final String phoneCode;
    private final String name;

    public Country(String iso, String phoneCode, String name) {
        this.iso = iso;
        this.phoneCode = phoneCode;
        this.name = name;
    }

    public String getIso() {
        return iso;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public String getName() {
        return name;
    }
}
