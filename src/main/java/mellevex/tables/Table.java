/*
 * Builds the shown table in the constructor from the descriptor: it keeps the result rows whose
 * every field holds its cFilter_ text, sorts them by the cSort keys, and fixes rows per page, page
 * count and current page from cRows and cPage. printScript, printTableTop and print then write the
 * script, the form opening with the top cells, and the header and the current page's rows.
 * printTableTop opens the FORM and only print closes it, so the two must be called in that order.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/** An HTML table of the descriptor's rows: filtered, sorted and paged as its parameters ask. */
public class Table {

    final TableDescriptor descriptor;
    final Vector rows = new Vector();
    final int pageRows, pages, page;

    public Table(TableDescriptor descriptor) {
        this.descriptor = descriptor;
        TableParams params = descriptor.params;
        String[] fields = descriptor.fieldManager.fields;
        rows:
        for (int i = 0; i < descriptor.result.rows.size(); i++) {
            Hashtable row = (Hashtable) descriptor.result.rows.elementAt(i);
            for (int j = 0; j < fields.length; j++)
                if (!((String) row.get(fields[j])).contains(params.get("cFilter_" + fields[j])))
                    continue rows;
            rows.add(row);
        }
        // Keys are applied from the last to the first; Collections.sort is stable, so cSort1
        // decides the order and later keys only settle its ties.
        for (int i = descriptor.sortDepth; i > 0; i--) {
            String key = params.get("cSort" + i);
            if (key.length() > 0) {
                final String field = key.startsWith("-") ? key.substring(1) : key;
                // A leading '-' reverses the comparison, so -PRIO puts the highest priority first.
                final int order = key.startsWith("-") ? -1 : 1;
                Collections.sort(rows, new Comparator() {
                    public int compare(Object a, Object b) {
                        return order * Table.compare((String) ((Hashtable) a).get(field), (String) ((Hashtable) b).get(field));
                    }
                });
            }
        }
        // For example 45 rows at 20 a page give (45 + 19) / 20 = 3 pages; no rows still give one
        // page.
        pageRows = Math.max(1, Integer.parseInt(params.get("cRows")));
        pages = Math.max(1, (rows.size() + pageRows - 1) / pageRows);
        // cPage is held within 1..pages, so cPage 9 with 3 pages shows page 3.
        page = Math.min(pages, Math.max(1, Integer.parseInt(params.get("cPage"))));
    }

    /** Numbers by value, other text as text. */
    private static int compare(String a, String b) {
        try {
            // If either value is not a whole number both are compared as text; String.valueOf
            // turns a null into "null".
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    public void printScript(TableParams params, IMSession session) throws IOException {
        printCommonScript(session);
    }

    /** tableOper(select, task): does the chosen operation on the task, or with null on the ticked tasks. */
    public static void printCommonScript(IMSession session) throws IOException {
        // On a row's select the script ticks only the cGr box whose value is that task, then sets
        // the form's cOper field and submits; the empty first option does nothing.
        session.out.println("<SCRIPT Language=\"JavaScript\">\n"
            + "function tableOper(select, task) {\n"
            + "  var form = select.form, oper = select.options[select.selectedIndex].value;\n"
            + "  if (oper == \"\") return;\n"
            + "  for (var i = 0; task != null && i < form.elements.length; i++)\n"
            + "    if (form.elements[i].name == \"cGr\") form.elements[i].checked = form.elements[i].value == task;\n"
            + "  form.cOper.value = oper;\n"
            + "  form.submit();\n"
            + "}\n</SCRIPT>");
    }

    /** Opens the table's form and shows the top cells. */
    public void printTableTop(IMSession session) throws IOException {
        session.out.println("<FORM " + descriptor.formParams + ">");
        // Sending cContext back lets the next request read the parameters stored in that context.
        if (session.imRequest.context != null)
            session.out.println("<INPUT TYPE=hidden NAME=\"cContext\" VALUE=\"" + session.imRequest.context + "\">");
        session.out.println("<TABLE BORDER=1 CELLPADDING=2>");
        for (int i = 0; i < descriptor.topCells.length; i++)
            session.out.println("<TR><TD>" + descriptor.topCells[i].html(this) + "</TD></TR>");
        session.out.println("</TABLE>");
    }

    /** Shows the rows of the page and closes the form. */
    public void print(IMSession session) throws IOException {
        session.out.println("<TABLE BORDER=1 CELLPADDING=2><TR>");
        for (int i = 0; i < descriptor.extraColumns.size(); i++)
            session.out.println("<TH>" + ((Column) descriptor.extraColumns.elementAt(i)).header.html() + "</TH>");
        for (int i = 0; i < descriptor.fieldManager.titles.length; i++)
            session.out.println("<TH>" + descriptor.fieldManager.titles[i] + "</TH>");
        session.out.println("</TR>");
        // Page 2 at 20 rows shows indices 20 to 39, cut off at the number of rows.
        for (int r = (page - 1) * pageRows; r < Math.min(rows.size(), page * pageRows); r++) {
            Hashtable row = (Hashtable) rows.elementAt(r);
            session.out.print("<TR>");
            for (int i = 0; i < descriptor.extraColumns.size(); i++)
                session.out.print("<TD>" + ((Column) descriptor.extraColumns.elementAt(i)).cell.html(row) + "</TD>");
            for (int i = 0; i < descriptor.fieldManager.fields.length; i++)
                session.out.print("<TD>" + row.get(descriptor.fieldManager.fields[i]) + "</TD>");
            session.out.println("</TR>");
        }
        session.out.println("</TABLE></FORM>");
    }
}
