/*
 * Holds one header column parsed from CSV: its name and type text.
 */
package alib;

class CsvField
{
    String name;
    String type;
}
