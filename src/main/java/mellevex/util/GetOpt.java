package mellevex.util;

/**
 * Command line options in the style of getopt: in the option string a letter followed by ':'
 * takes an argument ("-s X" or "-sX"); flags may be grouped ("-rd"). The options end at the first
 * argument that is not an option, at "--" or at the end of the arguments.
 */
public class GetOpt {

    private static final int UNKNOWN_OPTION = 1;
    private static final int MISSING_ARGUMENT = 2;

    private String[] argv;
    private String options;
    private int index = 0;
    private int position = 0;
    private String argument = null;
    private int error = 0;

    public GetOpt(String[] argv, String options) {
        this.argv = argv;
        this.options = options;
    }

    /** The next option letter, "?" for an unknown option or a missing argument, null at the end. */
    public String getNextOption() {
        argument = null;
        if (position == 0) {
            if (index >= argv.length || !argv[index].startsWith("-") || argv[index].length() < 2) {
                return null;
            }
            if ("--".equals(argv[index])) {
                index++;
                return null;
            }
            position = 1;
        }
        String arg = argv[index];
        char letter = arg.charAt(position++);
        int p = options.indexOf(letter);
        if (letter == ':' || p == -1) {
            error = UNKNOWN_OPTION;
            letter = '?';
        } else if (p + 1 < options.length() && options.charAt(p + 1) == ':') {
            if (position < arg.length()) {
                argument = arg.substring(position);
            } else if (index + 1 < argv.length) {
                argument = argv[++index];
            } else {
                error = MISSING_ARGUMENT;
                letter = '?';
            }
            position = arg.length();
        }
        if (position >= arg.length()) {
            index++;
            position = 0;
        }
        return String.valueOf(letter);
    }

    /** The argument of the option getNextOption returned last; null for a flag. */
    public String getArgument() {
        return argument;
    }

    /** 0; 1 once an unknown option was met, 2 once an option lacked its argument. */
    public int getError() {
        return error;
    }
}
