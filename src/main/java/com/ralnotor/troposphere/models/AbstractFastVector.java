/*
 * Searches a sorted, read-only vector of byte-encoded entries, leaving storage and byte access to
 * subclasses through getByte, readInt, readRanges and preloadRecord. The constructor checks a
 * four-byte FAST header, reads the length and count, and lets the subclass build one Range per
 * entry. Each entry holds a zero-terminated label in a UTF-8 style multi-byte encoding, followed
 * by a list of score-and-id records. Lookups decode labels into a shared char buffer and note
 * where the label ended in sentinelPos. Because that scratch state is shared, the public search
 * methods are synchronized, and calculateIntSize must run before find_in_index so the record width
 * is known.
 */
package com.ralnotor.troposphere.models;

import android.util.Pair;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;

public abstract class AbstractFastVector<E> {
	/**
	 * Byte span of one entry, in the same position space getByte uses; getMatches adds offset and
	 * length to find where the entry ends.
	 */
	public static final class Range {
		public int offset;
		public int length;

		public Range(int start, int length) {
			this.offset = start;
			this.length = length;
		}
	}

	protected E data;
	protected final int offset;
	protected final int length;
	protected final int count;
	/**
	 * One Range per entry, indexed by entry position, and filled by readRanges during
	 * construction.
	 */
	protected Range[] ranges;
	/**
	 * Absolute position of the zero byte that ended the most recently decoded label; getMatches
	 * starts reading records just after it.
	 */
	private int sentinelPos;
	/**
	 * Bytes of the entry being decoded, read from index 0; preloadRecord must fill it before
	 * fillLabelBuffer reads it.
	 */
	protected byte[] preloaded;
	/**
	 * Scratch chars for the decoded label, shared across calls; only the first buffer_str_len
	 * chars are valid.
	 */
	private char[] buffer;
	private int buffer_str_len;
	protected int readCount(int offset) {
		return readInt(offset);
	}

	protected int readLength(int offset) {
		return readInt(offset);
	}

	protected void init() {
	}

	protected boolean isHeaderValid() {
		char[] header = { 'F', 'A', 'S', 'T' };
		boolean valid = true;
		for (int i = 0; i < 4; i++) {
			if (getByte(offset + i) != header[i]) {
				valid = false;
				break;
			}
		}
		return valid;
	}

	public abstract String getString(int pos);

	public abstract byte[] getEntry(int pos);

	public int getLength() {
		return length;
	}

	public AbstractFastVector(E data, final int offset) {
		this.data = data;
		this.offset = offset;
		// The abstract hooks run from this constructor, so subclass overrides execute before the
		// subclass's own field initializers; init must prepare whatever getByte needs for the
		// header check.
		init();
		if (!isHeaderValid())
			throw new IllegalArgumentException("Incorrect fastVector");
		// Length and count are read through readInt at positions 1 and 2; how a position maps to
		// bytes is up to the subclass.
		int pos = 1;
		length = readLength(pos);
		pos++;
		count = readCount(pos);
		readRanges();
	}

	protected abstract void readRanges();

	protected abstract byte getByte(int pos);

	protected abstract int readInt(int pos);

	protected abstract void preloadRecord(int offset);

	private void expandBuffer() {
		char[] temp = buffer;
		buffer = new char[buffer.length + 100];
		System.arraycopy(temp, 0, buffer, 0, temp.length);
	}

	/**
	 * Decodes entry pos into buffer, stopping at the first zero byte or at the end of the range. A
	 * lead byte with its top bit set counts its leading one bits to get the number of continuation
	 * bytes, each adding six bits: 0xC3 0xA9 gives nExtra 1, value 0xC3 & 0x1F = 3, then (3 << 6)
	 * | 0x29 = 233.
	 */
	private void fillLabelBuffer(int pos) {
		Range range = ranges[pos];
		final int offset = range.offset;
		int buffer_pos = 0;
		final int end = range.length;
		preloadRecord(pos);
		for (int i = 0; i < end; i++) {
			byte b = preloaded[i];
			if (b == 0) {
				sentinelPos = offset + i;
				break;
			}

			int value = (b < 0) ? b & 0xff : b;
			if (b < 0) {
				int and = 0x80;
				int andMask = 0x7F;
				int nExtra = -1;
				while ((value & and) != 0) {
					nExtra++;
					and = and >> 1;
					andMask = andMask >> 1;
				}
				value = value & andMask;
				for (int t = 0; t < nExtra; t++) {
					i++;
					b = preloaded[i];
					value = value << 6;
					value = value | (b & 0x3F);
				}
			}
			buffer[buffer_pos++] = (char) value;
			// Grows the buffer by 100 chars as soon as it is full, so the next char always has
			// room.
			if (buffer.length - 1 == buffer_pos - 1) {
				expandBuffer();
			}
		}
		buffer_str_len = buffer_pos;
	}

