package mellevex.checkintegrity;

import java.util.Properties;

class MacroHandler {

    /**
     * match a string against an expression containing macros
     * @param macroExpression with embedded macros of the form
     *        $$name$$
     *        $$name$$delimiter$$name$$
     *              the last form is needed for disambiguation (e.g., a date followed by time)
     *              when matching, a non-greedy algorithm is used: only the first delimiter
     *              occurrence is matched
     * @param str the string to parse
     * @param macros properties list, variables in macroList are set accordingly
     * @return true if match or false otherwise
     */
    static boolean isMatching(String macroExpression, String str, Properties macros) {
        // Stays -1 until the literal text before the first macro matches; after that it is the
        // index in str where the next macro value starts.
        int startPoint = -1;
        int beginIdx = macroExpression.indexOf("$$");
        while (beginIdx != -1) {
            if (startPoint == -1) {
                // With "a$$x$$-$$y$$" and "a12-34", the prefix "a" matches, then x="12" and
                // y="34", and startPoint ends at 6, the length.
                if (str.startsWith(macroExpression.substring(0,beginIdx))) {
                    startPoint = beginIdx;
                } else {
                    return false;
                }
            }
            int endIdx = macroExpression.indexOf("$$", beginIdx+2);
            if (endIdx == -1) return false;
            String macro = macroExpression.substring(beginIdx+2, endIdx);
            // look ahead for next macro
            int nextBeginIdx = macroExpression.indexOf("$$", endIdx+2);
            String delim = macroExpression.substring(endIdx+2);
            if (nextBeginIdx != -1) {
                delim = macroExpression.substring(endIdx+2, nextBeginIdx);
                // Two adjacent macros have no delimiter to split on, so the expression is
                // rejected.
                if ("".equals(delim)) return false;
            }

            // find the end of the macro text
            int idx = -1;
            if (delim.equals("")) {
                idx = str.length(); // match rest of string
            } else {
                // The first delimiter occurrence is taken. "$$x$$.a" against "1.a.a" sets x="1"
                // but stops at 3 of 5, so it fails.
                idx = str.indexOf(delim, startPoint);
            }
            if (idx == -1) return false;
            // Values are written before the whole match is confirmed, so macros can be partly
            // filled when false is returned.
            macros.setProperty(macro, str.substring(startPoint, idx));
            startPoint = idx + delim.length();
            beginIdx = nextBeginIdx;
        }
        // An expression without "$$" leaves startPoint at -1, so it never matches.
        return str.length() == startPoint;
    }


    /**
     * attempt to instantiate value for property based on macro expression and macros.
     * @param macroExpression with embedded macros of the form
     *        $$name$$
     * @param macros properties list holding the macro values
     * @return the expression with all macros replaced, or null if a macro cannot be resolved
     */
    static String replaceMacros(String macroExpression, Properties macros) {
        String newStr = macroExpression;
        int beginIdx = newStr.indexOf("$$");
        while (beginIdx != -1) {
            int endIdx = newStr.indexOf("$$", beginIdx+2);
            // An unclosed "$$" makes the expression unresolvable.
            if (endIdx == -1) return null;
            String prefix = newStr.substring(0, beginIdx);
            String macro = newStr.substring(beginIdx+2, endIdx);
            // look ahead for next macro
            int nextBeginIdx = newStr.indexOf("$$", endIdx+2);
            String suffix = newStr.substring(endIdx+2);
            if (nextBeginIdx != -1) {
                // Adjacent macros are rejected here just as they are in isMatching.
                if ("".equals(newStr.substring(endIdx+2, nextBeginIdx))) return null;
            }
            String value = macros.getProperty(macro);
            if (value == null) return null;
            newStr = prefix + value + suffix;

            // continue after the inserted value
            beginIdx = newStr.indexOf("$$", prefix.length() + value.length());
        }
        return newStr;
    }
}
