/*
 * Checks a card number string's length and check digit, and returns false instead of throwing on
 * null or non-digit input.
 */
package unnamed;

public class CardNumberValidator {
    // Luhn check for numbers of 15 or 16 digits
    public static boolean isValid(String number) {
        boolean result = true;

        try {
            result = number.length() >= 15 && number.length() <= 16;

            if (result) {
                int m[] = new int[number.length()];

                for (int i = 0; i < number.length(); i++) {
                    // A non-digit character makes parseInt throw, and the catch turns that into
                    // false.
                    m[i] = Integer.parseInt("" + number.charAt(i));
                }

                // Doubles every second digit, starting with the one left of the last digit; for 16
                // digits that is indices 14, 12, ..., 0.
                for (int i = number.length() - 2; i >= 0; i -= 2) {
                    m[i] *= 2;
                    if (m[i] >= 10) {
                        // This equals m[i] - 9, the digit sum of the doubled value; 7 doubled is
                        // 14, which gives 5.
                        m[i] = (m[i] - 10) + (m[i] - (m[i] - 10)) / 10;
                    }
                }

                int checkSum = 0;
                for (int i = 0; i < number.length(); i++) {
                    checkSum += m[i];
                }

                return checkSum % 10 == 0;
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }
}
