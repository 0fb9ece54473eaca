/*
 * Maps the ConnectListener source codes 1 to 4 to entrance event labels, and any other code,
 * including 0, to an empty string. The listener parameter is not read, so the result depends only
 * on the code.
 */
package app.analytics;

public final class HomeEntranceNames {

    public static String getHomeEntranceName(ConnectListener connectListener, int entrance) {
        switch (entrance) {
            case ConnectListener.CONNECT_SOURCE_HOME_PAGE:
                return "home_page_entrance";
            case ConnectListener.CONNECT_SOURCE_SCROLL_UP:
                return "scroll_up_entrance";
            case ConnectListener.CONNECT_SOURCE_RETRY:
                return "retry_entrance";
            case ConnectListener.CONNECT_SOURCE_SERVER_LIST:
                return "server_list_entrance";
            default:
                return "";
        }
    }
}
