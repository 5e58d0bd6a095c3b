package mellevex.jsputil;

import mellevex.util.Helper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class LocalIp {

    /** True for a loopback, link-local or private network address. */
    public static boolean isLocal(String ip) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            return address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /** True when the address matches a line of the file; a '*' in a line stands for any characters. */
    public static boolean isLocal(String ip, String patternFile) {
        String text = Helper.readTextFile(patternFile);
        if (text == null)
            return false;
        StringTokenizer lines = new StringTokenizer(text, "\r\n");
        while (lines.hasMoreTokens()) {
            String pattern = lines.nextToken().trim();
            if (pattern.length() > 0 && ip.matches(pattern.replace(".", "\\.").replace("*", ".*")))
                return true;
        }
        return false;
    }
}
