package com.mirodor.classmate.jx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.mirodor.classmate.jx.common.RequestServerUtils;
import com.mirodor.classmate.jx.vo.UserInfo;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tauth.Tencent;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests: a server on 127.0.0.1 that the URL settings point at, answering each path with
 * what the test gives and keeping the query it got; the app's process-wide state reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	protected HttpServer server;
	protected String url;
	protected final Map<String, byte[]> answers = new ConcurrentHashMap<String, byte[]>();
	protected final Map<String, Map<String, String>> asked = new ConcurrentHashMap<String, Map<String, String>>();

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
			asked.put(path, query);
			byte[] body = answers.get(path);
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		RequestServerUtils.WX_API_URL = url;
		RequestServerUtils.SERVER_URL = url;
		com.tencent.connect.UserInfo.GRAPH_URL = url;
		UserInfo.getInstance().clear();
		Tencent.createInstance("YOUR_QQ_APP_ID", app).logout(app);
		MyApplication.setCheckedUpdate(true);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	protected void answer(String path, String body) throws Exception {
		answers.put(path, body.getBytes("UTF-8"));
	}

	protected void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Lets worker threads run and the paused main looper handle what they posted, until done. */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
