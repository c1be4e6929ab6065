/*
 * Checks every plain int resource id in an aapt symbols file, whose path comes from the
 * aapt.symbols system property, against the matching static field of the R inner class named on
 * that line.
 */
package cn.com.obrevan;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Every resource that aapt builds has exactly the id of the committed R.java. */
public class ResourceIdsTest {

    @Test
    public void aaptGivesEachResourceItsIdInR() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("aapt.symbols")));
        int checked = 0;
        for (String line : lines) {
            String[] f = line.split(" "); // int drawable play 0x7f02003c
            // Lines that are not plain int entries, such as int[] arrays, and all styleable lines
            // are skipped, so only single ids are compared.
            if (!"int".equals(f[0]) || "styleable".equals(f[1])) {
                continue;
            }
            Class<?> type = Class.forName("cn.com.obrevan.R$" + f[1]);
            assertEquals(line, Integer.decode(f[3]).intValue(), type.getField(f[2]).getInt(null));
            checked++;
        }
        // Guards against a wrong or empty symbols file letting the loop pass with nothing
        // compared.
        assertTrue(checked > 100);
    }
}
