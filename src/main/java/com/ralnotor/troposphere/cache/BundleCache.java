/*
 * Serves cache entries bundled as read-only assets: a sorted URL index, a metadata file and a data
 * file, whose records share the same position. A URL is looked up by binary search in the index,
 * and the position found reads the matching metadata or body. Each file is read through
 * AssetFastVector, which moves around an asset stream by rewinding and skipping. A JSON project
 * file lists database names and versions.
 */
package com.ralnotor.troposphere.cache;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.models.AbstractFastVector;
import com.ralnotor.troposphere.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeSet;

import org.jsonmap.JSONObject;

public class BundleCache {

	private AssetFastVector index;
	private AssetFastVector meta;
	private AssetFastVector data;

	/**
	 * Holder idiom: the instance, and so the asset loading, is created on the first getInstance()
	 * call.
	 */
	private final static class InstanceHolder {
		public final static BundleCache instance = new BundleCache();
	}

	public static final BundleCache getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * If any of the three files cannot be opened, all three are cleared and every lookup returns
	 * null.
	 */
	private BundleCache() {
		try {
			TroposphereActivity tropo = TroposphereActivity.getActivity();
			Resources res = tropo.getResources();
			AssetManager mngr = res.getAssets();
			index = new AssetFastVector((AssetManager.AssetInputStream) mngr
					.open("database/webcache_urls.bin"), 0);
			meta = new AssetFastVector((AssetManager.AssetInputStream) mngr
					.open("database/webcache_meta.bin"), 0);
			data = new AssetFastVector((AssetManager.AssetInputStream) mngr
					.open("database/webcache_data.bin"), 0);
		} catch (Exception e) {
			index = null;
			meta = null;
			data = null;
		}
	}

	/**
	 * The position found in the index also selects the metadata record; a parse error gives null,
	 * and the url field is filled in because the bundled record is looked up by it.
	 */
	public WebCacheMetadata getMetadata(String url) {
		if (index == null) {
			return null;
		}

		int id = index.binarySearch(url);
		if (id >= 0 && id < index.getCount()) {
			byte[] entry = meta.getEntry(id);
			WebCacheMetadata metaData = null;
			try {
				metaData = WebCacheMetadata.parseFrom(entry);
				metaData.url = url;
				return metaData;
			} catch (IOException e) {
			}
		}
		return null;
	}

	public byte[] getData(String url) {
		if (index == null) {
			return null;
		}

		int id = index.binarySearch(url);
		if (id >= 0 && id < index.getCount()) {
			return data.getEntry(id);
		}
		return null;
	}

	/**
	 * Reads the version under db_versions; a missing name gives 0, and so does any failure to read
	 * or parse the file.
	 */
	public static int getVersionOfDatabase(String name) {
		TroposphereActivity tropo = TroposphereActivity.getActivity();
		Resources res = tropo.getResources();
		AssetManager assets = res.getAssets();
		try {
			InputStream in = assets.open("database/project_info.json");
			byte[] data = Utils.readDataFromStream(in);
			JSONObject info = new JSONObject(new String(data));
			return info.getJSONObject("db_versions").optInt(name, 0);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A TreeSet keeps the names sorted; any failure leaves it empty.
	 */
	public static TreeSet<String> getDatabasesNames() {
		TroposphereActivity tropo = TroposphereActivity.getActivity();
		Resources res = tropo.getResources();
		AssetManager mngr = res.getAssets();

		TreeSet<String> retVal = new TreeSet<String>();

		try {
			InputStream in = mngr.open("database/project_info.json");
			byte[] data = Utils.readDataFromStream(in);

			JSONObject info = new JSONObject(new String(data));
			retVal.addAll(info.getJSONObject("db_versions").keySet());
		} catch (Exception e) {
		}
		return retVal;
	}

	/**
	 * Random-access reader over an asset stream whose first 12 bytes are a header, followed by a
	 * table of record offsets.
	 */
	private class AssetFastVector extends
			AbstractFastVector<AssetManager.AssetInputStream> {

		public AssetFastVector(AssetManager.AssetInputStream is, int offset) {
			super(is, offset);
		}

		public String getString(int index) {
			return new String(getEntry(index));
		}

		/**
		 * Reads the whole record in a loop because read may return fewer bytes; if the stream ends
		 * early, the rest of the array stays zero.
		 */
		@Override
		public byte[] getEntry(int index) {
			AbstractFastVector.Range range = ranges[index];
			byte[] value = new byte[range.length];
			int n = 0;
			try {
				seek(range.offset);
				while (n < range.length) {
					int l = data.read(value, n, range.length - n);
					if (l < 0) {
						break;
					}
					n += l;
				}
			} catch (IOException e) {
			}
			return value;
		}

		private byte[] intBuffer;

		/**
		 * Reads the four bytes at offset + 4 * pos as a big-endian int, for example bytes 00 00 01
		 * 02 give 258.
		 */
		@Override
		protected int readInt(int pos) {
			if (intBuffer == null) {
				intBuffer = new byte[4];
			}
			int n = 0;
			try {
				seek(4 * pos + offset);
				while (n < 4) {
					int l = data.read(intBuffer, n, 4 - n);
					if (l < 0) {
						break;
					}
					n += l;
				}
			} catch (IOException e) {
			}
			int value = 0;
			for (int i = 0; i < 4; i++) {
				value = (value << 8) | (0xff & intBuffer[i]);
			}
			return value;
		}

		@Override
		protected byte getByte(int index) {
			byte b = 0;
			try {
				seek(index);
				b = (byte) data.read();
			} catch (IOException e) {
			}
			return b;
		}

		/**
		 * Each seek rewinds the stream and skips forward, so every access costs a skip from the
		 * start.
		 */
		private void seek(int pos) throws IOException {
			data.reset();
			while (pos > 0) {
				int l = (int) data.skip(pos);
				pos -= l;
			}
		}

		/**
		 * The buffer is grown with 10 spare bytes and then reused for smaller records.
		 */
		@Override
		protected void preloadRecord(int id) {
			AbstractFastVector.Range range = ranges[id];
			if (preloaded == null || preloaded.length < range.length) {
				preloaded = new byte[range.length + 10];
			}
			try {
				seek(range.offset);
				int n = 0;
				while (n < range.length) {
					int l = data.read(preloaded, n, range.length - n);
					if (l < 0) {
						break;
					}
					n += l;
				}
			} catch (IOException e) {
			}
		}

		/**
		 * Reads count + 1 big-endian offsets from byte 12; record i spans from offsets[i] up to
		 * offsets[i + 1].
		 */
		@Override
		protected void readRanges() {
			int[] offsets = new int[count + 1];
			ranges = new AbstractFastVector.Range[count];
			byte[] temp = new byte[offsets.length * 4];
			try {
				seek(12);
				int n = 0;
				while (n < temp.length && n >= 0) {
					n += data.read(temp, n, temp.length - n);
				}
			} catch (IOException e) {
			}

			int k = 3;
			for (int i = 0; i < offsets.length; i++, k += 4) {
				int value = 0;
				for (int j = i * 4, end = j + 4; j < end; j++) {
					value = (value << 8) | (0xff & temp[j]);
				}
				offsets[i] = value;
			}
			// For example, offsets 0, 5, 9 give record 0 as (0, 5) and record 1 as (5, 4).
			for (int i = 0; i < count; i++) {
				int start = offsets[i];
				int length = offsets[i + 1] - start;
				ranges[i] = new AbstractFastVector.Range(start, length);
			}
		}
	};
}
