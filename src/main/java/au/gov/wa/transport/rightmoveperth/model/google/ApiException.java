/*
 * Checked exception whose message joins an API status and its error message, in the form status:
 * message.
 */
package au.gov.wa.transport.rightmoveperth.model.google;

import java.util.Locale;

public class ApiException extends Exception {

    public ApiException(String status, String errorMessage) {
        super(String.format(Locale.ENGLISH, "%s: %s", status, errorMessage));
    }
}
