package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.Vector;

/**
 * A multipart/form-data request. The client side collects parameters (type 0 a value, type 1 the
 * path of a file whose content is sent) and builds the body; the server side reads an upload
 * from the session's request into the same list, saving each file under tmpDir (its value is
 * then the saved file's path).
 */
public class MultipartRequest {

    private static final String CRLF = "\r\n";

    private String boundary;
    /** Entries of {name, value or file path, type}. */
    private Vector params = new Vector();

    public MultipartRequest() {
        boundary = "----MultipartBoundary" + Long.toHexString(System.nanoTime());
    }

    public MultipartRequest(IMSession session, String tmpDir) throws IOException {
        String contentType = session.request.getContentType();
        boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 keeps one char per byte, so file contents come back unchanged (and the
        // reader, unlike the servlet's input stream, needs no servlet class outside a web app)
        session.request.setCharacterEncoding("ISO-8859-1");
        Reader reader = session.request.getReader();
        StringBuilder body = new StringBuilder();
        char[] buffer = new char[8192];
        for (int n; (n = reader.read(buffer)) != -1; ) {
            body.append(buffer, 0, n);
        }
        String[] parts = body.toString().split("\r\n--" + java.util.regex.Pattern.quote(boundary));
        for (int i = 0; i < parts.length; i++) {
            int headerEnd = parts[i].indexOf(CRLF + CRLF);
            int nameStart = parts[i].indexOf("name=\"");
            if (headerEnd == -1 || nameStart == -1 || nameStart > headerEnd) {
                continue; // the preamble or the closing "--"
            }
            String headers = parts[i].substring(0, headerEnd);
            String content = parts[i].substring(headerEnd + 4);
            String name = headers.substring(nameStart + 6, headers.indexOf('"', nameStart + 6));
            int fileStart = headers.indexOf("filename=\"");
            if (fileStart == -1) {
                addParam(name, new String(content.getBytes("ISO-8859-1"), "UTF-8"), 0);
            } else {
                String fileName = new File(headers.substring(fileStart + 10, headers.indexOf('"', fileStart + 10))).getName();
                File saved = File.createTempFile("upload", "_" + fileName, new File(tmpDir));
                FileOutputStream fos = new FileOutputStream(saved);
                fos.write(content.getBytes("ISO-8859-1"));
                fos.close();
                addParam(name, saved.getPath(), 1);
            }
        }
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void addParam(String name, String value, int type) {
        params.add(new Object[]{name, value, Integer.valueOf(type)});
    }

    public byte[] getMultipartBody() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Iterator it = params.iterator(); it.hasNext(); ) {
            Object[] param = (Object[]) it.next();
            String head = "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + param[0] + "\"";
            byte[] content;
            if (((Integer) param[2]).intValue() == 1) {
                head += "; filename=\"" + new File((String) param[1]).getName() + "\"" + CRLF
                    + "Content-Type: application/octet-stream";
                content = Helper.readFile((String) param[1]);
            } else {
                content = ((String) param[1]).getBytes("UTF-8");
            }
            body.write((head + CRLF + CRLF).getBytes("UTF-8"));
            body.write(content);
            body.write(CRLF.getBytes("UTF-8"));
        }
        body.write(("--" + boundary + "--" + CRLF).getBytes("UTF-8"));
        return body.toByteArray();
    }
}
