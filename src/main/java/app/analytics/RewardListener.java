/*
 * Reward callback contract where implementers supply reward, and the default getters name entrance
 * and reward time codes through ResultEventNames.
 */
package app.analytics;

public interface RewardListener {
    int ENTRANCE_RESULT_PAGE = 0;
    int ENTRANCE_MAIN_CONNECT = 1;
    int ENTRANCE_MAIN_BAR = 2;
    int ENTRANCE_TIKTOK = 3;

    default String getRewardSourceName(int entrance) {
        return ResultEventNames.getResultPageName(this, entrance);
    }

    void reward(int rewardType, int rewardValue);

    /**
     * Reward time codes start at 0, so 0 names 15min rather than meaning none.
     */
    int REWARD_TIME_15MIN = 0;
    int REWARD_TIME_1H = 1;
    int REWARD_TIME_2H = 2;

    default String getRewardTypeName(int rewardType) {
        return ResultEventNames.getRewardTimeName(this, rewardType);
    }
}
