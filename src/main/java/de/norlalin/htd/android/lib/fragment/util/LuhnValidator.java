package de.norlalin.htd.android.lib.fragment.util;

public class LuhnValidator {
	/**
	 * Checks a 15 or 16 digit card number with the Luhn checksum.
	 */
	public static boolean isValid(String ccNumber) {
		// Every path assigns bRet before it is read, so this initial true never decides the
		// result.
		boolean bRet = true;
		try {
			if (ccNumber.length() >= 15 && ccNumber.length() <= 16) {
				bRet = true;
			} else {
				bRet = false;
			}
			if (bRet) {
				int sum = 0;

				int[] digits = new int[ccNumber.length()];
				for (int i = 0 ; i < ccNumber.length() ; i++) {
					digits[i] = Integer.parseInt("" + ccNumber.charAt(i));
				}

				// double every second digit from the right, summing the digits of results >= 10
				for (int i = ccNumber.length() - 2 ; i >= 0; i -= 2) {
					digits[i] *= 2;
					if (digits[i] >= 10) {
						// Reduces to digits[i] - 9, the digit sum of a two-digit product: 7
						// doubled is 14, stored as 14 - 10 + 1 = 5.
						digits[i] =  digits[i] - 10 + (digits[i] - (digits[i] - 10)) / 10;
					}
				}

				for (int i = 0 ; i < ccNumber.length(); i++) {
					sum += digits[i];
				}

				if (sum % 10 == 0) {
					bRet = true;
				} else {
					bRet = false;
				}
			}
		} catch (Exception ex) {
			// Null input or any non-digit character (the parse throws) ends here and yields false.
			bRet = false;
		}
		return bRet;
	}
}
