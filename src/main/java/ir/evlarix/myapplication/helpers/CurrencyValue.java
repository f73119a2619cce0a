package ir.evlarix.myapplication.helpers;

import java.util.Locale;

/**
 * Formats an amount with thousands separators: "1234567" becomes "1,234,567".
 */
public class CurrencyValue {
    public String showCurrency(String value) {
        return String.format(Locale.US, "%,d", Long.parseLong(value));
    }
}
