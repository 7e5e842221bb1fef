package com.dormerel.adultzero;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.dormerel.adultzero.common.Constant;
import com.dormerel.adultzero.common.PrefUtil;
import com.dormerel.adultzero.more.MoreActivity;
import com.dormerel.adultzero.net.LoadDataManager;
import com.dormerel.adultzero.update.CheckVersionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import stubserver.StubServer;

/**
 * The Android host for the app's tests: one stub server (stubs/server) per JVM on 127.0.0.1 with a
 * filled content folder, URLUtils pointed at it by the system property and Constant.URL_IP by the
 * app's own preference, then the app started from its launcher as a user would.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {
	/** Keeps the stub server out of Robolectric's per-config class copies, so every test talks to the one that serves. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("stubserver.").build();
		}
	}

	protected static final String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	protected static String serverUrl;
	private static final ProxySelector PROXIES = ProxySelector.getDefault();
	protected static File content;

	static {
		try {
			serverUrl = System.getProperty("adultzero.url");
			content = new File(System.getProperty("java.io.tmpdir"), "adultzero-content");
			if (serverUrl == null) {
				StubServer.fill(content);
				serverUrl = "http://127.0.0.1:" + StubServer.start(0, content).getAddress().getPort();
				System.setProperty("adultzero.url", serverUrl);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected Application app;
	protected HomeGroupActivity home;

	@Before
	public void setUpHost() {
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		app = RuntimeEnvironment.getApplication();
		// Each test is a fresh install: the app's own singletons must not keep the last test's context.
		ReflectionHelpers.setStaticField(PrefUtil.class, "preferences", null);
		ReflectionHelpers.setStaticField(LoadDataManager.class, "Instance", null);
		ReflectionHelpers.setStaticField(CheckVersionManager.class, "instance", null);
		delete(new File(Constant.ROOT_PATH));
		app.getSharedPreferences(Constant.SHAREPREF_NAME, 0).edit().putString(Constant.PREF_URL_IP_USE, serverUrl).commit();
	}

	@After
	public void restoreProxies() {
		ProxySelector.setDefault(PROXIES);
	}

	/**
	 * Until the test ends, sends the requests that match to a closed local port, as if their server had stopped, and
	 * the others for the fixed addresses of CommonUtil.changeUriIp to the stub server; returns that port.
	 */
	protected static int refuse(final Predicate<URI> requests) throws IOException {
		final int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		final Proxy closed = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
		final Proxy stub = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", URI.create(serverUrl).getPort()));
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(requests.test(uri) ? closed
						: String.valueOf(uri.getHost()).startsWith("203.0.113.") ? stub : Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		return port;
	}

	/** Starts HomeGroupActivity, grants both permissions and waits until the first tab shows. */
	protected HomeGroupActivity startApp() {
		ActivityController<HomeGroupActivity> controller = Robolectric.buildActivity(HomeGroupActivity.class).setup();
		home = controller.get();
		shadowOf(app).grantPermissions(PERMISSIONS);
		home.onRequestPermissionsResult(10, PERMISSIONS, new int[] { 0, 0 });
		waitFor(() -> home.findViewById(R.id.base_start_layout).getVisibility() == View.GONE);
		shadowOf(home.getLocalActivityManager().getCurrentActivity()).setParent(home);
		return home;
	}

	/** Opens a bottom tab as the user's tap does and returns the child screen it shows. */
	protected Activity tab(int barId) {
		home.findViewById(barId).performClick();
		idle();
		// LocalActivityManager's children know their parent on Android; Robolectric's shadow needs telling.
		Activity child = home.getLocalActivityManager().getCurrentActivity();
		shadowOf(child).setParent(home);
		return child;
	}

	/** Starts the activity that the app last asked for, as Android would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Class<T> cls) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(cls.getName()))
			throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + intent);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected MoreActivity more() {
		return (MoreActivity) tab(R.id.base_bar_more_layout);
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	protected static void tap(AdapterView<?> v, int position) {
		v.performItemClick(null, position, position);
		idle();
	}

	/** Taps a button of the dialog on top. */
	protected static void press(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for this long of real time, for background work that should change nothing. */
	protected static void idleFor(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; idle())
			Thread.sleep(20);
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out");
				Thread.sleep(20);
				idle();
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
