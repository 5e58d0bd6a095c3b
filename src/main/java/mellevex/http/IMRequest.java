package mellevex.http;

import mellevex.exception.IMContextException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * The parameters of a page: those of the request over those kept in a context, a .rec file under
 * TMP that passes them on to the next pages (named by the cContext parameter; a cDisposableContext
 * only gives its parameters and is not kept).
 */
public class IMRequest {

    public String context = null;
    private IMProperties params = new IMProperties();

    public IMRequest(IMSession session, boolean checkContext) {
        HttpServletRequest request = session.request;
        if (checkContext) {
            context = request.getParameter("cContext");
            String from = (context == null) ? request.getParameter("cDisposableContext") : context;
            if (isContextName(from))
                params.recRead(getContextFileName(from));
        }
        Enumeration names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            if (!"cContext".equals(name) && !"cDisposableContext".equals(name))
                params.setProperty(name, request.getParameter(name));
        }
    }

    /** Throws when the request names a context that is not (or no longer) there. */
    public void checkContext() throws IMContextException {
        if (context != null && !(isContextName(context) && new File(getContextFileName(context)).exists()))
            throw new IMContextException("Context " + context + " not found");
    }

    public String getContextFileName(String context) {
        return IMEnv.getEnv("TMP") + "/context_" + context + ".rec";
    }

    public String getVal(String name) {
        return params.getProperty(name);
    }

    public void delProperty(String name) {
        params.remove(name);
    }

    /** Keeps the parameters in a new context, which becomes this request's; returns its name. */
    public String backupContext() {
        try {
            File file = File.createTempFile("context_", ".rec", new File(IMEnv.getEnv("TMP")));
            String name = file.getName();
            context = name.substring(8, name.length() - 4);
            passAsFile(context);
        } catch (IOException e) {
            IMEnv.debugLog("IMRequest.backupContext: " + e);
        }
        return context;
    }

    /** Writes the parameters into the given context. */
    public void passAsFile(String context) {
        try {
            Writer writer = new FileWriter(getContextFileName(context));
            try {
                for (Enumeration names = params.propertyNames(); names.hasMoreElements(); ) {
                    String name = (String) names.nextElement();
                    writer.write(name + "=\"" + params.getProperty(name) + "\"\n");
                }
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            IMEnv.debugLog("IMRequest.passAsFile: " + e);
        }
    }

    private static boolean isContextName(String name) {
        return name != null && name.matches("[0-9]+");
    }
}
