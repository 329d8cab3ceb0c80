/*
 * Checks FastVector against the stubbed drugs index file and against small vectors built in
 * memory. It covers exact binary search, search over entry indexes and the index width set by
 * calculateIntSize.
 */
package com.ralnotor.troposphere.models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FastVectorTest {

	/**
	 * Layout: ASCII FAST, the total length, the record count, then count+1 big-endian int offsets,
	 * then the records. The first offset is 12 header bytes plus the table, e.g. 12 + 4*5 = 32 for
	 * four records, and the last offset equals the total length.
	 */
	private static byte[] vector(byte[]... records) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		int pos = 12 + 4 * (records.length + 1);
		int length = pos;
		for (byte[] r : records) length += r.length;
		data.writeBytes("FAST");
		data.writeInt(length);
		data.writeInt(records.length);
		for (byte[] r : records) {
			data.writeInt(pos);
			pos += r.length;
		}
		data.writeInt(pos);
		for (byte[] r : records) data.write(r);
		return out.toByteArray();
	}

	/**
	 * Writes the word's UTF-8 bytes, then one zero byte that the new array leaves, then each int
	 * cut to a single byte.
	 */
	private static byte[] word(String word, int... scoreAndIndex) {
		byte[] w = word.getBytes(StandardCharsets.UTF_8);
		byte[] r = new byte[w.length + 1 + scoreAndIndex.length];
		System.arraycopy(w, 0, r, 0, w.length);
		for (int i = 0; i < scoreAndIndex.length; i++) r[w.length + 1 + i] = (byte) scoreAndIndex[i];
		return r;
	}

	@Test
	public void readsBothVectorsOfTheIndexFile() throws Exception {
		byte[] data = Files.readAllBytes(Paths.get("stubs/content/live.config.example/app/4.2/content/index/drugs.idx"));
		FastVector entries = new FastVector(data, 0);
		// The file holds two vectors back to back, and the second starts at the first one's
		// length.
		FastVector words = new FastVector(data, entries.getLength());
		words.calculateIntSize(entries.getCount());
		assertEquals(4, entries.getCount());
		assertTrue(entries.getString(0), entries.getString(0).contains("\"l\":\"Aspirin\""));
		assertEquals(data.length, entries.getLength() + words.getLength());
		// binarySearch matches whole words only, so asp gives -1.
		assertEquals(-1, words.binarySearch("asp"));
		assertTrue(words.binarySearch("aspirin") >= 0);
	}

	@Test
	public void searchRanksByScoreMatchesEveryWordAndDecodesUtf8() throws Exception {
		byte[] data = vector(
				word("aspirin", 0, 0),
				word("café", 1, 2),
				word("chart", 2, 1),
				word("dose", 1, 0, 0, 1, 0, 2));
		FastVector words = new FastVector(data, 0);
		words.calculateIntSize(3);
		// With 3 entries each pair is a first byte plus a one-byte entry index. dose's pairs
		// (1,0), (0,1), (0,2) are expected as 1, 2, 0, lowest first byte first.
		assertArrayEquals(new int[] { 1, 2, 0 }, words.find_in_index("dose"));
		// The query is matched without regard to case: C hits café (index 2, first byte 1) and
		// chart (index 1, first byte 2).
		assertArrayEquals(new int[] { 2, 1 }, words.find_in_index("C"));
		// Every query word must match; the partial word asp only reaches entry 0.
		assertArrayEquals(new int[] { 0 }, words.find_in_index("dose asp"));
		assertArrayEquals(new int[] { 2 }, words.find_in_index("café"));
		// Accents are not folded, so cafe finds nothing.
		assertArrayEquals(new int[0], words.find_in_index("cafe"));
		assertArrayEquals(new int[0], words.find_in_index("-"));
	}

	@Test
	public void entriesPastTwoHundredFiftySixUseTwoByteIndexes() throws Exception {
		FastVector words = new FastVector(vector(word("zinc", 3, 0x01, 0x2c, 0, 0x00, 0x05)), 0);
		words.calculateIntSize(301);
		// With 301 entries the index takes two bytes: (3, 0x012c = 300) and (0, 5) give 5, then
		// 300.
		assertArrayEquals(new int[] { 5, 300 }, words.find_in_index("zinc"));
	}
}
