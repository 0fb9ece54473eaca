/*
 * Label lookups for RewardListener: reward time codes 0 to 2 and reward entrance codes 0 to 3.
 * Unmatched codes give an empty string, and the listener argument is not read.
 */
package app.analytics;

public final class ResultEventNames {

    /**
     * For example, REWARD_TIME_1H (1) gives "1h", while 3 gives an empty string.
     */
    public static String getRewardTimeName(RewardListener listener, int type) {
        switch (type) {
            case RewardListener.REWARD_TIME_15MIN:
                return "15min";
            case RewardListener.REWARD_TIME_1H:
                return "1h";
            case RewardListener.REWARD_TIME_2H:
                return "2h";
            default:
                return "";
        }
    }

    /**
     * Entrance 0 is the result page, so an int left at 0 still resolves to result_page rather than
     * an empty string.
     */
    public static String getResultPageName(RewardListener listener, int entrance) {
        switch (entrance) {
            case RewardListener.ENTRANCE_RESULT_PAGE:
                return "result_page";
            case RewardListener.ENTRANCE_MAIN_CONNECT:
                return "main_page_connect";
            case RewardListener.ENTRANCE_MAIN_BAR:
                return "main_page_bar";
            case RewardListener.ENTRANCE_TIKTOK:
                return "tiktok_page";
            default:
                return "";
        }
    }
}
