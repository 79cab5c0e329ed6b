package com.meituan.android.walle;

import android.content.Context;

import java.io.RandomAccessFile;

import org.json.JSONObject;

/**
 * Replacement for the Walle channel reader: reads the channel that a packer wrote into the APK
 * Signing Block, as JSON under the pair id 0x71777777. Null when the APK has no such pair.
 */
public final class WalleChannelReader {
  private static final int CHANNEL_PAIR_ID = 0x71777777;
  private static final int EOCD_SIGNATURE = 0x06054b50;
  private static final String BLOCK_MAGIC = "APK Sig Block 42";

  private WalleChannelReader() {}

  public static String getChannel(Context context) {
    try (RandomAccessFile apk = new RandomAccessFile(context.getPackageCodePath(), "r")) {
      // The end of central directory record is 22 bytes plus a comment of at most 0xffff bytes.
      long eocd = apk.length() - 22;
      long lowest = Math.max(0, eocd - 0xffff);
      while (eocd >= lowest && readInt(apk, eocd) != EOCD_SIGNATURE) eocd--;
      if (eocd < lowest) return null;
      long centralDir = readInt(apk, eocd + 16) & 0xffffffffL;
      // The block ends just before the central directory: its size (8 bytes), then the magic.
      if (centralDir < 32) return null;
      byte[] magic = new byte[16];
      apk.seek(centralDir - 16);
      apk.readFully(magic);
      if (!BLOCK_MAGIC.equals(new String(magic, "US-ASCII"))) return null;
      long pairsEnd = centralDir - 24;
      long pos = centralDir - readLong(apk, pairsEnd);
      // Each pair: its length (8 bytes, id and value), the id (4 bytes), then the value.
      while (pos + 12 <= pairsEnd) {
        long length = readLong(apk, pos);
        if (readInt(apk, pos + 8) == CHANNEL_PAIR_ID) {
          byte[] value = new byte[(int) (length - 4)];
          apk.seek(pos + 12);
          apk.readFully(value);
          return new JSONObject(new String(value, "UTF-8")).optString("channel", null);
        }
        pos += 8 + length;
      }
    } catch (Exception e) {
      // An unreadable APK has no channel.
    }
    return null;
  }

  private static int readInt(RandomAccessFile file, long pos) throws Exception {
    file.seek(pos);
    return Integer.reverseBytes(file.readInt());
  }

  private static long readLong(RandomAccessFile file, long pos) throws Exception {
    file.seek(pos);
    return Long.reverseBytes(file.readLong());
  }
}
