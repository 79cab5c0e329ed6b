/*
 * Tests CsvTable.New. It reads a header row of name:type cells, then rows that end only at CRLF,
 * and turns each row into a HashMap of typed values. selectAll returns the rows in order, and
 * selectObjectWhenEqual finds a row by the value in a given column. An unknown type makes New
 * return null for the whole table.
 */
package alib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CsvTableTest {
    /**
     * Unchecked cast: each selected row is a HashMap from column name to converted value.
     */
    private static HashMap<String, Object> row(CsvTable table, int index) {
        return (HashMap<String, Object>) table.selectAll()[index];
    }

    @Test
    public void eachColumnTypeIsConverted() {
        // Cell by cell: "0b" reads 101 as binary, 5; "0x" reads ff as hex, 255; "number" gives the
        // Float 1.5f. The object cell undoubles to "k":1 and becomes a map with k = 1. "array"
        // gives Integers 1 and 2, and "strings" gives "p" and "q".
        CsvTable table = CsvTable.New("i:int,b:0b,x:0x,s:string,n:number,o:object,a:array,ss:strings\r\n"
                + "5,101,ff,text,1.5,\"\"\"k\"\":1\",\"1,2\",\"p,q\"\r\n");
        HashMap<String, Object> row = row(table, 0);
        assertEquals(5, row.get("i"));
        assertEquals(5, row.get("b"));
        assertEquals(255, row.get("x"));
        assertEquals("text", row.get("s"));
        assertEquals(1.5f, row.get("n"));
        assertEquals(1, ((HashMap) row.get("o")).get("k"));
        assertArrayEquals(new Object[]{1, 2}, (Object[]) row.get("a"));
        assertArrayEquals(new Object[]{"p", "q"}, (Object[]) row.get("ss"));
    }

    @Test
    public void emptyCellsTakeTheirTypesEmptyValue() {
        // Every cell after x is empty: int gives 0 and number 0.0f, object an empty map and array
        // an empty array. strings gives one empty string, not an empty array, and string gives "".
        CsvTable table = CsvTable.New("s:string,i:int,n:number,o:object,a:array,ss:strings,t:string\r\n"
                + "x,,,,,,\r\n");
        HashMap<String, Object> row = row(table, 0);
        assertEquals(0, row.get("i"));
        assertEquals(0.0f, row.get("n"));
        assertEquals(0, ((HashMap) row.get("o")).size());
        assertEquals(0, ((Object[]) row.get("a")).length);
        assertArrayEquals(new Object[]{""}, (Object[]) row.get("ss"));
        assertEquals("", row.get("t"));
    }

    @Test
    public void quotedFieldsUndoubleQuotesAndRowsEndOnlyAtCrLf() {
        // Doubled quotes inside a quoted cell become single quotes, and its comma stays text. The
        // bare \n in the second row stays inside the cell, because only \r\n ends a row.
        CsvTable table = CsvTable.New("id:int,s:string\r\n1,\"say \"\"hi\"\", twice\"\r\n2,two\nlines\r\n");
        assertEquals("say \"hi\", twice", table.selectObjectWhenEqual(1, 0).get("s"));
        assertEquals("two\nlines", table.selectObjectWhenEqual("2", 0).get("s"));
        // Lookups match 1 and "2" alike against column 0; an id with no row gives null.
        assertNull(table.selectObjectWhenEqual(3, 0));
    }

    @Test
    public void emptyCellsAtTheRowStartOrTextEndAndAQuotedLastCellKeepTheirColumns() {
        // The first row starts with an empty cell, and the last row has no closing CRLF and ends
        // with an empty cell; every cell still lands in its own column.
        CsvTable table = CsvTable.New("a:string,b:string,c:string\r\n,x,y\r\nq,r,");
        assertEquals("", row(table, 0).get("a"));
        assertEquals("x", row(table, 0).get("b"));
        assertEquals("y", row(table, 0).get("c"));
        assertEquals("", row(table, 1).get("c"));
        assertEquals("y", row(CsvTable.New("a:string,b:string\r\nx,\"y\""), 0).get("b"));
    }

    @Test
    public void anUnknownTypeDiscardsTheTable() {
        // One unknown type, date, discards the whole table, not just that column.
        assertNull(CsvTable.New("id:int,d:date\r\n1,2020\r\n"));
    }
}
