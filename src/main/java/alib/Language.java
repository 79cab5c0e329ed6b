/*
 * Picks a language column and returns localized strings from two CSV tables. Init must run first:
 * it stores the support table, which maps locale codes to column names, and the strings table. It
 * takes the column from its argument or, when that is null, matches the device locale through
 * getFieldBy. id then finds a row by its first column and returns that row's text in the chosen
 * column.
 */
package alib;

import java.util.HashMap;

public class Language
{
    static CsvTable _support;
    static CsvTable _strings;
    static String field;

    //-----------------------------------------------------------|
    public static void Init(CsvTable p_Support, CsvTable p_Strings, String p_strField)
    {
        _support = p_Support;
        _strings = p_Strings;
        field = p_strField;
        // The support table needs an array-typed iso_639_3166 column and a field column.
        if (field == null)
            field = getFieldBy(_support, Envir.getISO_639_3166());
    }

    //-----------------------------------------------------------|
    static String getFieldBy(CsvTable p_Support, String p_strIso)
    {
        // Runs three passes: an exact code in any row's iso_639_3166 list, then the language part
        // alone against the same lists, then the first row's field. For "pt-BR" with rows en [en,
        // en-US] and pt [pt], no exact match exists, so the second pass returns "pt".
        int iTmpIdx;
        String strTmpField = "";
        boolean boolFound = false;
        HashMap aryLangRow;
        Object[] aryRegions;
        Object[] aryAllRegions = p_Support.selectAll();
        int iRegionCnt = aryAllRegions.length;

        //精确查找语言及地区匹配
        for (iTmpIdx = 0; iTmpIdx < iRegionCnt; iTmpIdx++)
        {
            aryLangRow = (HashMap) aryAllRegions[iTmpIdx];
            aryRegions = (Object[]) aryLangRow.get("iso_639_3166");
            for (Object regionObj: aryRegions)
            {
                if (p_strIso.equals(regionObj))
                {
                    strTmpField = (String) aryLangRow.get("field");
                    boolFound = true;
                    break;
                }
            }
            if (boolFound) break;
        }
        if (boolFound) return strTmpField;

        //查找语言
        String strIsoLang = p_strIso.split("-")[0];
        boolFound = false;
        for (iTmpIdx = 0; iTmpIdx < iRegionCnt; iTmpIdx++)
        {
            aryLangRow = (HashMap) aryAllRegions[iTmpIdx];
            aryRegions = (Object[]) aryLangRow.get("iso_639_3166");
            for (Object regionObj: aryRegions)
            {
                if (strIsoLang.equals(regionObj))
                {
                    strTmpField = (String) aryLangRow.get("field");
                    boolFound = true;
                    break;
                }
            }
            if (boolFound) break;
        }
        if (boolFound) return strTmpField;

        //默认提供第一个
        return (String) ((HashMap) aryAllRegions[0]).get("field");
    }

    //-----------------------------------------------------------|
    public static String id(int p_iId)
    {
        // Matches the id against column 0 by text. A missing id is logged and gives "", and a row
        // without the field column gives null.
        HashMap<String, Object> strObj = _strings.selectObjectWhenEqual(p_iId, 0);
        if (strObj == null) Patch.trace("Can not find language id:" + p_iId);
        String strAutoLangValue = strObj != null ? (String) strObj.get(field) : "";
        return strAutoLangValue;
    }
}
