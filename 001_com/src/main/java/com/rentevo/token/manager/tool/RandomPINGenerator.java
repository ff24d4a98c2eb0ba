package com.rentevo.token.manager.tool;

import java.security.SecureRandom;

/**
 * Generates fresh random PINs of digits, of a length the token accepts.
 */
public class RandomPINGenerator {

	public static final int PIN_LENGTH = 8;

	private static final SecureRandom random = new SecureRandom();

	public static String generate() {
		StringBuilder pin = new StringBuilder(PIN_LENGTH);
		for (int i = 0; i < PIN_LENGTH; i++) {
			pin.append(random.nextInt(10));
		}
		return pin.toString();
	}
}
