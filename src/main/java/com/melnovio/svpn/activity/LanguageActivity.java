/*
 * Shows a list of language rows, checks the row matching the language saved in AppConfigManager,
 * and switches the app language when a row is tapped. Each click handler passes a two-letter code
 * to switchLanguage. switchLanguage saves the code, builds a Locale from it, hands that Locale to
 * ActivityUtils, LocaleManager and NetWorkSpeedUtils, and then relaunches MainActivity in a fresh
 * task. The views must be bound in onCreate before checkCurrentLanguage runs, because that method
 * calls setCheck on the bound fields.
 */
package com.melnovio.svpn.activity;

import android.content.Intent;
import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.util.ActivityUtils;
import com.melnovio.common.LocaleManager;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.utils.NetWorkSpeedUtils;
import com.melnovio.common.view.SettingItemView;
import com.melnovio.svpn.R;

import java.util.Locale;

public class LanguageActivity extends BaseActivity {

    @BindView(R.id.setting_english)
    SettingItemView settingEnglish;
    @BindView(R.id.setting_france)
    SettingItemView settingFrance;
    @BindView(R.id.setting_de)
    SettingItemView settingDe;
    @BindView(R.id.setting_spanish)
    SettingItemView settingSpanish;
    @BindView(R.id.setting_portu)
    SettingItemView settingPortu;
    @BindView(R.id.setting_alabo)
    SettingItemView settingAlabo;
    @BindView(R.id.setting_posh)
    SettingItemView settingPosh;
    @BindView(R.id.setting_russian)
    SettingItemView settingRussian;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        // Binding must follow setContentView so the ids exist, and precede checkCurrentLanguage,
        // whose setCheck calls would otherwise hit unset fields.
        ButterKnife.bind(this);
        checkCurrentLanguage();
    }

    @Override
    protected boolean isDarkMode() {
        return true;
    }

    /**
     * 设置页面语言的选中状态
     */
    private void checkCurrentLanguage() {
        String language = AppConfigManager.getInstance().getSelectLanguage();
        // The default label shares the English branch, so any saved code not listed here, for
        // example "it", marks the English row.
        switch (language) {
            case "en":
            default:
                // 英语
                settingEnglish.setCheck(true);
                break;
            case "fr":
                // 法语
                settingFrance.setCheck(true);
                break;
            case "de":
                // 德语
                settingDe.setCheck(true);
                break;
            case "es":
                // 西班牙语
                settingSpanish.setCheck(true);
                break;
            case "pt":
                // 葡萄牙语
                settingPortu.setCheck(true);
                break;
            case "ar":
                // 阿拉伯语
                settingAlabo.setCheck(true);
                break;
            case "fa":
                // 波斯语
                settingPosh.setCheck(true);
                break;
            case "ru":
                // 俄语
                settingRussian.setCheck(true);
                break;
        }
    }

    /**
     * 切换语言
     *
     * @param language 语言
     */
    private void switchLanguage(String language) {

        // The code is saved before the locale is applied so later getSelectLanguage reads see it.
        // The Locale built just below has only a language part: "pt" gives language pt with no
        // country.
        AppConfigManager.getInstance().setSelectLanguage(language);
        
        // 根据设置的语言，对应开启要生效的语言的locale
        Locale locale = new Locale(language);
        // 更新当前应用的语言
        ActivityUtils.updateLocale(locale);
        LocaleManager.sendLanguageChange(getApplicationContext(), locale);
        NetWorkSpeedUtils.getInstance().setLocale(locale);

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity in the current task, this one
        // included, so MainActivity starts as the only screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        
    }

    // 英语
    @OnClick(R.id.setting_english)
    public void onSettingEnglishClicked() {
        // Each handler's code matches one case in checkCurrentLanguage, so the tapped row becomes
        // the checked row the next time this screen opens.
        switchLanguage("en");

    }

    // 法语
    @OnClick(R.id.setting_france)
    public void onSettingFranceClicked() {
        switchLanguage("fr");
    }

    // 德语
    @OnClick(R.id.setting_de)
    public void onSettingDeClicked() {
        switchLanguage("de");
    }

    // 西班牙语
    @OnClick(R.id.setting_spanish)
    public void onSettingSpanishClicked() {
        switchLanguage("es");
    }

    // 葡萄牙语
    @OnClick(R.id.setting_portu)
    public void onSettingPortuClicked() {
        switchLanguage("pt");
    }

    // 阿拉伯语
    @OnClick(R.id.setting_alabo)
    public void onSettingAlaboClicked() {
        switchLanguage("ar");
    }

    // 波斯语
    @OnClick(R.id.setting_posh)
    public void onSettingPoshClicked() {
        switchLanguage("fa");
    }

    // 俄语
    @OnClick(R.id.setting_russian)
    public void onSettingRussianClicked() {
        switchLanguage("ru");
    }
}
