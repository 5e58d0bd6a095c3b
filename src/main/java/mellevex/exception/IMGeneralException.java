package mellevex.exception;

/** An error shown to the user as a page: message, the page it happened on, title and back link. */
public class IMGeneralException extends IMException {

    public String page;
    public String title;
    public String backURL;

    public IMGeneralException(String message, String page, String title, String backURL) {
        super(message);
        this.page = page;
        this.title = title;
        this.backURL = backURL;
    }
}
