package com.dev.app.wadi3.safi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.app.Dialog;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part of running the app under Robolectric as Android would, for the start and the
 * tests: it starts a launcher screen of the manifest; it creates the app's own services where the
 * app starts or binds them, hands them the started intents (onStartCommand; an IntentService works
 * on its own thread, which the host waits for) and the real binder (onBind); and it lets the app
 * settle. The media player is Robolectric's: every source plays for TRACK_MILLIS.
 * <p>
 * The start: {@code mvn -B -q test -Dtest=AppHost [-Dscreen=Audio477200]} starts the screen and writes
 * target/screenshots/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { AppHost.HostContext.class, AppHost.HostActivity.class })
public class AppHost
{
    static final int TRACK_MILLIS = 200000;

    private static final Map<String, Service> services = new HashMap<String, Service>();
    private static final List<IntentService> workers = new ArrayList<IntentService>();
    private static final Queue<Intent> started = new ConcurrentLinkedQueue<Intent>();
    private static PausedExecutorService background;
    private static int startId;

    @Test
    public void start() throws IOException
    {
        final String screen = System.getProperty("screen", "Audio477200");
        screenshot(launch(screen).get().getWindow().getDecorView(), screen + ".png");
    }

    /**
     * Starts the manifest's MAIN/LAUNCHER activity of that simple name as the launcher does, and lets
     * it settle.
     */
    static ActivityController<? extends Activity> launch(String screen)
    {
        return launch(screen, new Bundle());
    }

    /**
     * The same, with extras in the launching intent, as a shortcut or a notification gives them.
     */
    static ActivityController<? extends Activity> launch(String screen, Bundle extras)
    {
        services.clear();
        workers.clear();
        started.clear();
        // A launch starts as a fresh process does: no receivers of screens started before.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
        {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source)
            {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        final Application app = RuntimeEnvironment.getApplication();
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0))
        {
            if (info.activityInfo.name.endsWith("." + screen))
            {
                final Intent intent = Intent.makeMainActivity(new ComponentName(app, info.activityInfo.name))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(extras);
                final ActivityController<? extends Activity> controller =
                        Robolectric.buildActivity(load(info.activityInfo.name).asSubclass(Activity.class), intent)
                                .setup();
                settle();
                return controller;
            }
        }
        throw new IllegalArgumentException("no launcher activity " + screen);
    }

    /**
     * Runs what is due: the main looper, the background tasks and the services' workers, until
     * nothing is left.
     */
    static void settle()
    {
        for (int round = 0; round < 100; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            boolean ran = background.runAll() > 0;
            for (Intent intent = started.poll(); intent != null; intent = started.poll())
            {
                final Service service = serviceFor(intent);
                if (service != null)
                {
                    service.onStartCommand(intent, 0, ++startId);
                }
                ran = true;
            }
            for (IntentService worker : new ArrayList<IntentService>(workers))
            {
                shadowOf((Looper) ReflectionHelpers.getField(worker, "mServiceLooper")).idle();
                worker.onDestroy();
                workers.remove(worker);
                ran = true;
            }
            if (!ran && shadowOf(Looper.getMainLooper()).isIdle())
            {
                return;
            }
        }
        throw new IllegalStateException("the app does not settle");
    }

    static Bitmap screenshot(View view, String name) throws IOException
    {
        if (view.getWidth() == 0)
        {
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        final File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name)))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    /**
     * The app's running service of that class, null if none.
     */
    static <T extends Service> T service(Class<T> type)
    {
        return type.cast(services.get(type.getName()));
    }

    private static Class<?> load(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's own service that the manifest declares for the intent, created on first use.
     */
    private static Service serviceFor(Intent intent)
    {
        final Application app = RuntimeEnvironment.getApplication();
        final ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName))
        {
            return null;
        }
        final ServiceInfo declared = info.serviceInfo;
        final Class<? extends Service> type = load(declared.name).asSubclass(Service.class);
        if (IntentService.class.isAssignableFrom(type))
        {
            // As on Android, a started IntentService takes its intents one after another on its one
            // worker thread.
            for (IntentService running : workers)
            {
                if (running.getClass() == type)
                {
                    return running;
                }
            }
            final IntentService worker = (IntentService) Robolectric.buildService(type, intent).create().get();
            workers.add(worker);
            return worker;
        }
        Service service = services.get(declared.name);
        if (service == null)
        {
            service = Robolectric.buildService(type, intent).create().get();
            services.put(declared.name, service);
        }
        return service;
    }

    /**
     * Android hands a start to the service in a message of its own, after the app's code that asked for
     * it; settle does it here (building a service, as bindService does, idles the main looper, which
     * must not start another service in the middle of the app's code).
     */
    private static void deliver(Intent intent)
    {
        started.add(intent);
    }

    /**
     * Android's side of startService and bindService for the app's own services.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class HostContext extends ShadowContextImpl
    {
        @Implementation
        @Override
        protected ComponentName startService(Intent intent)
        {
            deliver(intent);
            return super.startService(intent);
        }

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent intent)
        {
            deliver(intent);
            return super.startForegroundService(intent);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
        {
            final Service service = serviceFor(intent);
            if (service != null)
            {
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        intent, new ComponentName(service, service.getClass()), service.onBind(intent));
            }
            return super.bindService(intent, connection, flags);
        }
    }

    /**
     * Android prepares a managed dialog each time it is shown; Robolectric only when it creates it.
     */
    @Implements(Activity.class)
    public static class HostActivity extends ShadowActivity
    {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args)
        {
            final Dialog created = getDialogById(id);
            if (created != null)
            {
                ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                        ClassParameter.from(Dialog.class, created), ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }

        /**
         * Android dismisses a managed dialog that is removed while it shows; Robolectric only
         * forgets it.
         */
        @Implementation
        @Override
        protected void removeDialog(int id)
        {
            final Dialog created = getDialogById(id);
            if (created != null)
            {
                created.dismiss();
            }
            super.removeDialog(id);
        }
    }
}
