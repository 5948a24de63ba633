/* Stand-in for the Google User Messaging Platform, which no registry here serves: the members MainActivity calls, no real consent. */
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
