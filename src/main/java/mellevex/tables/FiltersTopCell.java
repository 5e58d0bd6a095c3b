package mellevex.tables;

/** One text field per table field (cFilter_<FIELD>): rows whose value holds the text are shown. */
public class FiltersTopCell extends TopCell {

    public FiltersTopCell(TableDescriptor descriptor, Object unused, Object unused2) {
    }

    String html(Table table) {
        StringBuilder html = new StringBuilder();
        String[] fields = table.descriptor.fieldManager.fields;
        for (int i = 0; i < fields.length; i++)
            html.append(table.descriptor.fieldManager.titles[i]).append(" <INPUT NAME=\"cFilter_").append(fields[i])
                .append("\" SIZE=6 VALUE=\"").append(table.descriptor.params.get("cFilter_" + fields[i])).append("\"> ");
        return html.append("<INPUT TYPE=submit VALUE=\"Filter\">").toString();
    }
}
