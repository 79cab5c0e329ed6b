/*
 * Static helpers that read and write bytes and UTF-8 text for files, app assets and HTTP URLs.
 * They also convert between JSON text and plain Java maps and arrays, reshape Base64 text, XOR the
 * ends of a byte array, and compute MD5 hex digests. The text helpers wrap the byte helpers
 * through binToUtf8 and utf8ToBin, so a null from a read passes through as null. Every download
 * goes through urlToOut, which streams into any OutputStream and reports to an optional
 * DataIoListener. The file and asset readers and writers log errors via Patch.trace and return
 * null or nothing, while the URL and JSON-parsing helpers let exceptions propagate.
 */
package alib;

import air.pool.App;

import android.content.res.AssetManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//--------------------------------------------------------------|
// 数据格式转换+数据IO+编码+加密
//--------------------------------------------------------------|
public class DataIo
{
    //-----------------------------------------------------------|
    public static byte[] fileToBin(File p_File)
    {
        // A missing file gives null, the same as a read error.
        if (!p_File.exists())
            return null;

        try
        {
            FileInputStream fin = new FileInputStream(p_File);
            // The buffer is sized from available(). The loop ends when the buffer is full, because
            // a zero-length read returns 0, or when read returns -1 at end of stream.
            int len = fin.available();

            byte[] aryBin = new byte[len];
            int offset = 0;
            while (true)
            {
                int cnt = fin.read(aryBin, offset, len - offset);
                if (cnt <= 0)
                    break;
                offset += cnt;
            }
            fin.close();
            return aryBin;
        } catch (Throwable e)
        {
            Patch.trace("fileToBin:%s", e.toString());
            return null;
        }
    }

    //-----------------------------------------------------------|
    public static String fileToUtf8(File p_File)
    {
        // Null when the file is missing or unreadable.
        return binToUtf8(fileToBin(p_File));
    }

    //-----------------------------------------------------------|
    public static byte[] assetToBin(String p_assetPath)
    {
        try
        {
            // App.ins must be set; any failure, including a missing asset, is logged and gives
            // null.
            AssetManager am = App.ins.getResources().getAssets();
            //转成字节数组
            InputStream fin = am.open(p_assetPath);
            // Sized from available() as in fileToBin; reading stops when the buffer is full or the
            // stream ends.
            int len = fin.available();

            byte[] aryBin = new byte[len];
            int offset = 0;
            while (true)
            {
                int cnt = fin.read(aryBin, offset, len - offset);
                if (cnt <= 0)
                    break;
                offset += cnt;
            }
            fin.close();

            return aryBin;
        } catch (Throwable e)
        {
            Patch.trace("assetToBin:%s", e.toString());
            return null;
        }
    }

    //-----------------------------------------------------------|
    public static void assetToFile(String p_strAssetPath, File p_outFile)
    {
        try
        {
            // Parent folders are created only when the target does not exist yet; an existing file
            // is overwritten.
            if (!p_outFile.exists())
            {
                File folder = p_outFile.getParentFile();
                if (!folder.exists())
                    folder.mkdirs();
            }
            // Both streams close even when the copy fails; errors are logged rather than thrown,
            // and the method returns nothing to signal success.
            try (OutputStream fout = new FileOutputStream(p_outFile);
                 InputStream fin = App.ins.getResources().getAssets().open(p_strAssetPath))
            {
                //转输出流
                int cnt;
                byte[] buf = new byte[4096];
                while ((cnt = fin.read(buf)) > 0)
                    fout.write(buf, 0, cnt);
            }
        } catch (Throwable e)
        {
            Patch.trace("assetToFile:%s", e.toString());
        }
    }

    //-----------------------------------------------------------|
    public static String assetToUtf8(String p_assetPath)
    {
        // Null when the asset cannot be read.
        return binToUtf8(assetToBin(p_assetPath));
    }

    //-----------------------------------------------------------|
    public static byte[] urlToBin(String p_url, boolean p_canCrossDomain
            , int p_iTimeOut_ms
            , int p_iOpenTimeOut_ms
            , int p_iMaxTime_ms
    ) throws Throwable
    {
        // The whole body is buffered in memory. The result is null when urlToOut reports a size
        // mismatch, and network errors propagate.
        ByteArrayOutputStream fout = new ByteArrayOutputStream();
        if (!urlToOut(
                fout, p_url, null, p_canCrossDomain
                , p_iTimeOut_ms, p_iOpenTimeOut_ms, p_iMaxTime_ms
        ))
            return null;

        return fout.toByteArray();
    }

