/* Stand-in for the Google User Messaging Platform, which no registry here serves: the members MainActivity calls, no real consent. */
package com.google.android.ump;

/** No form here ever fails, so none of these is made. */
public class FormError {
    public String getMessage() {
        return null;
    }
}
