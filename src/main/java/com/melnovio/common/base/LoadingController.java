package com.melnovio.common.base;

/**
 * 统一loading异步任务的明确性
 */
public interface LoadingController {

    /**
     * 显示loading
     *
     * @param text         显示文本
     * @param isCancelable 是否可取消
     */
    public void loading(String text, boolean isCancelable);


    /**
     * Hides the loading started by loading().
     */
    public void stopLoading();
}
