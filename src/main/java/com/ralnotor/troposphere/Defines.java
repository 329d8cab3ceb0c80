package com.ralnotor.troposphere;

/**
 * Build-time secrets. The halves of the store's public key are not part of this source:
 * they stay empty, so no purchase can be verified.
 */
public final class Defines {
	public static final byte[] DEV_TEST = {};
	public static final byte[] RANDOM_SUB = {};

	private Defines() {
	}
}
