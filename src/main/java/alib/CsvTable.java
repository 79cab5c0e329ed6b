/*
 * Parses CSV text whose rows end in CRLF and whose first row declares each column as name:type,
 * and answers lookups over the typed rows. New runs stringToArray, which splits the text into rows
 * of string fields and handles quotes and empty fields. It then runs arrayToTable, which turns the
 * header into head and converts every other cell by its column type into body. JSON-typed cells
 * stay as JSON text in body and are parsed into maps or arrays only when rowToObject builds a row
 * map for selectAll or selectObjectWhenEqual. Lookups match a column by its text form and return
 * either the raw row or a map keyed by column name.
 */
package alib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CsvTable
{
    /**
     * Must list exactly the types that arrayToTable turns into JSON text; a type missing here is
     * returned as raw text instead of being parsed.
     */
    public static final String[] JSON_OBJ_TYPES = {"object", "array", "strings"};
    /**
     * One Object[] per data row, each cell already converted by its column's type; the JSON types
     * hold JSON text here.
     */
    Object[] body;
    /**
     * Column definitions in header order; cell i of every row belongs to head[i].
     */
    CsvField[] head;

    /**
     * Throws when a header cell is malformed; returns null when a column type is unknown or a
     * quoted field is unterminated.
     */
    public static CsvTable New(String p_strCsv)
    {
        return arrayToTable(stringToArray(p_strCsv));
    }

    //-----------------------------------------------------------|
    private HashMap<String, Object> rowToObject(Object[] p_aryRow)
    {
        // Builds a map from column name to cell, parsing JSON-typed cells through
        // DataIo.jsonStrToObj; if two columns share a name, the later cell wins. Any failure, such
        // as malformed JSON text or a row shorter than the header, is logged and gives null.
        try
        {
            HashMap<String, Object> mapObj = new HashMap<String, Object>();
            int l = head.length;
            for (int i = 0; i < l; i++)
            {
                String name = head[i].name;
                String type = head[i].type;
                Object cell = p_aryRow[i];

                //如果是json类型就转换成对象赋值
                if (Arrays.asList(JSON_OBJ_TYPES).indexOf(type) != -1)
                    mapObj.put(name, DataIo.jsonStrToObj((String) cell));
                else
                    mapObj.put(name, cell);
            }
            return mapObj;
        } catch (Throwable e)
        {
            Patch.trace("rowToObject:%s", e.toString());
            return null;
        }
    }

    //-----------------------------------------------------------|
    private Object[] rowsToObjects(Object[] p_aryRows)
    {
        // Rows keep their order, and a row that rowToObject cannot convert becomes a null entry
        // rather than being dropped.
        ArrayList<HashMap<String, Object>> listObj = new ArrayList<HashMap<String, Object>>();
        for (Object objRow : p_aryRows)
            listObj.add(rowToObject((Object[]) objRow));

        return listObj.toArray();
    }

    //-----------------------------------------------------------|
    Object[] selectAll()
    {
        // Returns a fresh array of row maps; JSON cells are parsed again on each call.
        return rowsToObjects(body);
    }

    //-----------------------------------------------------------|
    HashMap<String, Object> selectObjectWhenEqual(Object p_Value, int p_iColumnIndex)
    {
        // Null when no row matches; otherwise the first matching row as a name-keyed map, which is
        // itself null if conversion fails.
        Object[] aryRow = selectRowWhenEqual(p_Value, p_iColumnIndex);
        return aryRow != null ? rowToObject(aryRow) : null;
    }

    //-----------------------------------------------------------|
    Object[] selectRowWhenEqual(Object p_Value, int p_iColumnIndex)
    {
        // Compares text forms, so Integer 5 matches "5". A "number" column holds Float, and 1.0f
        // reads "1.0", which 1 does not match. The first match wins; null when none matches. Rows
        // too short to hold the column are skipped.
        int l = body.length;
        for (int i = 0; i < l; i++)
        {
            Object[] row = (Object[]) body[i];
            //找到一个元素
            if (p_iColumnIndex < row.length && row[p_iColumnIndex].toString().equals(p_Value.toString()))
                return row;
        }

        return null;
    }

    //-----------------------------------------------------------|
    private static ArrayList<ArrayList<String>> stringToArray(String p_strCsv)
    {
        // Each outer pass parses one row from the suffix starting at iHeadMov, then advances by
        // what that row consumed. Rows end only at CRLF, so a lone '\n' stays inside a field.
        // Example: "a,,b\r\n" gives ["a", "", "b"] and consumes 6 chars; because a final CRLF
        // brings iHeadMov to the end, no empty row follows it. Empty text yields one empty row.
        ArrayList<ArrayList<String>> listResult = new ArrayList<ArrayList<String>>();
        int iHeadLen = p_strCsv.length();
        int iHeadMov = 0;

        while (true)
        {
            String strLineCsv = p_strCsv.substring(iHeadMov);
            int iLineLen = strLineCsv.length();
            ArrayList<String> listLineResult = new ArrayList<String>();
            int iLineMov = 0;

            while (iLineMov < iLineLen)
            {
                char c = strLineCsv.charAt(iLineMov);

                //遇到回车换行说明一行结束
                if (c == '\r' && strLineCsv.charAt(iLineMov + 1) == '\n')
                {
                    // Counting both CRLF chars in iLineMov makes the next row start after them.
                    iLineMov += 2;
                    break;
                }

                int iFieldEnd;

                //如果当前是一个单独的逗号
                if (c == ',')
                {
                    // A comma followed by anything else only moves past the comma, so the next
                    // field starts right after it. A comma that starts the row follows an empty
                    // first field, and one that ends the text comes before an empty last field.
                    if (iLineMov == 0)
                        listLineResult.add("");
                    iFieldEnd = iLineMov + 1;
                    char cNext = iFieldEnd < iLineLen ? strLineCsv.charAt(iFieldEnd) : ',';
                    //如果逗号后还是逗号就说明是空字段
                    if (cNext == ',')
                    {
                        listLineResult.add("");
                    }
                    //如果逗号后是回车再换行就说明是行末空字段，本行结束
                    else if (cNext == '\r')
                    {
                        // iLineMov is still on the comma, so +2 lands on the char after '\r'. When
                        // that char is '\n', the row gets its empty last field and ends past the
                        // CRLF.
                        iLineMov += 2;
                        if (strLineCsv.charAt(iLineMov) == '\n')
                        {
                            listLineResult.add("");
                            iLineMov++;
                            break;
                        }
                    }
                }
                //如果当前是双引号
                else if (c == '"')
                {
                    // The search runs over the rest of the whole text, not just this row, so a
                    // quoted field may contain commas and CRLF.
                    int iFieldStart = iLineMov + 1;
                    int iNextQuoteStart = iFieldStart;
                    int iNextQuoteEnd;

                    //遍历直到检查到字段末尾的双引号(不包括内部转义双引号)
                    while (true)
                    {
                        //如果找不到双引号说明格式非法,报错并返回null
                        iNextQuoteStart = strLineCsv.indexOf("\"", iNextQuoteStart);
                        if (iNextQuoteStart == -1)
                        {
                            // An unterminated quote aborts the whole parse, and arrayToTable then
                            // returns null.
                            Patch.trace("invalidColonEnd");
                            return null;
                        }

                        iNextQuoteEnd = iNextQuoteStart + 1;

                        //如果下个字符也是双引号，说明是一个内部转义的双引号，而不是当前字段的结尾，跳过后继续找结尾双引号
                        if (iNextQuoteEnd == iLineLen || strLineCsv.charAt(iNextQuoteEnd) != '"')
                            break;
                        // Skips the doubled pair and keeps searching after it.
                        iNextQuoteStart += 2;
                    }

                    // Example: the text "a""b" yields a"b. iFieldEnd then points just past the
                    // closing quote, at the comma or '\r' that follows, or at the end of the text.
                    String strFieldContent = strLineCsv.substring(iFieldStart, iNextQuoteStart);
                    listLineResult.add(strFieldContent.replace("\"\"", "\""));
                    iFieldEnd = iNextQuoteEnd;
                }
                //如果当前是普通字段(不包括双引号字段)
                else
                {
                    int iNextLineEnd;
                    // A plain field runs to the nearer of the next comma or the next CRLF, or to
                    // the end of the text; the terminator itself is left for the next iteration.
                    iFieldEnd = strLineCsv.indexOf(",", iLineMov);
                    iNextLineEnd = strLineCsv.indexOf("\r\n", iLineMov);

                    if (iFieldEnd == -1)
                        iFieldEnd = iLineLen;
                    if (iNextLineEnd == -1)
                        iNextLineEnd = iLineLen;

                    //谁小用谁
                    if (iNextLineEnd < iFieldEnd)
                        iFieldEnd = iNextLineEnd;

                    listLineResult.add(strLineCsv.substring(iLineMov, iFieldEnd));
                }

                //一个字段处理完毕后，移到下一个位置
                iLineMov = iFieldEnd;
            }

            //一行结束
            listResult.add(listLineResult);

            //如果头的位置已加到结尾，说明处理完了
            iHeadMov += iLineMov;
            // iLineMov is relative to this row's suffix, so adding it gives the absolute start of
            // the next row.
            if (iHeadMov >= iHeadLen)
                break;
        }

        return listResult;
    }

    //-----------------------------------------------------------|
    private static CsvTable arrayToTable(ArrayList<ArrayList<String>> p_aryRows)
    {
        //------------------------------------------------------------|
        if (p_aryRows == null) return null;
        // Removing the header row from the passed list leaves only data rows for the loop below.
        ArrayList<String> aryFirstRow = p_aryRows.remove(0);
        CsvField[] aryFields = new CsvField[aryFirstRow.size()];

        //------------------------------------------------------------|
        int iFieldCnt = aryFields.length;
        for (int i = 0; i < iFieldCnt; i++)
        {
            // A header cell "hp:int" gives name "hp" and type "int"; any text after a second colon
            // is ignored.
            String[] aryFnT = aryFirstRow.get(i).split(":");
            CsvField fieldDef = new CsvField();
            fieldDef.name = aryFnT[0];
            fieldDef.type = aryFnT[1];
            aryFields[i] = fieldDef;
        }

        //-----------------------------------------------------------|
        ArrayList<Object[]> listTable = new ArrayList<Object[]>();
        //取出所有行
        int iRowCnt = p_aryRows.size();
        // Cell i of each row is converted by head[i]'s type, so a row's own cell count decides how
        // many columns it fills.
        for (int k = 0; k < iRowCnt; k++)
        {
            ArrayList<String> aryRowCsv = p_aryRows.get(k);
            ArrayList<Object> aryRowObj = new ArrayList<Object>();

            //取出当前行里的所有字段
            int iFieldCnt2 = aryRowCsv.size();
            for (int i = 0; i < iFieldCnt2; i++)
            {
                String strCell = aryRowCsv.get(i);
                Object objCell;
                switch (aryFields[i].type)
                {
                    // Empty numeric cells become 0, or 0.0f for number. The 0b and 0x types take
                    // bare digits in base 2 or 16: "101" gives 5 and "ff" gives 255.
                    case "int": objCell = (strCell.isEmpty()?0:Integer.parseInt(strCell)); break;
                    case "0b": objCell = (strCell.isEmpty()?0:Integer.parseInt(strCell, 2)); break;
                    case "0x": objCell = (strCell.isEmpty()?0:Integer.parseInt(strCell, 16)); break;
                    case "string": objCell = strCell; break;
                    case "number": objCell = (strCell.isEmpty()?0.0f:Float.parseFloat(strCell)); break;
                    // object and array wrap the cell text as JSON: the cell "a":1 becomes {"a":1},
                    // and an empty cell becomes {} or [].
                    case "object": objCell = (strCell.isEmpty()?"{}":("{"+strCell+"}")); break;
                    case "array": objCell = (strCell.isEmpty()?"[]":("["+strCell+"]")); break;
                    case "strings":
                    {
                        // Each comma starts a new quoted element, so x,y becomes ["x","y"]; an
                        // empty cell becomes [""], an array holding one empty string.
                        strCell = strCell.replace(",", "\",\"");
                        strCell = ("[\""+strCell+"\"]");
                        objCell = strCell;
                        break;
                    }
                    default:
                    {
                        // One unknown type anywhere aborts the whole table with null.
                        Patch.trace("unknownFiledType");
                        return null;
                    }
                }

                //将当前字段加入到当前行
                aryRowObj.add(objCell);
            }

            //把当前行加入到表格
            listTable.add(aryRowObj.toArray());
        }

        //-----------------------------------------------------------|
        CsvTable newTable = new CsvTable();
        // head and body are set only after every cell has converted, so New never returns a partly
        // filled table.
        newTable.head = aryFields;
        newTable.body = listTable.toArray();
        return newTable;
    }
}
