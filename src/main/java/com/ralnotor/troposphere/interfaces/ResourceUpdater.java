/*
 * Contract that takes a resource's bytes and returns a byte array in their place.
 */
package com.ralnotor.troposphere.interfaces;

public interface ResourceUpdater {
	public byte[] updateResource(byte[] data);
}
