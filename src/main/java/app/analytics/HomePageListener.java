/*
 * Callback contract for home page display and for clicks on main page and side bar controls;
 * implementers provide every click handler, and only getHomePageName comes with a default.
 */
package app.analytics;

public interface HomePageListener {
    int PAGE_TYPE_STARTUP = 1;
    int PAGE_TYPE_RESUME = 2;

    void onShowHomePage(long timestamp, int pageType);

    /**
     * Delegates to AdNames.getAdTypeName, so PAGE_TYPE_STARTUP (1) yields "ad", PAGE_TYPE_RESUME
     * (2) yields "splash", and any other value an empty string.
     */
    default String getHomePageName(int pageType) {
        return AdNames.getAdTypeName(this, pageType);
    }

    void onShowSubscribePageForNewUser();

    void onOpenSideBar();

    void onClickMainPageServerList();

    /**
     * Source codes for onClickMainPageConnect; they share the values 1 and 2 with the page type
     * constants but form a separate code set.
     */
    int CONNECT_SOURCE_MAIN = 1;
    int CONNECT_SOURCE_LIST = 2;

    void onClickMainPageConnect(int connectSource);

    void onClickMainPage15MinBtn();

    void onClickMainPageAds2HBtn();

    void onClickMainPagePremium();

    void onClickMainPageSpecial();

    void onClickMainPageSupport();

    void onClickSideBarSignIn();

    void onClickSideBarPremium();

    void onShowTiktokListPageForNewUser();

    void onClickSideBarShare();

    void onClickSideBarInvite();

    void onClickSideBarRedeem();

    void onClickSideBarSetting();

    void onClickSideBarSupport();

    void onClickSideBarRestore();

    void onClickSideBarKillSwitch();

    void onClickSideBarProxy();

    void onClickSideBarProtocols();

    void onClickSideBarDevices();
}
