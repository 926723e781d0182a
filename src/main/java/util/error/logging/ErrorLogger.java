/*
 * Passes each throwable straight to a_2.a, adding and filtering nothing.
 */
package util.error.logging;

import b.b.a.a_2;

/**
 * Hands an error to the crash reporter, as LambdaApp does.
 */
public class ErrorLogger {

    public static void log(Throwable e) {
        a_2.a(e);
    }
}
