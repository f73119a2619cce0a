package ir.evlarix.myapplication.helpers;

/**
 * The server's addresses. BaseUrl points at this machine, where the stub server listens.
 */
public class UrlHelper {
    public static final String BaseUrl = "http://127.0.0.1:8765/";
    public static final String Api = BaseUrl + "api";
    public static final String FormsLists = BaseUrl + "FormsLists";
}