	/*
	 * Splits on runs of non-word characters, except where a run starts with
	 * a possessive 's.
	 */
	private static String[] split_into_words(String searchTerm) {
		return searchTerm.split("(?!'s\\b)\\W+");
	}

	/**
	 * Lower-bound search: returns the first position whose label is not less than searchWord, or
	 * count if there is none, and entries must be sorted by char code. For labels apple, banana,
	 * cherry and the word b it returns 1.
	 */
	private int bsearch_first(String searchWord) {
		if (buffer == null) {
			buffer = new char[50];
		}
		int low_index = 0;
		int high_index = count;
		while (low_index < high_index) {
			int mid = (low_index + high_index) / 2;
			int comp = compareTo(searchWord, mid);
			if (comp < 0) {
				low_index = mid + 1;
			} else {
				high_index = mid;
			}
		}
		return low_index;
	}

	/**
	 * Runs the same lower-bound search, then accepts the hit only on an exact label match;
	 * otherwise it returns -1, including for an empty vector.
	 */
	public synchronized int binarySearch(String searchWord) {
		if (buffer == null) {
			buffer = new char[50];
		}
		int low_index = 0;
		int high_index = count;
		while (low_index < high_index) {
			int mid = (low_index + high_index) / 2;
			int comp = compareTo(searchWord, mid);
			if (comp < 0) {
				low_index = mid + 1;
			} else {
				high_index = mid;
			}
		}
		if ((0 <= low_index && low_index < count)
				&& (compareTo(searchWord, low_index) == 0)) {
			return low_index;
		}
		return -1;
	}

	/**
	 * to avoid reading objects
	 * 
	 * @param str
	 *            a string to compare
	 * @param pos
	 *            position in vector
	 * @return a value less than 0 if this string is less than the specified
	 *         string; a value greater than 0 if this string is greater; and 0
	 *         if this string equals the specified string.
	 */
	private int compareTo(final String str, int pos) {
		// The result is the entry minus str, so entry ab compared with abc gives -1.
		fillLabelBuffer(pos);
		final int len1 = buffer_str_len, len2 = str.length();
		final int n = Math.min(len1, len2);
		final int lim = n;
		int k = 0;
		while (k < lim) {
			final char c1 = buffer[k];
			final char c2 = str.charAt(k);
			if (c1 != c2) {
				return c1 - c2;
			}
			k++;
		}
		return len1 - len2;
	}

	/**
	 * Lowercases the query, and for each word collects the ids of every entry whose label starts
	 * with that word. An id must match every word to be kept, and ids come back ordered by lowest
	 * score, then by id. The scores map is shared across words and keeps each id's lowest score.
	 * Returns an empty array when no word is non-empty.
	 */
	public synchronized int[] find_in_index(String label) {
		if (buffer == null) {
			buffer = new char[50];
		}
		SparseIntArray scores = new SparseIntArray();
		BitSet matches = null;
		String[] words = split_into_words(label.toLowerCase());
		for (String word : words) {
			// A leading separator makes split return an empty first element, and it is skipped
			// here.
			if (word.trim().length() == 0)
				continue;
			int word_ix = bsearch_first(word);
			BitSet word_matches = new BitSet(tabSize);
			// add indexes of all entries that start with this word
			for (; startsWith(word, word_ix); word_ix++) {
				// getMatches relies on the sentinelPos set by the startsWith call just made for
				// this same word_ix.
				getMatches(word_ix, word_matches, scores);
			}

			if (matches == null) {
				matches = word_matches;
			} else {
				matches.and(word_matches);
			}
		}
		if (matches == null)
			return new int[0];
		return sort(matches, scores);
	}

