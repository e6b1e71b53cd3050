package com.sellevel.orgenremix.altamusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part under Robolectric, which records startService without running it: runs each
 * started service, one instance per class as Android keeps it, and waits on the main looper
 * while the services' worker threads do their work.
 */
final class Host
{
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * Starts as a new process would: Robolectric keeps static fields from test to test, so the
     * local broadcast manager, the registered cache maps and the current playlists are dropped.
     */
    Host()
    {
        try
        {
            for (Class<?> owner : new Class<?>[] {LocalBroadcastManager.class, AudioCacheService.class})
            {
                Field field = owner.getDeclaredField((owner == AudioCacheService.class) ? "cacheMaps" : "mInstance");
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
        Audioplayer_1622735737_420650993a_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1622735740_e555e8826e_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1622735740_f1e4eee848_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1622736607_aacae5edfd_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
    }

    /**
     * Collects the local broadcasts of these actions.
     */
    List<Intent> listen(String... actions)
    {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Starts the recorded services, and those that they start, until none is left.
     */
    void runStartedServices()
    {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            start(intent);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent)
    {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null)
        {
            try
            {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    /**
     * Waits on the main looper for the next service the app starts, and takes its intent.
     */
    Intent nextStartedService()
    {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        await(() -> app.peekNextStartedService() != null, false);
        return app.getNextStartedService();
    }

    void await(BooleanSupplier done)
    {
        await(done, true);
    }

    /**
     * Runs services and the main looper until done holds, for ten seconds at most.
     */
    private void await(BooleanSupplier done, boolean runServices)
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            if (runServices)
            {
                runStartedServices();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
