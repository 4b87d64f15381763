/*
 * Tells whether text parses as a decimal long or int by attempting the parse; a
 * NumberFormatException, which null input also raises, means false.
 */
package co.evrato.mercury.tools;

public class DigitTools {
    public static boolean isLong(String string) {
        try {
            Long.parseLong(string);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isInteger(String string) {
        try {
            Integer.parseInt(string);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
