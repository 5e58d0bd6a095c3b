package mellevex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DirHash {

    /** The study's folder below a hashed root: "ab/cd/<study>/", ab and cd from the MD5 of the id. */
    public static String getHashed(String study) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(study.getBytes(StandardCharsets.UTF_8));
            return String.format("%02x/%02x/", md5[0] & 0xff, md5[1] & 0xff) + study + "/";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
