package com.sellevel.orgenremix.altamusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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
     * Runs services and the main looper until done holds, for ten seconds at most.
     */
    void await(BooleanSupplier done)
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            runStartedServices();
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
