package com.backport.runtime.support.exceptions.handling.util;

/**
 * The one place the app reports an exception it has caught: its stack trace is printed.
 */
public class ExceptionLogger {
    public static void log(Exception e) {
        e.printStackTrace();
    }
}