	/**
	 * Pairs each set id with its score and orders the pairs by ascending score, then ascending id;
	 * ids 4 (score 2) and 9 (score 1) give [9, 4].
	 */
	private static int[] sort(BitSet values, final SparseIntArray scores) {
		ArrayList<Pair<Integer, Integer>> array = new ArrayList<Pair<Integer, Integer>>();
		int index = -1;
		while (true) {
			index = values.nextSetBit(index + 1);
			if (index < 0)
				break;
			Pair<Integer, Integer> p = new Pair<Integer, Integer>(index, scores
					.get(index));
			array.add(p);
		}

		final int size = array.size();
		int[] retVal;
		if (array.isEmpty()) {
			retVal = new int[0];
		} else {
			Collections.sort(array, new Comparator<Pair<Integer, Integer>>() {

				@Override
				public int compare(Pair<Integer, Integer> lP,
						Pair<Integer, Integer> rP) {
					int dif = lP.second - rP.second;
					if (dif == 0)
						dif = lP.first - rP.first;
					return dif;
				}
			});
			retVal = new int[size];
			for (int i = 0; i < size; ++i) {
				retVal[i] = array.get(i).first;
			}
		}
		return retVal;
	}

	/**
	 * Reads the entry's records from just past its label terminator to the end of its range. Each
	 * record is a signed score byte followed by a big-endian id of intSize bytes; with intSize 2,
	 * the bytes 05 01 2C give score 5 and id 300. While intSize is still 0, nothing is read.
	 */
	private void getMatches(final int word_ix, final BitSet matches,
			SparseIntArray scores) {
		int pos = sentinelPos + 1;
		Range range = ranges[word_ix];
		int toPosition = range.offset + range.length;

		if (intSize == 1) {
			// a score byte followed by a one-byte value
			while (pos < toPosition) {
				int score = getByte(pos++);
				int value = getByte(pos++) & 0xff;
				setScore(scores, value, score);
				matches.set(value);
			}
		} else if (intSize == 2) {
			while (pos < toPosition) {
				int score = getByte(pos++);
				int value = ((getByte(pos++) & 0xff) << 8)
						| (getByte(pos++) & 0xff);
				setScore(scores, value, score);
				matches.set(value);
			}
		} else if (intSize == 4) {
			while (pos < toPosition) {
				int score = getByte(pos++);
				int value = ((getByte(pos++) & 0xff) << 24)
						| ((getByte(pos++) & 0xff) << 16)
						| ((getByte(pos++) & 0xff) << 8)
						| (getByte(pos++) & 0xff);
				setScore(scores, value, score);
				matches.set(value);
			}
		}
	}

	/**
	 * Keeps the lowest score seen for an id; 255 stands for none yet, so the first signed-byte
	 * score is always stored.
	 */
	private static void setScore(SparseIntArray scores, int value, int score) {
		int old_score = scores.get(value, 255);
		if (old_score > score) {
			scores.put(value, score);
		}
	}

	private int tabSize;
	private int intSize;

	/**
	 * Chooses the narrowest record id width: tabSize 256 gives 1 byte, 300 gives 2, and 70000
	 * gives 4. tabSize also sizes each per-word BitSet.
	 */
	public void calculateIntSize(int tabSize) {
		this.tabSize = tabSize;
		if (tabSize <= 0x100) {
			intSize = 1;
		} else if (tabSize <= 0x10000) {
			intSize = 2;
		} else {
			intSize = 4;
		}
	}

	/**
	 * Returns false past the last entry, which ends the prefix walk in find_in_index; otherwise it
	 * decodes the entry and compares its first word.length() chars.
	 */
	private boolean startsWith(String word, int word_ix) {
		if (word_ix >= count)
			return false;
		fillLabelBuffer(word_ix);
		int len = word.length();
		if (len > buffer_str_len)
			return false;
		boolean matches = true;
		for (int i = 0; i < len; i++) {
			if (word.charAt(i) != buffer[i]) {
				matches = false;
				break;
			}
		}
		return matches;
	}

	public int getCount() {
		return count;
	}

}
