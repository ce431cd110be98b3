package com.mivorio.dev137436.app443465;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Each call to a() logs one app_launch event that carries the package name.
 */
final class Analytics$1 implements com.flurry.android.b {
        @Override
        public final void a() {
            a.a("package_name", "com.mivorio.dev137436.app443465");
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev137436.app443465");
            a.a("app_launch", params);
        }
    }
