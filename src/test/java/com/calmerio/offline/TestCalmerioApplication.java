package com.calmerio.offline;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.calmerio.offline.stubs.AndroidKeyStoreProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric creates this in place of the manifest's CalmerioApplication. It does what the device
 * does before the app's own onCreate, which runs in the super call: the Android Keystore exists and
 * androidx.startup has initialised WorkManager. The libraries' static caches are reset, since one
 * sandbox serves many applications.
 */
public class TestCalmerioApplication extends CalmerioApplication {
    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Robolectric can't tell WorkManager which process is the app's own
        Configuration configuration = new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(this, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        super.onCreate();
    }
}
