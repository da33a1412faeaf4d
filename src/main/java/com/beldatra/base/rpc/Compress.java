/*
 * Converts byte arrays to and from zlib (Deflater/Inflater) and GZIP form, working entirely
 * through in-memory streams and sharing no state between calls beyond the logger. compress pairs
 * with decompress, and gzipCompress pairs with gzipDecompress. uncompressMsgDate is a second way
 * to inflate data made by compress. Data-format and I/O failures are logged rather than thrown, so
 * callers get partial output, an empty array or null instead of an exception, depending on the
 * method.
 */
package com.beldatra.base.rpc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Compress {

	private static Log log = LogFactory.getLog(Compress.class);

	/**
	 * Size of the chunk buffer that each loop passes data through: 2048 bytes.
	 */
	private static final int BUFFER = 1024 * 2;

	public static byte[] compress(byte[] inPutData) {

		// Default Deflater writes a zlib header; setInput followed by finish marks the whole input
		// as present, so deflate keeps producing output until finished() is true.
		Deflater compresser = new Deflater();
		compresser.setInput(inPutData);
		compresser.finish();
		// Initial capacity is the input length; the stream grows if the output turns out larger.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(inPutData.length);
		byte[] buf = new byte[BUFFER];
		int count;
		while (!compresser.finished()) {
			count = compresser.deflate(buf);
			bos.write(buf, 0, count);
		}
		// end frees the native zlib memory; the deflater cannot be used after this.
		compresser.end();
		try {
			bos.close();
		} catch (IOException e) {
			log.error("", e);
		}
		return bos.toByteArray();
	}

	/**
	 * Output is gathered in 2048-byte chunks until the stream ends, the inflater stalls, or a
	 * DataFormatException is logged; in every case the bytes inflated so far are returned.
	 */
	public static byte[] decompress(byte[] inPutData) {

		Inflater decompressor = new Inflater();
		decompressor.setInput(inPutData);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(inPutData.length);
		byte[] buf = new byte[BUFFER];
		int count;
		while (!decompressor.finished()) {
			try {
				count = decompressor.inflate(buf);
				// A zero count with needsInput or needsDictionary means truncated input or a
				// preset dictionary; without this break finished() would stay false and the loop
				// would never end.
				if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
					break;
				}
				bos.write(buf, 0, count);
			} catch (DataFormatException e) {
				log.error("", e);
				break;
			}
		}
		decompressor.end();
		try {
			bos.close();
		} catch (IOException e) {
			log.error("", e);
		}

		return bos.toByteArray();
	}

	/**
	 * Inflates the data into a buffer that is enlarged until the whole stream fits.
	 * 
	 * @param data
	 *            deflated data, may be null
	 * @return the output buffer, or null on null input or error
	 */
	public static byte[] uncompressMsgDate(byte[] data) {
		if (data == null) {
			return null;
		}
		// First guess is 20 times the compressed length, then each retry quadruples it, e.g. 100
		// input bytes try 2000, then 8000, then 32000 bytes.
		int size = data.length * 20;
		byte[] outDate = null;
		Inflater decompresser = null;
		try {
			// Each try builds a fresh Inflater over the whole input, because output already
			// written into a smaller buffer is not carried over into the larger one.
			while (true) {
				decompresser = new Inflater();
				decompresser.setInput(data);
				outDate = new byte[size];
				decompresser.inflate(outDate);
				boolean finish = decompresser.finished();
				if (finish) {
					decompresser.end();
					break;
				}
				// Unfinished and waiting for input or a dictionary means the data is truncated or
				// dictionary-based, which a bigger buffer cannot fix, so null is returned.
				boolean incomplete = decompresser.needsInput() || decompresser.needsDictionary();
				decompresser.end();
				// Stops before size << 2 could exceed Integer.MAX_VALUE and wrap negative.
				if (incomplete || size > (Integer.MAX_VALUE >> 2)) {
					return null;
				}
				size = size << 2;
			}
		} catch (Exception e) {
			log.error("", e);
			return null;
		}
		// The whole buffer is returned, so its length is the final size tried rather than the
		// number of inflated bytes.
		return outDate;
	}

	/**
	 * Compresses the data in GZIP format.
	 */
	public static byte[] gzipCompress(byte[] inPutData) {
		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
		ByteArrayInputStream inputStream = new ByteArrayInputStream(inPutData);
		GZIPOutputStream zout = null;
		try {
			zout = new GZIPOutputStream(arrayOutputStream);
			byte[] buffer = new byte[BUFFER];
			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				zout.write(buffer, 0, len);
			}
			// finish writes the remaining compressed data and the GZIP trailer before the streams
			// are closed.
			zout.finish();
		} catch (IOException e) {
			log.error("", e);
		} finally {
			try {
				if (zout != null)
					zout.close();
			} catch (IOException e) {
				log.warn("GZIPOutputStream closing exception.");
			}
			try {
				if (arrayOutputStream != null)
					arrayOutputStream.close();
			} catch (IOException e) {
				log.warn("ByteArrayOutputStream closing exception.");
			}
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				log.warn("ByteArrayInputStream closing exception.");
			}
		}
		// Only clears the local parameter; the caller's array is untouched.
		inPutData = null;
		return arrayOutputStream.toByteArray();
	}

	/**
	 * Decompresses GZIP data; returns null if the GZIP header cannot be read.
	 */
	public static byte[] gzipDecompress(byte[] inPutData) {
		GZIPInputStream zin = null;
		try {
			// The GZIPInputStream constructor reads the header immediately, so input without a
			// valid GZIP header fails here and leads to the null return.
			zin = new GZIPInputStream(new ByteArrayInputStream(inPutData));
		} catch (IOException e) {
			log.error("", e);
		}
		if (zin == null)
			return null;
		int len = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream(inPutData.length);
		byte[] buf = new byte[BUFFER];
		try {
			// Reads until read returns -1; a corrupt body or trailer is logged and the bytes
			// gathered so far are still returned.
			while ((len = zin.read(buf)) > 0) {
				bos.write(buf, 0, len);
			}
		} catch (IOException e) {
			log.error("", e);
		} finally {
			try {
				if (zin != null)
					zin.close();
			} catch (IOException e) {
				log.warn("GZIPInputStream closing exception.");
			}
			try {
				if (bos != null)
					bos.close();
			} catch (IOException e) {
				log.warn("ByteArrayOutputStream closing exception.");
			}
		}
		inPutData = null;
		return bos.toByteArray();
	}
}
