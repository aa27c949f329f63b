/*
 * Callback that receives the Country a user taps in CountryPicker.
 */
package com.peldebex.widget.country;

public interface CountryPickerListener {
    void onCountrySelected(Country country);
}
