package mellevex.tables;

import mellevex.imsession.IMSession;

public class Table {

    public Table(TableDescriptor td) {
    }

    public void printScript(TableParams params, IMSession session) {
    }

    public void printTableTop(IMSession session) {
    }

    public void print(IMSession session) {
    }

    public static void printCommonScript(IMSession session) {
    }
}
