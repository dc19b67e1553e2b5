package com.dratavex.react.module;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModulesPackageTest {
    @Test
    public void givesEachModuleUnderItsJavaScriptName() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        List<String> names = new ArrayList<>();
        for (NativeModule module : new ModulesPackage().createNativeModules(context)) {
            names.add(module.getName());
        }
        assertEquals(Arrays.asList("CommonUtilManager", "RNTConfigManager", "PushNotification", "SmsModule",
                "SpaceModule", "RNOss"), names);
    }
}
