/*
 * Logging helper shaped like Android's Log, whose every method ignores its arguments and does
 * nothing.
 */
package cn.com.obrevan.utils;

public class Log {

    public static void i(String tag, String log) {
    }

    public static void d(String tag, String log) {
    }

    public static void v(String tag, String log) {
    }

    public static void w(String tag, String log) {
    }

    public static void e(String tag, String log) {
    }
}
