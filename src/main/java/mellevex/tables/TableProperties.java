/*
 * A class with no members, passed to the table descriptor and top cells.
 */
package mellevex.tables;

public class TableProperties {
}
