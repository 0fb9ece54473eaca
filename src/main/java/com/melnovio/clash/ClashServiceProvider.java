package com.melnovio.clash;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.ext.clock.ClockController;
import com.github.kr328.clash.core.bridge.ClashException;
import com.github.kr328.clash.service.expose.ClashKt;
import com.github.kr328.clash.service.expose.ServiceClock;
import com.github.kr328.clash.service.expose.ServiceProvider;
import com.github.kr328.clash.service.expose.TrafficRecorder;
import com.github.kr328.clash.service.model.Profile;
import com.github.kr328.clash.service.store.ServiceProfileStore;
import com.github.kr328.clash.service.store.ServiceStore;
import com.github.kr328.clash.service.util.BroadcastSender;
import com.melnovio.common.connect.vpn.KeyValueStoreProvider;

import common.AppGlobals;
import profile.ImportedProfile;
import profile.ProfileFile;
import profile.ProfileProvider;
import profile.ProfileStore;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Profiles are never saved or listed here. The save and change callbacks do nothing, and
 * queryFiles always returns an empty list.
 */
public class ClashServiceProvider implements ServiceProvider, ProfileProvider {

    public static final String PROFILE_DATA_KEY = "profile_data";

    private volatile VpnStatsRecorder controller;

    private static void stopClashService(Context context) {
        ClashKt.stopService(context);
    }

    @Override
    public ServiceClock createClock(final Context context) {
        // The callback given to the clock controller calls stopClashService with this same
        // context.
        return new ExposeDelegate(ClockController.ClockGeneratorHolder.getGenerator().create(context, () -> stopClashService(context)));
    }


    @NonNull
    @Override
    public ProfileStore createStore(@NonNull Context context, boolean readOnly) {
        // Profile data is kept in a MmkvStore under PROFILE_DATA_KEY, and readOnly is passed
        // through unchanged.
        return new ServiceProfileStore(new ServiceStore(new MmkvStore(PROFILE_DATA_KEY)), readOnly);
    }

    @Override
    public void saveProfile(@NonNull Context context, @NonNull ImportedProfile listener) {

    }

    @NonNull
    @Override
    public List<ProfileFile> queryFiles(@NonNull Context context, @NonNull UUID uuid) {
        return Collections.emptyList();
    }

    @Override
    public void onProfileChanged(@NonNull Context context, boolean pendingChange, String currProfileName, String nextProfileName) {

    }

    @Nullable
    @Override
    public ImportedProfile queryProfile(@NonNull Context context, @NonNull UUID uuid) {
        // Any uuid yields a profile. The name is the selected profile only when uuid equals the
        // service store's active profile, and empty otherwise. Lookup errors are reported, not thrown.
        String profileName = null;
        try {
            UUID pfUuid = ProfileStoreManager.getInstance().getServiceStore().getActiveProfile();
            if (uuid.equals(pfUuid)) {
                profileName = ProfileStoreManager.getInstance().getSelectedProfileName();
            }
        } catch (Throwable ex) {
            reportError(ex);
        }
        if (null == profileName) profileName = "";
        return new ImportedProfile(uuid, profileName, Profile.Type.File, "", 0L, System.currentTimeMillis());
    }

    @Override
    public void reportError(Throwable throwable) {
        // The Java stack trace and, for a ClashException, the native trace are joined into one
        // text.
        StringWriter stringWriter = new StringWriter();
        PrintWriter pw = new PrintWriter(stringWriter);
        throwable.printStackTrace(pw);
        Throwable cause = throwable;
        if (cause instanceof ClashException) {
            String nativeTrace = ((ClashException) cause).getNativeStacktrace();
            if (!TextUtils.isEmpty(nativeTrace)) {
                stringWriter.append(System.lineSeparator()).append(nativeTrace);
            }
        }
        String trace = stringWriter.toString();
        String id = UUID.randomUUID().toString();
        String keyData = "c.addons.extras.err.dat";
        // These keys are fixed, so each report overwrites the previous id and trace. The intent
        // carries only the id and key names; the trace itself travels through the store.
        KeyValueStoreProvider.getInstance().putString("c.addons.extras.err.id", id);
        KeyValueStoreProvider.getInstance().putString(keyData, trace);
        // Dispatch failures are swallowed so they never escape reportError.
        try {
            BroadcastSender.sendSelf(AppGlobals.INSTANCE.getContext(), new Intent("tik.internal.actions.process.error")
                    .putExtra("extra.err.id", id)
                    .putExtra("extra.err.id.key", "c.addons.extras.err.id")
                    .putExtra("extra.err.content.key", keyData)
            );
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onProfileUpdated(@NonNull Context context, boolean pendingChange, @NonNull UUID uuid, String currProfileName, String nextProfileName) {

    }

    @Override
    public TrafficRecorder createTrafficRecorder(Service clashVPNService) {
        // One recorder per provider instance, created on first call. The volatile field plus the
        // class lock keep the double-checked creation to a single recorder.
        if (controller == null) {
            synchronized (ClashServiceProvider.class) {
                if (controller == null) controller = new VpnStatsRecorder();
            }
        }
        return controller;
    }

    @Override
    public ProfileProvider getProfileProvider(Context context) {
        return this;
    }

    @Override
    public void onFilesChanged(@NonNull Context context, @NonNull UUID uuid, List<String> list) {
    }

}
