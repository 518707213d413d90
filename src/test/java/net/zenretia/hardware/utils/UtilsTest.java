/*
 * Checks that Utils.is3288Box matches the Build model set through Robolectric's ShadowBuild
 * exactly, case included.
 */
package net.zenretia.hardware.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void is3288BoxOnlyForTheModelRk3288Box() {
        ShadowBuild.setModel("rk3288_box");
        assertTrue(Utils.is3288Box());
        // Differs only in letter case, so it must not match.
        ShadowBuild.setModel("RK3288_BOX");
        assertFalse(Utils.is3288Box());
    }
}
