/*
 * Lives in the com.parse package so it can reach Parse's package-level eventuallyQueue and
 * destroy. Calling reset between tests lets the next test's Application initialise Parse again
 * without it having been set up already.
 */
package com.parse;

/**
 * Lets each test start the app's Application, which initialises Parse, in the same JVM.
 */
public class ParseTestReset {
    public static void reset() {
        // Without the network permission, which tests don't grant, Parse's command cache has no
        // connectivity notifier and can't be destroyed: it is dropped instead.
        Parse.eventuallyQueue = null;
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            // Parse.initialize's background task made another one in between; destroy has
            // dropped it now.
            Parse.destroy();
        }
    }
}
