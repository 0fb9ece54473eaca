package d6;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.connect.entity.BoostInfo;

/**
 * A named core as the manager holds it, wrapping the provider that does the work.
 */
public interface VpnDelegate extends ClashProvider {
    @Nullable
    BoostInfo getBoostInfo();

    Class<? extends ClashProvider> getImplClass();

    String name();

    int nextSessionId();

    @NonNull
    ClashProvider getWrapped();
}
