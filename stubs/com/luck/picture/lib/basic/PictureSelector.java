// Stand-in for PictureSelector v3 (com.luck.picture.lib), not served here: hands on to the system picker and a plain file copy.
package com.luck.picture.lib.basic;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;

public final class PictureSelector {
    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    public PictureSelectionModel openGallery(int selectMimeType) {
        return new PictureSelectionModel(activity, selectMimeType);
    }

    /**
     * The picked items of a result from forResult: each is copied through the sandbox engine and
     * compressed through the compress engine that the last forResult was given.
     */
    public static ArrayList<LocalMedia> obtainSelectorList(Intent data) {
        ArrayList<LocalMedia> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        PictureSelectionModel model = PictureSelectionModel.last;
        Context context = model == null ? null : model.context;
        for (Uri uri : uris) {
            LocalMedia media = new LocalMedia();
            media.setPath(uri.toString());
            // realPath is the URI's path part, not a file on disk as PictureSelector gives.
            media.setRealPath(uri.getPath());
            if (context != null) {
                media.setMimeType(context.getContentResolver().getType(uri));
                if (model.sandboxEngine != null) {
                    // The engines run while the result is read, not before it is delivered as in
                    // PictureSelector, so an engine that calls back later fills the item after the
                    // list is returned.
                    model.sandboxEngine.onUriToFileAsyncTransform(context, uri.toString(), media.getMimeType(),
                            (src, path) -> media.setAvailablePath(path));
                }
                if (model.compressEngine != null) {
                    ArrayList<Uri> source = new ArrayList<>();
                    source.add(uri);
                    model.compressEngine.onStartCompress(context, source, (src, path) -> {
                        media.setCompressPath(path);
                        media.setCompressed(path != null);
                    });
                }
            }
            result.add(media);
        }
        return result;
    }
}