    //-----------------------------------------------------------|
    public static boolean urlToFile(
            File p_localFile, String p_url, boolean p_canCrossDomain
    ) throws Throwable
    {
        // Opening the stream creates or truncates the file before the request, so a failed or
        // short download leaves whatever bytes were written. The zeros mean no timeouts and no
        // time limit are set.
        try (OutputStream fout = new FileOutputStream(p_localFile))
        {
            if (!urlToOut(fout, p_url, null, p_canCrossDomain, 0, 0, 0))
                return false;
            return true;
        }
    }

    //-----------------------------------------------------------|
    public static boolean urlToFile(File p_localFile, String p_url, DataIoListener p_Listener, boolean p_canCrossDomain
            , int p_iTimeOut_ms
            , int p_iOpenTimeOut_ms
            , int p_iMaxTime_ms
    ) throws Throwable
    {
        // Same as the overload above, plus timeouts, a total time limit and an optional listener
        // for the status code and progress.
        try (OutputStream fout = new FileOutputStream(p_localFile))
        {
            if (!urlToOut(fout
                    , p_url, p_Listener, p_canCrossDomain
                    , p_iTimeOut_ms, p_iOpenTimeOut_ms, p_iMaxTime_ms))
                return false;
            return true;
        }
    }

    //-----------------------------------------------------------|
    private static boolean urlToOut(
            OutputStream p_out, String p_url, DataIoListener p_Listener
            , boolean p_canCrossDomain
            , int p_iTimeOut_ms
            , int p_iOpenTimeOut_ms
            , int p_iMaxTime_ms
    ) throws Throwable
    {
        //创建连接
        URL url = new URL(p_url);
        // Errors here or on connect propagate before anything needs closing.
        HttpURLConnection fconn = (HttpURLConnection) url.openConnection();

        //设置及其他初始化
        fconn.setUseCaches(false);
        // Zero leaves the connection default. p_iTimeOut_ms sets the connect timeout and
        // p_iOpenTimeOut_ms sets the read timeout.
        if (p_iTimeOut_ms != 0)
            fconn.setConnectTimeout(p_iTimeOut_ms);
        if (p_iOpenTimeOut_ms != 0)
            fconn.setReadTimeout(p_iOpenTimeOut_ms);
        // When cross-domain is not allowed, the request asks the server not to compress the body.
        if (!p_canCrossDomain)
            fconn.setRequestProperty("Accept-Encoding", "identity");

        //连接URL
        fconn.connect();

        InputStream fin = null;
        try
        {
            if (p_Listener != null)
            {
                // The status is recorded before any body is read, so the listener has it even when
                // getInputStream then throws.
                p_Listener.code = fconn.getResponseCode();
            }

            //获取总长度
            int iTotalFileLen = fconn.getContentLength();

            //转输出流
            fin = fconn.getInputStream();
            int cnt;
            int iLoadedSize = 0;
            long dTotalTime = 0;
            long dLastTime = 0;
            byte[] buf = new byte[1024 * 1024 - 1];

            while (true)
            {
                if (p_iMaxTime_ms != 0)
                {
                    // The timer starts before each read, so the limit sums only per-chunk time
                    // spent in read, write and the listener call.
                    dLastTime = System.currentTimeMillis();
                }

                //接收数据
                cnt = fin.read(buf);
                if (cnt <= 0)
                {
                    break;
                }

                //写入文件
                p_out.write(buf, 0, cnt);
                iLoadedSize += cnt;

                // Receives the running byte count and the declared total, which is -1 when
                // unknown.
                if (p_Listener != null)
                    p_Listener.onLoading(iLoadedSize, iTotalFileLen);

                //统计超时
                if (p_iMaxTime_ms != 0)
                {
                    dLastTime = System.currentTimeMillis() - dLastTime;
                    dTotalTime += dLastTime;
                    //如果超时了就中断接收返回失败
                    if (dTotalTime > p_iMaxTime_ms)
                    {
                        // Stopping early makes the size check below fail whenever the length is
                        // known.
                        break;
                    }
                }
            }

            //----------------------------------- |
            int iSize = iTotalFileLen == -1 ? iLoadedSize : iTotalFileLen;
            if (iSize != iLoadedSize) return false;
            return true;
        } finally
        {
            // Also on an error status or a failed read or write.
            if (fin != null) fin.close();
            fconn.disconnect();
        }
    }

