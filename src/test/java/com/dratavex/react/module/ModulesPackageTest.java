/*
 * Checks that the package hands React Native its modules under the exact names JavaScript uses, in
 * the order they are created, by building them through a JsHost.
 */
package com.dratavex.react.module;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ModulesPackageTest {
    @Test
    public void givesEachModuleUnderItsJavaScriptName() {
        assertEquals(Arrays.asList("CommonUtilManager", "RNTConfigManager", "PushNotification", "SmsModule",
                "SpaceModule", "RNOss"), new JsHost().modules.stream().map(NativeModule::getName).toList());
    }
}
