/*
 * Logs debug messages under a fixed tag and trims file extensions from paths. trace formats its
 * message, then writes a separator line followed by the message, both at debug level.
 */
package alib;

import android.util.Log;

public class Patch
{
    //-----------------------------------------------------------|
    public static void trace(String p_strFormat, Object... p_aryObjs)
    {
        // A bad format specifier makes String.format throw out of trace.
        String strLogMessage;
        // Up to eight arguments are passed to String.format as separate values. With none, the
        // message prints as is, '%' included. With more than eight, the array's own toString is
        // passed as one argument.
        switch (p_aryObjs.length)
        {
            case 0:
                strLogMessage = p_strFormat;
                break;
            case 1:
                strLogMessage = String.format(p_strFormat, p_aryObjs[0]);
                break;
            case 2:
                strLogMessage = String.format(p_strFormat, p_aryObjs[0], p_aryObjs[1]);
                break;
            case 3:
                strLogMessage = String.format(p_strFormat, p_aryObjs[0], p_aryObjs[1], p_aryObjs[2]);
                break;
            case 4:
                strLogMessage = String.format(p_strFormat, p_aryObjs[0], p_aryObjs[1], p_aryObjs[2], p_aryObjs[3]);
                break;
            case 5:
                strLogMessage = String.format(p_strFormat, p_aryObjs[0], p_aryObjs[1], p_aryObjs[2], p_aryObjs[3], p_aryObjs[4]);
                break;
            case 6:
                strLogMessage = String.format(p_strFormat, p_aryObjs[0], p_aryObjs[1], p_aryObjs[2], p_aryObjs[3], p_aryObjs[4], p_aryObjs[5]);
                break;
            case 7:
                strLogMessage = String.format(p_strFormat, p_aryObjs[0], p_aryObjs[1], p_aryObjs[2], p_aryObjs[3], p_aryObjs[4], p_aryObjs[5], p_aryObjs[6]);
                break;
            case 8:
                strLogMessage = String.format(p_strFormat, p_aryObjs[0], p_aryObjs[1], p_aryObjs[2], p_aryObjs[3], p_aryObjs[4], p_aryObjs[5], p_aryObjs[6], p_aryObjs[7]);
                break;
            default:
                strLogMessage = String.format(p_strFormat, p_aryObjs.toString());
                break;
        }
        Log.d("AMIN", "--------------------------------");
        Log.d("AMIN", strLogMessage);
    }

    //-----------------------------------------------------------|
    public static String deleteUriExtension(String p_strUri)
    {
        // Only a dot at or after the last slash counts as an extension: "dir/file.png" gives
        // "dir/file", while "a.b/c" stays as is. With no slash the search starts at 0, so
        // ".hidden" gives "".
        int iLastDirDelimiter = p_strUri.lastIndexOf('/');
        if (iLastDirDelimiter == -1)
            iLastDirDelimiter = 0;

        int iLastExtDelimiter = p_strUri.lastIndexOf('.');
        if (iLastExtDelimiter != -1 && iLastExtDelimiter >= iLastDirDelimiter)
            p_strUri = p_strUri.substring(0, iLastExtDelimiter);

        return p_strUri;
    }
}
