/*
 * Provides string helpers: an emptiness check, a full-width conversion of printable ASCII and a
 * byte-count formatter.
 */
package cn.com.obrevan.utils;

import java.math.BigDecimal;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 半角转全角，使 TextView 的中英文混排换行整齐
     */
    public static String ToDBC(String input) {
        if (input == null) {
            return null;
        }
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == ' ') {
                c[i] = '\u3000';
            } else if (c[i] > 32 && c[i] < 127) {
                // 65248 is the fixed distance between ASCII 33–126 and the Unicode full-width
                // forms; for example, 'A' (65) becomes 65313. Space has no such partner, so it
                // uses the ideographic space.
                c[i] = (char) (c[i] + 65248);
            }
        }
        return new String(c);
    }

    /**
     * 字节数格式化，如 1572864 得 "1.50MB"
     */
    public static String getFormatSize(String bytes) {
        // Input that is not a number makes parseDouble throw NumberFormatException.
        double size = Double.parseDouble(bytes);
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        // The loop stops at GB, so 2 TB of bytes gives "2048.00GB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + units[unit];
    }
}
