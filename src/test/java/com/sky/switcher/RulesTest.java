package com.sky.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void themeColorsReadBothPaletteFormsAndRefuseOthers() throws Exception {
        assertEquals(0xCC204060, ThemeColors.parse("rgba(32,64,96,0.8)"));
        assertEquals(0xFF204060, ThemeColors.parse("#204060"));
        assertThrows(IllegalArgumentException.class, () -> ThemeColors.parse("rgba(300,0,0,1)"));
        assertThrows(IllegalArgumentException.class, () -> ThemeColors.parse("rgba(0,0,0,1.5)"));
        assertThrows(IllegalArgumentException.class, () -> ThemeColors.parse("#2040"));
        assertThrows(Exception.class, () -> new ThemeColors("{\"surface\":\"#204060\"}"));
    }

    private static List<String> ids(List<BadgeItem> items) {
        List<String> out = new ArrayList<>();
        for (BadgeItem item : items) out.add(item.id);
        return out;
    }

    @Test
    public void theMenuPutsFavouritesFirstThenUseOrTheLibraryOrder() {
        List<BadgeItem> items = new ArrayList<>();
        for (String id : new String[] {"a", "b", "c", "d"})
            items.add(new BadgeItem(id, id, "", "", "", "d".equals(id), false, ""));
        Map<String, Integer> order = Map.of("a", 2, "b", 0, "c", 1, "d", 3);
        Map<String, ListSorter.Score> use = Map.of("a", new ListSorter.Score(5, 9), "c", new ListSorter.Score(5, 12));
        assertEquals(List.of("d", "b", "c", "a"), ids(ListSorter.sort(items, order, use, false)));
        assertEquals(List.of("d", "c", "a", "b"), ids(ListSorter.sort(items, order, use, true)));
    }

    @Test
    public void anActiveTargetIsTheCurrentServerWithinTheAllowedOnes() {
        assertNull(LeaseValidator.checkActiveTarget("cn", List.of(), "cn", true));
        assertEquals("not_active", LeaseValidator.checkActiveTarget("global", List.of(), "cn", true));
        assertEquals("server_not_allowed", LeaseValidator.checkActiveTarget("cn", List.of("global"), "cn", true));
    }

    @Test
    public void theHeartbeatGoesStaleAndStops() {
        KeepAliveHealth.beat();
        assertEquals("running", KeepAliveHealth.status(null));
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(KeepAliveHealth.STALE_MS + 1));
        assertEquals("stale", KeepAliveHealth.status(null));
        assertEquals(KeepAliveHealth.STALE_MS + 1, KeepAliveHealth.lastAgeMs());
        KeepAliveHealth.stopped();
        assertEquals("stopped", KeepAliveHealth.status(null));
    }
}
