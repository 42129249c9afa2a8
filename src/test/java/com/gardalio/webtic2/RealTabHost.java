package com.gardalio.webtic2;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty shadows that take the place of Robolectric's own TabHost shadows, so that the real
 * TabHost builds and draws its tab indicators.
 */
public class RealTabHost {

    /**
     * Extends ShadowViewGroup to keep the shadow hierarchy; with no methods here, TabHost's real
     * code runs.
     */
    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }
}
