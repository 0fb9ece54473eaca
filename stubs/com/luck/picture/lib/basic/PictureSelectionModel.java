// Stand-in for PictureSelector v3 (com.luck.picture.lib), not served here: hands on to the system picker and a plain file copy.
package com.luck.picture.lib.basic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.style.PictureSelectorStyle;

import java.util.List;

/** The picker's settings; forResult opens the system picker for images. */
public final class PictureSelectionModel {
    static PictureSelectionModel last;

    private final Activity activity;
    final Context context;
    UriToFileTransformEngine sandboxEngine;
    CompressFileEngine compressEngine;
    private int maxSelectNum = 1;
    private boolean gif = true;

    /**
     * selectMimeType is ignored because forResult always asks for images, whereas PictureSelector
     * also honours video and audio types.
     */
    PictureSelectionModel(Activity activity, int selectMimeType) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    /**
     * This setter and most of those below only return this, because the system picker shows no
     * screen of the library's own, so engine, style, language, camera, preview and preselection
     * settings change nothing.
     */
    public PictureSelectionModel setImageEngine(ImageEngine engine) {
        return this;
    }

    public PictureSelectionModel setSelectorUIStyle(PictureSelectorStyle style) {
        return this;
    }

    public PictureSelectionModel setLanguage(int language) {
        return this;
    }

    public PictureSelectionModel isPageStrategy(boolean isPageStrategy) {
        return this;
    }

    public PictureSelectionModel setRecyclerAnimationMode(int animationMode) {
        return this;
    }

    public PictureSelectionModel isWithSelectVideoImage(boolean isWithVideoImage) {
        return this;
    }

    public PictureSelectionModel isMaxSelectEnabledMask(boolean isMaxSelectEnabledMask) {
        return this;
    }

    public PictureSelectionModel isAutomaticTitleRecyclerTop(boolean isAutomaticTitleRecyclerTop) {
        return this;
    }

    /**
     * Only whether the value is above 1 is used, to allow several picks, because the system picker
     * enforces no upper count as PictureSelector does.
     */
    public PictureSelectionModel setMaxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    public PictureSelectionModel setMinSelectNum(int minSelectNum) {
        return this;
    }

    public PictureSelectionModel setMaxVideoSelectNum(int maxVideoSelectNum) {
        return this;
    }

    public PictureSelectionModel setImageSpanCount(int imageSpanCount) {
        return this;
    }

    public PictureSelectionModel isEmptyResultReturn(boolean isEmptyResultReturn) {
        return this;
    }

    public PictureSelectionModel setSandboxFileEngine(UriToFileTransformEngine engine) {
        this.sandboxEngine = engine;
        return this;
    }

    public PictureSelectionModel setRequestedOrientation(int requestedOrientation) {
        return this;
    }

    public PictureSelectionModel isOriginalControl(boolean isOriginalControl) {
        return this;
    }

    public PictureSelectionModel setSelectionMode(int selectionMode) {
        return this;
    }

    public PictureSelectionModel isPreviewImage(boolean isPreviewImage) {
        return this;
    }

    public PictureSelectionModel isPreviewVideo(boolean isPreviewVideo) {
        return this;
    }

    public PictureSelectionModel isDisplayCamera(boolean isDisplayCamera) {
        return this;
    }

    public PictureSelectionModel isSelectZoomAnim(boolean isSelectZoomAnim) {
        return this;
    }

    public PictureSelectionModel setCompressEngine(CompressFileEngine engine) {
        this.compressEngine = engine;
        return this;
    }

    public PictureSelectionModel isGif(boolean isGif) {
        this.gif = isGif;
        return this;
    }

    public PictureSelectionModel isOpenClickSound(boolean openClickSound) {
        return this;
    }

    public PictureSelectionModel setSelectedData(List<LocalMedia> selectedList) {
        return this;
    }

    public void forResult(int requestCode) {
        last = this;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        if (!gif) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"});
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectNum > 1);
        activity.startActivityForResult(intent, requestCode);
    }
}
