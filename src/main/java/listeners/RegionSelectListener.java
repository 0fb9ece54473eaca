package listeners;

import com.melnovio.common.line.RegionList;

/**
 * A screen that takes the region picked in a region sheet.
 */
public interface RegionSelectListener {
    void onRegionSelected(RegionList.Region region);
}
