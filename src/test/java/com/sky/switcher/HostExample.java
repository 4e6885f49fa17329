package com.sky.switcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does the host app's part under Robolectric. It creates an Activity of the host
 * package, hands the module its instance, forwards the activity hooks and calls the bridge methods
 * of the calls file (-Dcalls=..., each {"method": name, "args": {...}}), printing each reply.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls", "examples/calls.json"))),
                StandardCharsets.UTF_8));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup().visible().windowFocusChanged(true);
        SkyAndroidSwitch module = new SkyAndroidSwitch();
        module.mUniSDKInstance = new UniModule.Instance(controller.get());
        module.onActivityResume();
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            List<Object> replies = Collections.synchronizedList(new ArrayList<>());
            UniJSCallback callback = replies::add;
            Method method = null;
            for (Method candidate : SkyAndroidSwitch.class.getMethods())
                if (candidate.getName().equals(call.getString("method")) && candidate.isAnnotationPresent(UniJSMethod.class)) method = candidate;
            if (method == null) { System.out.println(call.getString("method") + " -> no such bridge method"); continue; }
            Object[] args = new Object[method.getParameterCount()];
            for (int p = 0; p < args.length; p++)
                args[p] = method.getParameterTypes()[p] == UniJSCallback.class ? callback : call.getJSONObject("args");
            method.invoke(module, args);
            boolean answers = Arrays.asList(method.getParameterTypes()).contains(UniJSCallback.class);
            for (long end = System.currentTimeMillis() + 10_000; answers && replies.isEmpty() && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            System.out.println(call.getString("method") + " -> " + (answers ? (replies.isEmpty() ? "(no reply)" : JSON.toJSONString(replies.get(0))) : "(sent)"));
        }
        controller.pause().stop();
        module.onActivityStop();
        controller.destroy();
        module.onActivityDestroy();
    }
}
