package com.telsavia.droidcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    final Context context = RuntimeEnvironment.getApplication();

    static AdapterFactory<String> factory(ListenableFuture<String> future) {
        return new AdapterFactory<String>() {
            @Override
            public boolean canHandle(AdRequestInfo request, AdController controller) {
                return controller.settings != null;
            }

            @Override
            public ListenableFuture<String> createAdapter(AdRequestInfo request, AdController controller) {
                return future;
            }
        };
    }

    static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void adapterWrapperTransformsOnlyASucceededFuture() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        ResultTransform<String, Integer> length = s -> {
            calls.incrementAndGet();
            return s.length();
        };
        AdController controller = new AdController();
        AdapterWrapper<String, Integer> ok = new AdapterWrapper<>(factory(Futures.immediateFuture("adapter")), length);
        assertEquals(7, (int) ok.createAdapter(new AdRequestInfo(), controller).get());
        assertFalse(ok.canHandle(new AdRequestInfo(), controller));

        IllegalStateException failure = new IllegalStateException("no adapter");
        AdapterWrapper<String, Integer> failed =
                new AdapterWrapper<>(factory(Futures.immediateFailedFuture(failure)), length);
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> failed.createAdapter(new AdRequestInfo(), controller).get());
        assertSame(failure, e.getCause());
        assertEquals(1, calls.get());
    }

    @Test
    public void adapterErrorHandlerLogsTheAdapterName() {
        assertEquals(null, new AdapterErrorHandler("banner").apply(new Exception()));
        new AdapterErrorHandler(null).apply(new Exception());
        assertTrue(logged("Error calling adapter: banner"));
        assertTrue(logged("Error calling adapter: null"));
    }

    static final class Displayer implements AdDisplayer {
        final List<List<String>> shown = new ArrayList<>();
        int opened;

        @Override
        public void display(Context context, List<String> entries) {
            shown.add(entries);
        }

        @Override
        public void display() {
            opened++;
        }
    }

    @Test
    public void adLoadedListenerDisplaysOnlyWhenSettingsAreOn() {
        AdController controller = new AdController();
        Displayer displayer = new Displayer();
        AdLoadedListener listener = new AdLoadedListener(context, controller, displayer);
        listener.onAdLoaded();
        controller.settings = new AdSettings();
        listener.onAdLoaded();
        assertTrue(displayer.shown.isEmpty());

        controller.settings.enabled = true;
        listener.onAdLoaded();
        controller.settings.entry = "https://ads.example/entry";
        listener.onAdLoaded();
        assertEquals(Arrays.asList(Collections.emptyList(), Collections.singletonList("https://ads.example/entry")),
                displayer.shown);
        listener.onAdOpened(context);
        assertEquals(1, displayer.opened);
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    @Test
    public void metadataForwarderForwardsWhileTheHubHasADelegate() {
        AtomicInteger changes = new AtomicInteger();
        AdMetadataHub hub = new AdMetadataHub();
        MetadataListenerForwarder forwarder = new MetadataListenerForwarder(hub, changes::incrementAndGet);
        forwarder.onAdMetadataChanged();
        assertEquals(0, changes.get());
        hub.delegate = new Object();
        forwarder.onAdMetadataChanged();
        assertEquals(1, changes.get());

        new MetadataListenerForwarder(hub, () -> sneakyThrow(new RemoteException("gone"))).onAdMetadataChanged();
        assertTrue(logged("#007 Could not call remote method."));
    }

    @Test
    public void viewHierarchyHasOneEntryPerAncestor() throws Exception {
        FrameLayout root = new FrameLayout(context);
        LinearLayout row = new LinearLayout(context);
        root.addView(row);
        FrameLayout target = new FrameLayout(context);
        row.addView(new TextView(context));
        row.addView(target);
        RequestHolder holder = new RequestHolder();

        ViewHierarchyResult result = new ViewHierarchyCollector(
                new TaskExecutor(Executors.newSingleThreadExecutor()), context, holder, target)
                .collectViewHierarchy().get();
        List<Parcelable> entries = result.viewHierarchy;
        assertEquals(2, entries.size());
        assertEquals(LinearLayout.class.getName(), ((Bundle) entries.get(0)).getString("type"));
        assertEquals(1, ((Bundle) entries.get(0)).getInt("index_of_child"));
        assertEquals(FrameLayout.class.getName(), ((Bundle) entries.get(1)).getString("type"));
        assertEquals(0, ((Bundle) entries.get(1)).getInt("index_of_child"));
        assertSame(context, result.context);
    }

    @Test
    public void stringSupplierGivesTheUserAgent() {
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        assertEquals("Dalvik/2.1.0 (Linux; U; Android 15)", StringSupplier.create().get());
    }

    static final class Loader implements JsEngineLoader {
        final int state;
        final List<JsSource> loaded = new ArrayList<>();

        Loader(int state) {
            this.state = state;
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public void load(JsSource source) {
            loaded.add(source);
        }
    }

    @Test
    public void jsEngineLoadsOnlyWhenTheLoaderAllows() {
        List<JsSource> inWebView = new ArrayList<>();
        JsEngine engine = new JsEngine(inWebView::add);
        engine.state = 5;
        JsSource source = new JsSource();
        for (int refused : new int[] { -1, 1 }) {
            new JsEngineInitializer(engine, new Loader(refused), source).onComplete(new EngineRequest(), null);
        }
        assertEquals(5, engine.state);
        assertTrue(inWebView.isEmpty());

        Loader loader = new Loader(2);
        new JsEngineInitializer(engine, loader, source).onComplete(new EngineRequest(), null);
        assertEquals(0, engine.state);
        assertEquals(Collections.singletonList(source), inWebView);
        assertEquals(Collections.singletonList(source), loader.loaded);
        assertSame(loader, engine.loader);
    }

    @Test
    public void adRequestHolderReadsHeadersOnceAndInitialisesItsTask() {
        AdRequest request = new AdRequest();
        request.headers.put("User-Agent", "droidcam");
        Executor executor = MoreExecutors.directExecutor();
        AdRequestHolder holder = new AdRequestHolder(request, executor);
        request.headers.put("Cookie", "later");

        assertEquals(Collections.singletonMap("User-Agent", "droidcam"), holder.headers);
        RequestTask task = holder.newTask();
        assertSame(holder, task.holder);
        assertEquals(holder.headers, task.headers);
    }

    static final class RenderedAd extends CustomRenderedAdStub {
        final List<String> calls = new ArrayList<>();
        AdCallback callback;

        @Override
        public String getType() {
            return "native";
        }

        @Override
        public String getContent() {
            return "<b>ad</b>";
        }

        @Override
        public void setCallback(AdCallback callback) {
            this.callback = callback;
        }

        @Override
        public void recordClick() {
            calls.add("click");
        }

        @Override
        public void recordImpression() {
            calls.add("impression");
        }
    }

    static final String DESCRIPTOR = "com.google.android.gms.ads.internal.customrenderedad.client.ICustomRenderedAd";

    /** A transaction through the binder; its reply's string, or null, or "refused". */
    static String transact(RenderedAd ad, int code, String descriptor, AdCallback.Stub callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            if (callback != null) data.writeStrongBinder(callback);
            if (!ad.transact(code, data, reply, 0)) return "refused";
            reply.setDataPosition(0);
            reply.readException();
            return reply.dataAvail() > 0 ? reply.readString() : null;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Test
    public void customRenderedAdAnswersCodesOneToFiveThroughItsBinder() throws Exception {
        RenderedAd ad = new RenderedAd();
        AdCallback.Stub callback = new AdCallback.Stub() {
            @Override
            public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
                return false;
            }
        };
        assertEquals("native", transact(ad, 1, DESCRIPTOR, null));
        assertEquals("<b>ad</b>", transact(ad, 2, DESCRIPTOR, null));
        transact(ad, 3, DESCRIPTOR, callback);
        assertSame(callback, ad.callback);
        transact(ad, 4, DESCRIPTOR, null);
        transact(ad, 5, DESCRIPTOR, null);
        assertEquals(Arrays.asList("click", "impression"), ad.calls);

        assertEquals("refused", transact(ad, 6, DESCRIPTOR, null));
        assertThrows(SecurityException.class, () -> transact(ad, 1, "another.Interface", null));
    }

    @Test
    public void adLoaderFactoryBuildsANewLoaderEachGet() {
        Executor executor = MoreExecutors.directExecutor();
        ConfigHolder config = new ConfigHolder();
        AdLoaderFactory factory = new AdLoaderFactory(() -> context, () -> executor, () -> config,
                AdapterMap::new, Scheduler::new, MetadataHolder::new);
        AdLoader first = (AdLoader) factory.get();
        AdLoader second = (AdLoader) factory.get();
        assertNotSame(first, second);
        assertSame(context, first.context);
        assertSame(executor, first.executor);
        assertSame(config, second.config);
        assertNotSame(first.adapters, second.adapters);
    }

    @Test
    public void adSettingsAreWrittenUnderTheReadersKeys() {
        Bundle bundle = new Bundle();
        new AdSettingsBundle(2, true, false, 80, 1, 30, 0.5f, true).writeToBundle(bundle);
        assertEquals(2, bundle.getInt("am"));
        assertTrue(bundle.getBoolean("ma"));
        assertFalse(bundle.getBoolean("sp", true));
        assertEquals(80, bundle.getInt("muv"));
        assertEquals(1, bundle.getInt("rm"));
        assertEquals(30, bundle.getInt("riv"));
        assertEquals(0.5f, bundle.getFloat("android_app_volume"), 0f);
        assertTrue(bundle.getBoolean("android_app_muted"));
    }

    @Test
    public void nonComparableRefusesEqualsAndHashCode() {
        NonComparable value = new NonComparable();
        assertThrows(NoSuchMethodError.class, () -> value.equals(value));
        assertThrows(NoSuchMethodError.class, value::hashCode);
    }
}
