package mellevex.tables;

/** The page shown (cPage) of cRows rows each, and a button for every page. */
public class PageTopCell extends TopCell {

    public PageTopCell(TableProperties properties, Object unused, TableParams params) {
    }

    String html(Table table) {
        StringBuilder html = new StringBuilder("Rows <INPUT NAME=\"cRows\" SIZE=3 VALUE=\"" + table.pageRows + "\"> Page");
        for (int page = 1; page <= table.pages; page++)
            html.append(page == table.page ? " <B>" + page + "</B>" : " <INPUT TYPE=submit NAME=\"cPage\" VALUE=\"" + page + "\">");
        return html.append(" of ").append(table.pages).append(" (").append(table.rows.size()).append(" rows)").toString();
    }
}
