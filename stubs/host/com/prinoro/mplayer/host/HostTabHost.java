/*
 * Part of the host stand-in: Robolectric's own TabHost shadow keeps tabs in a list of its own and
 * never shows or hides their content. These shadows let Android's TabHost code run instead.
 */
package com.prinoro.mplayer.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class HostTabSpec {
    }
}
