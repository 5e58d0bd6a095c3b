/*
 * Renders the sort bar: one select per level, cSort1 up to the descriptor's sort depth, each
 * offering an empty choice and every field both up and down, with the current parameter
 * preselected, then a submit button.
 */
package mellevex.tables;

/** The sort keys cSort1 .. cSort<sort depth>: a field, descending when it starts with '-'. */
public class SortsTopCell extends TopCell {

    public SortsTopCell(TableDescriptor descriptor, Object unused, Object unused2) {
    }

    String html(Table table) {
        StringBuilder html = new StringBuilder("Sort ");
        TableDescriptor descriptor = table.descriptor;
        for (int i = 1; i <= descriptor.sortDepth; i++) {
            String value = descriptor.params.get("cSort" + i);
            html.append("<SELECT NAME=\"cSort").append(i).append("\"><OPTION VALUE=\"\">-");
            for (int j = 0; j < descriptor.fieldManager.fields.length; j++)
                for (int k = 0; k < 2; k++) {
                    // k 0 gives the plain field name (up), k 1 the '-' prefixed one (down); fields
                    // PRIO and TIME yield PRIO, -PRIO, TIME, -TIME.
                    String order = k == 0 ? "" : "-";
                    String key = order + descriptor.fieldManager.fields[j];
                    html.append("<OPTION VALUE=\"").append(key).append(key.equals(value) ? "\" SELECTED>" : "\">")
                        .append(descriptor.fieldManager.titles[j]).append(order.length() == 0 ? " up" : " down");
                }
            html.append("</SELECT> ");
        }
        return html.append("<INPUT TYPE=submit VALUE=\"Sort\">").toString();
    }
}