    //-----------------------------------------------------------|
    public static String binToUtf8(byte[] p_aryBin)
    {
        // Null in gives null out, as does a decoding failure.
        if (p_aryBin == null)
            return null;
        try
        {
            return new String(p_aryBin, "UTF-8");
        } catch (Throwable e)
        {
            return null;
        }
    }

    //-----------------------------------------------------------|
    public static byte[] utf8ToBin(String p_strUtf8)
    {
        try
        {
            // A null string throws inside the try, so it also gives null.
            return p_strUtf8.getBytes("UTF-8");
        } catch (Throwable e)
        {
            return null;
        }
    }

    //-----------------------------------------------------------|
    public static Object jsonStrToObj(String p_strJson) throws Throwable
    {
        // Null for null or empty text. Next, whitespace followed by // and the rest of that line
        // is removed wherever it occurs. Text whose first non-blank char is '{' becomes a HashMap,
        // and anything else is parsed as an array into Object[]. A parse error, or text left
        // blank, throws.
        if (p_strJson == null || p_strJson.isEmpty())
            return null;

        //解析前先去掉//注释
        p_strJson = p_strJson.replaceAll("\\s+//.*", "");

        //进行JSON解析
        return p_strJson.trim().charAt(0) == '{'
                ? _jsonObjectToMap(new JSONObject(p_strJson))
                : _jsonArrayToArray(new JSONArray(p_strJson));
    }

    //-----------------------------------------------------------|
    public static String objToJsonStr(Object p_map)
    {
        // Takes any Map, and org.json serializes nested values; a non-Map argument throws
        // ClassCastException.
        return new JSONObject((Map) p_map).toString();
    }

    //-----------------------------------------------------------|
    public static void utf8ToFile(String p_strUtf8, File p_outFile)
    {
        // A null string gives null bytes, which binToFile writes as an empty file.
        binToFile(utf8ToBin(p_strUtf8), p_outFile);
    }

    //-----------------------------------------------------------|
    public static void binToFile(byte[] p_BinData, File p_outFile)
    {
        try
        {
            // Parent folders are created only for a new file.
            if (!p_outFile.exists())
            {
                File folder = p_outFile.getParentFile();
                if (!folder.exists())
                    folder.mkdirs();
            }

            // Null data still creates or truncates the file and leaves it empty; errors are
            // logged, not thrown.
            FileOutputStream fout = new FileOutputStream(p_outFile);
            if (p_BinData != null)
                fout.write(p_BinData);
            fout.close();
        } catch (Throwable e)
        {
            Patch.trace("binToFile:%s", e.toString());
        }
    }

