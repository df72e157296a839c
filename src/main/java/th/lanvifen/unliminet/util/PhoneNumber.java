/*
 * Normalizes a typed phone number and records why it was rejected. The constructor checks the raw
 * input and then rewrites a copy of it. Callers should check isValid first, because getNumber
 * stays null whenever validation fails.
 */
package th.lanvifen.unliminet.util;

public class PhoneNumber {

    private boolean valid = true;
    private String number;
    private final String errorMessage;
    private final String rawNumber;

    public PhoneNumber(String input) {
        rawNumber = input;
        // null
        if (input == null) {
            valid = false;
            errorMessage = "null";
        // less than 9 characters
        } else if (input.length() < 9) {
            valid = false;
            errorMessage = "< 9";
        } else {
            // replace +66 with 0
            if (input.contains("+66")) {
                input = input.replace("+66", "0");
            }

            // dash
            if (input.contains("-")) {
                input = input.replace("-", "");
            }

            // error characters
            if (input.contains("*") ||
                    input.contains("#") ||
                    input.contains("+")) {
                valid = false;
                errorMessage = "special character";
            } else {
                // remove space and brackets
                number = input.replace(" ", "")
                        .replace("(", "")
                        .replace(")", "");
                errorMessage = null;
            }
        }
    }

    public boolean isValid() {
        return valid;
    }

    public String getNumber() {
        return number;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getRawNumber() {
        return rawNumber;
    }


}
