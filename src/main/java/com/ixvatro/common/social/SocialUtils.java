/*
 * Creates random user ids and tests permission bits. generateUserId builds six blocks, each of
 * four random hex digits followed by one derived digit. isAllowedTo checks one permit against a
 * bit mask, where -1 grants nothing.
 */
package com.ixvatro.common.social;

import java.util.Random;

public class SocialUtils {
	public static enum Permit {
		FREETEXT, ATTACHMENT
	};

	private static final String PERMIT_FREETEXT = "1";
	private static final String PERMIT_ATTACHMENT = "10";

	/**
	 * String mit zufaelligen Zeichen generieren
	 */
	public static String generateUserId() {
		final StringBuilder Key = new StringBuilder();
		final Random rnd = new Random();
		for (int i = 0; i < 6; i++) {
			// nextInt(0x10000) gives 0 to 65535, at most four hex digits, which are left-padded
			// with zeros to exactly four.
			String RdmHexNumber = Integer.toHexString(rnd.nextInt(0x10000));
			final int ActLength = RdmHexNumber.length();
			for (int l = 0; l < 4 - (ActLength); l++) {
				RdmHexNumber = "0" + RdmHexNumber;
			}
			Key.append(RdmHexNumber);
			final int N = Integer.parseInt(RdmHexNumber, 16);
			// The fifth digit repeats the block's last hex digit: 0x1a3f gives f, so a block reads
			// "1a3ff" and the whole id has 30 characters.
			final int Modulo = N % 16;
			Key.append(Integer.toHexString(Modulo));
		}
		return Key.toString();
	}

	/**
	 * Prüft ob die in einer Bitmaske uebergebenen Permits erlaubt sind
	 * 
	 * @param PermitValue
	 * @param Value
	 */
	public static boolean isAllowedTo(final Permit PermitValue, final long Value) {
		// -1 counts as no permission, even though every one of its bits is set.
		if (Value != -1) {
			if (PermitValue == Permit.FREETEXT) {
				// The binary string "1" parses to 1 and "10" to 2, so FREETEXT tests bit 0 and
				// ATTACHMENT bit 1; a value of 3 allows both, while 2 allows only attachments.
				if ((Long.parseLong(SocialUtils.PERMIT_FREETEXT, 2) & Value) != 0) {
					return true;
				}
			} else if (PermitValue == Permit.ATTACHMENT) {
				if ((Long.parseLong(SocialUtils.PERMIT_ATTACHMENT, 2) & Value) != 0) {
					return true;
				}
			}
		}
		return false;
	}
}
