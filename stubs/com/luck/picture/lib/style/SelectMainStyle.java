// Stand-in for PictureSelector v3 (com.luck.picture.lib), not served here: hands on to the system picker and a plain file copy.
package com.luck.picture.lib.style;

/**
 * Setters here only store their values: this stub has no getters and nothing reads the fields,
 * while the library's style class also has getters from which its picker screens take these
 * settings.
 */
public class SelectMainStyle {
    private boolean selectNumberStyle;
    private boolean previewSelectNumberStyle;
    private boolean previewDisplaySelectGallery;
    private int selectBackground;
    private int previewSelectBackground;
    private int selectNormalBackgroundResources;
    private int selectNormalTextColor;
    private int selectNormalText;
    private int adapterPreviewGalleryBackgroundResource;
    private int adapterPreviewGalleryItemSize;
    private int previewSelectText;
    private int previewSelectTextSize;
    private int previewSelectTextColor;
    private int previewSelectMarginRight;
    private int selectBackgroundResources;
    private int selectText;
    private int selectTextColor;
    private int mainListBackgroundColor;
    private boolean completeSelectRelativeTop;
    private boolean previewSelectRelativeBottom;
    private boolean adapterItemIncludeEdge;

    public void setSelectNumberStyle(boolean selectNumberStyle) {
        this.selectNumberStyle = selectNumberStyle;
    }

    public void setPreviewSelectNumberStyle(boolean previewSelectNumberStyle) {
        this.previewSelectNumberStyle = previewSelectNumberStyle;
    }

    public void setPreviewDisplaySelectGallery(boolean previewDisplaySelectGallery) {
        this.previewDisplaySelectGallery = previewDisplaySelectGallery;
    }

    public void setSelectBackground(int selectBackground) {
        this.selectBackground = selectBackground;
    }

    public void setPreviewSelectBackground(int previewSelectBackground) {
        this.previewSelectBackground = previewSelectBackground;
    }

    public void setSelectNormalBackgroundResources(int selectNormalBackgroundResources) {
        this.selectNormalBackgroundResources = selectNormalBackgroundResources;
    }

    public void setSelectNormalTextColor(int selectNormalTextColor) {
        this.selectNormalTextColor = selectNormalTextColor;
    }

    public void setSelectNormalText(int selectNormalText) {
        this.selectNormalText = selectNormalText;
    }

    public void setAdapterPreviewGalleryBackgroundResource(int adapterPreviewGalleryBackgroundResource) {
        this.adapterPreviewGalleryBackgroundResource = adapterPreviewGalleryBackgroundResource;
    }

    public void setAdapterPreviewGalleryItemSize(int adapterPreviewGalleryItemSize) {
        this.adapterPreviewGalleryItemSize = adapterPreviewGalleryItemSize;
    }

    public void setPreviewSelectText(int previewSelectText) {
        this.previewSelectText = previewSelectText;
    }

    public void setPreviewSelectTextSize(int previewSelectTextSize) {
        this.previewSelectTextSize = previewSelectTextSize;
    }

    public void setPreviewSelectTextColor(int previewSelectTextColor) {
        this.previewSelectTextColor = previewSelectTextColor;
    }

    public void setPreviewSelectMarginRight(int previewSelectMarginRight) {
        this.previewSelectMarginRight = previewSelectMarginRight;
    }

    public void setSelectBackgroundResources(int selectBackgroundResources) {
        this.selectBackgroundResources = selectBackgroundResources;
    }

    public void setSelectText(int selectText) {
        this.selectText = selectText;
    }

    public void setSelectTextColor(int selectTextColor) {
        this.selectTextColor = selectTextColor;
    }

    public void setMainListBackgroundColor(int mainListBackgroundColor) {
        this.mainListBackgroundColor = mainListBackgroundColor;
    }

    public void setCompleteSelectRelativeTop(boolean completeSelectRelativeTop) {
        this.completeSelectRelativeTop = completeSelectRelativeTop;
    }

    public void setPreviewSelectRelativeBottom(boolean previewSelectRelativeBottom) {
        this.previewSelectRelativeBottom = previewSelectRelativeBottom;
    }

    public void setAdapterItemIncludeEdge(boolean adapterItemIncludeEdge) {
        this.adapterItemIncludeEdge = adapterItemIncludeEdge;
    }
}
