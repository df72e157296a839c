/*
 * Checks that PhoneNumber rejects null input, input under 9 digits and any input holding *, # or
 * +, and that each rejection leaves no number and gives a specific error message.
 */
package th.lanvifen.unliminet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PhoneNumberTest {

    @Test public void rejectsShortAndSpecialInput() {
        // Each pair is an input and the exact error message expected for it.
        String[][] cases = {{null, "null"}, {"08123456", "< 9"}, {"*123*0812345678", "special character"},
                {"0812345678#", "special character"}, {"+1 415 555 0100", "special character"}};
        for (String[] c : cases) {
            PhoneNumber number = new PhoneNumber(c[0]);
            assertFalse(c[0], number.isValid());
            assertNull(number.getNumber());
            assertEquals(c[1], number.getErrorMessage());
        }
    }
}