    //-----------------------------------------------------------|
    //------------------------------------------------|
    // 将JSONObject转换为Map                             |
    //------------------------------------------------|
    private static HashMap<String, Object> _jsonObjectToMap(JSONObject json) throws JSONException
    {
        // Walks every key and recursively converts nested JSONObject to HashMap and JSONArray to
        // Object[]. Other values, including JSONObject.NULL, are stored as org.json returns them.
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator keys = json.keys();
        while (keys.hasNext())
        {
            String key = (String) keys.next();
            Object value = json.get(key);

            if (value instanceof JSONArray)
            {
                value = _jsonArrayToArray((JSONArray) value);
            } else if (value instanceof JSONObject)
            {
                value = _jsonObjectToMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    //------------------------------------------------|
    // 将JSONArray转换为数组                             |
    //------------------------------------------------|
    private static Object[] _jsonArrayToArray(JSONArray json) throws JSONException
    {
        // Callers such as Language cast the result to Object[].
        ArrayList<Object> aryResult = new ArrayList<Object>();
        // Element order is kept, and nested values convert as in _jsonObjectToMap.
        int l = json.length();
        for (int i = 0; i < l; i++)
        {
            Object value = json.get(i);
            if (value instanceof JSONArray)
            {
                value = _jsonArrayToArray((JSONArray) value);
            } else if (value instanceof JSONObject)
            {
                value = _jsonObjectToMap((JSONObject) value);
            }
            aryResult.add(value);
        }
        return aryResult.toArray();
    }

    //-----------------------------------------------------------|
    //对UTF8字符串进行base64和1号加密
    public static String encodeBase64(String p_strUtf8)
    {
        if (p_strUtf8 == null)
            return null;

        //1号加密
        String strBase64 = Base64.encodeToString(utf8ToBin(p_strUtf8), Base64.DEFAULT);
        // The Base64 text, including the line breaks Base64.DEFAULT inserts, is reversed and then
        // rotated left by a fifth of its length. For 10 chars ABCDEFGHIJ, the first 2 move to the
        // end, giving CDEFGHIJAB.
        strBase64 = new StringBuffer(strBase64).reverse().toString();
        //把前1/5移到末尾
        int iMoveHand = strBase64.length() / 5;
        strBase64 = strBase64.substring(iMoveHand) + strBase64.substring(0, iMoveHand);
        return strBase64;
    }

    //-----------------------------------------------------------|
    //对base64字符串和1号加密的UTF8字符串进行解密
    public static String decodeBase64(String p_strBase64)
    {
        // Null or empty text gives null.
        if(p_strBase64 == null || p_strBase64.isEmpty()) return null;

        //1号解密
        int iMoveHand = p_strBase64.length();
        // Rotating left by length minus length/5 undoes encodeBase64's rotation. For CDEFGHIJAB
        // that is 8, which restores ABCDEFGHIJ before the text is reversed back and decoded. The
        // text must keep the length it had when encoded.
        iMoveHand = iMoveHand - iMoveHand / 5;
        p_strBase64 = p_strBase64.substring(iMoveHand) + p_strBase64.substring(0, iMoveHand);
        p_strBase64 = new StringBuffer(p_strBase64).reverse().toString();

        return binToUtf8(Base64.decode(p_strBase64, Base64.DEFAULT));
    }

    //-----------------------------------------------------------|
    //对二进制进行异或加密或解密,加密两次就解密,仅对前后128byte加密
    public static byte[] encodeOrDecodeBin(byte[] p_aryBinSource)
    {
        // Null passes through.
        if (p_aryBinSource == null)
            return p_aryBinSource;

        // The array is changed in place and the same array is returned; applying the same XOR
        // twice restores the bytes.
        int iLen = p_aryBinSource.length;
        byte[] pwd = {0, 0, 0, 0, 0, 0, 0, 0, 0};//加密密码(占位)
        int iKeyLen = pwd.length;

        //加密前128
        for (int i = 0; i < 128; i++)
        {
            // The first 128 bytes use key index i; the last 128 use each byte's absolute offset
            // modulo the key length.
            p_aryBinSource[i] ^= pwd[i % iKeyLen];
        }
        //加密后128
        for (int i = 0; i < 128; i++)
        {
            int iOff = iLen - i - 1;
            p_aryBinSource[iOff] ^= pwd[iOff % iKeyLen];
        }
        return p_aryBinSource;
    }

    //-----------------------------------------------------------|
    //读取流中的所有字节计算并返回MD5值,出错返回空串
    public static String getHexMd5By(InputStream fin)
    {
        try
        {
            //创建md5对象
            MessageDigest md = MessageDigest.getInstance("MD5");
            //遍历流,分块计算
            int cnt = 0;
            byte[] buffer = new byte[1024 * 4];
            // Reads to the end of the stream but does not close it; the caller owns the stream.
            while ((cnt = fin.read(buffer)) != -1)
                md.update(buffer, 0, cnt);
            //生成16进制
            byte[] datas = md.digest();
            StringBuilder ret = new StringBuilder(datas.length * 2);
            for (byte a : datas)
            {
                // Each byte becomes two lowercase hex digits, padded with a leading zero: 0x0a
                // gives "0a", so the 16 digest bytes give 32 chars.
                int value = a & 0xff;
                if (value < 16)
                    ret.append("0");
                ret.append(Integer.toHexString(value));
            }
            return ret.toString().toLowerCase();
        } catch (Throwable e)
        {
            // Any failure gives an empty string, unlike the null that getHexMd5ByFile returns for
            // a file it cannot open.
            return "";
        }
    }

    //-----------------------------------------------------------|
    public static String getHexMd5ByFile(File p_file)
    {
        FileInputStream fin;
        try
        {
            // A file that cannot be opened gives null, while a read error inside getHexMd5By gives
            // an empty string.
            fin = new FileInputStream(p_file);
        } catch (Throwable e)
        {
            return null;
        }
        String strMd5 = getHexMd5By(fin);
        try
        {
            // Close errors are ignored because the digest is already computed.
            fin.close();
        } catch (Throwable e)
        {
        }
        return strMd5;
    }

    //-----------------------------------------------------------|
}
