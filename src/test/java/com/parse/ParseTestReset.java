package com.parse;

/**
 * Lets each test start the app's Application, which initialises Parse, in the same JVM.
 */
public class ParseTestReset {
    public static void reset() {
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
