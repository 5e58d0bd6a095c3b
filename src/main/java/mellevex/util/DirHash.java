package mellevex.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DirHash {

    /** The study's folder below a hashed root: "ab/cd/<study>/", ab and cd from the MD5 of the id. */
    public static String getHashed(String study) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(study.getBytes("UTF-8"));
            // 0x100 | b gives three hex digits: the last two are b's, zero-padded
            return Integer.toHexString(0x100 | (md5[0] & 0xff)).substring(1) + "/"
                   + Integer.toHexString(0x100 | (md5[1] & 0xff)).substring(1) + "/" + study + "/";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
