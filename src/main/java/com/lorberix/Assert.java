package com.lorberix;

/**
 * Checks return a boolean and log an error with a stack trace instead of throwing, so callers must
 * act on the result themselves.
 */
public class Assert {
    private static final String TAG = "Assert";
    private static final String UNEXPECTED_NULL_OR_EMPTY_STRING = "Unexpected null or empty string";

    /**
     * The parameter TAG shadows the class constant, so the caller's tag is what reaches the log.
     */
    public static boolean isTrue(String TAG, Boolean statement, String msg) {
        // A null statement throws on unboxing instead of counting as false.
        if (statement) {
            return true;
        } else {
            String logmsg = "Expected true statement but was false";
            if (msg != null) {
                logmsg = msg;
            }
            // The Throwable is only passed to the log to record a stack trace and is never thrown.
            LOG.e(TAG, logmsg, new Throwable(logmsg));
            return false;
        }
    }

    public static boolean isTrue(String TAG, Boolean statement) {
        return isTrue(TAG, statement, null);
    }

    public static boolean isTrue(Boolean statement) {
        return isTrue(TAG, statement);
    }

    /**
     * Check if a String is either null or empty
     * <p/>
     * This will log an exception if the String is null or empty.
     *
     * @param TAG The log tag
     * @param str The string to test
     * @return false if the string is null or empty, true otherwise
     */
    public static boolean isNotNullOrEmpty(String TAG, String str) {
        if (str == null || str.isEmpty()) {
            String msg = UNEXPECTED_NULL_OR_EMPTY_STRING;
            LOG.e(TAG, msg, new Throwable(msg));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Check if a String is either null or empty
     * <p/>
     * This will log an exception if the String is null or empty.
     * <p/>
     * Uses the default TAG for this class
     * <p/>
     * Subclasses should not use this function.  Instead, they should pass in their internal class
     * TAG.  This will cause the error in the log to point to the erroneous piece of code in the
     * subclass instead of here.
     *
     * @param str The string to test
     * @return false if the string is null or empty, true otherwise
     */
    public static boolean isNotNullOrEmpty(String str) {
        return isNotNullOrEmpty(TAG, str);
    }

    /**
     * Test that a string is not null or empty.  This will log an error with this class's default
     * TAG if it is null or empty.
     *
     * @param str The string to test
     * @return true if the string is not null or empty, false otherwise
     */
    public static Boolean isNotNull(String str) {
        // The null check comes first so isEmpty is never called on null.
        if (str == null || str.isEmpty()) {
            String msg = UNEXPECTED_NULL_OR_EMPTY_STRING;
            LOG.e(TAG, msg, new Throwable(msg));
            return false;
        } else {
            return true;
        }
    }


    /**
     * Test if an object is not null.  If it is, LOG an error.
     *
     * @param TAG     - The String TAG for logging.  Generally this should be your internal class
     *                TAG.
     * @param objtest - The object to test.
     * @param msg     - An optional message to log.  Default is "null check failed"
     * @return true if the object is not null, false otherwise.
     */
    public static boolean isNotNull(String TAG, Object objtest, String msg) {
        if (objtest == null) {
            String logmsg = "null check failed";
            if (msg != null) {
                logmsg = msg;
            }
            LOG.e(TAG, logmsg, new Throwable(logmsg));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Test if an object is not null.  If it is, LOG an error.
     *
     * @param TAG     - The String TAG for logging.  Generally this should be your internal class
     *                TAG.
     * @param objtest - The object to test.
     * @return true if the object is not null, false otherwise.
     */
    public static boolean isNotNull(String TAG, Object objtest) {
        return isNotNull(TAG, objtest, null);
    }

    /**
     * Test an object for not null, if it is, log an error using this classes default TAG
     *
     * @param objtest - The object to test
     * @return true if the object is not null, false otherwise
     */
    public static boolean isNotNull(Object objtest) {
        return isNotNull(TAG, objtest, null);
    }

    /**
     * Test if a string is null.  If it is not, LOG an error.
     *
     * @param str - null or some value.  If value LOG error and return false, otherwise return
     *            true
     * @return true if str is null, otherwise false
     */
    public static boolean isNull(String str) {
        // Succeeds only for null; any value, even an empty string, is logged with its text and
        // returns false.
        if (str == null)
            return true;
        else {
            String msg = "Expected null but was " + str;
            LOG.e(TAG, msg, new Throwable(msg));
            return false;
        }
    }

    /**
     * Test an object for null.  If it is null, LOG an error.
     *
     * @param tag     - The String tag used for logging
     * @param object  The object to test
     * @param message - The message to send with the logging operation
     * @return false if the object is null, otherwise true.
     */
    public static boolean isNull(String tag, Object object, String message) {
        if (object == null) {
            // The message is logged as given; no default text is supplied for a null message.
            LOG.e(tag, message, new Throwable(message));
            return false;
        } else {
            return true;
        }
    }
}
