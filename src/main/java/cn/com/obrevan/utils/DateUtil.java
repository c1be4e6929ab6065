/*
 * Formats a millisecond duration as minutes and seconds: 125000 gives 02:05.
 */
package cn.com.obrevan.utils;

public class DateUtil {

    /**
     * 毫秒转为 "mm:ss"
     */
    public static String formatLongToTimeStr(Long ms) {
        long seconds = ms / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
