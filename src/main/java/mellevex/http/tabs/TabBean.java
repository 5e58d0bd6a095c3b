/*
 * A class with no members; TabToolbox.makeTabs takes one as its tabs argument.
 */
package mellevex.http.tabs;

public class TabBean {
}
