/*
 * Callback contract for connection attempts: click, success, failure, cancel and a backup check,
 * plus a default that names the connect source code.
 */
package app.analytics;

import androidx.core.util.Pair;

import com.melnovio.common.connect.entity.BoostInfo;

import java.util.List;
import java.util.Map;

public interface ConnectListener {
    /**
     * Source codes passed as the entrance of connectClicked; HomeEntranceNames labels 1 to 4 and
     * turns any other value into an empty string.
     */
    int CONNECT_SOURCE_HOME_PAGE = 1;
    int CONNECT_SOURCE_SERVER_LIST = 2;
    int CONNECT_SOURCE_SCROLL_UP = 3;
    int CONNECT_SOURCE_RETRY = 4;

    void connectClicked(int entrance, String serverName);

    void connectSuccess(String serverName);

    void connectFailed(String error, String serverName);

    /**
     * Overload of connectFailed that carries an int count in place of a server name.
     */
    void connectFailed(String error, int times);

    void connectCancelled();

    void onCheckNetBackup(int count, int test0, String ip, List<Pair<Integer, Long>> pairList,
                          BoostInfo boostInfo, int index, Map<BoostInfo, Integer> countMap);

    /**
     * Naming goes to HomeEntranceNames, which does not read the listener argument.
     */
    default String getConnectSourceName(int mEntrance) {
        return HomeEntranceNames.getHomeEntranceName(this, mEntrance);
    }
}
