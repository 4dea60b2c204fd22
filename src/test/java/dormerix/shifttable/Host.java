package dormerix.shifttable;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stub.BackendServer;
import stub.CryptoProvider;

/** The host's part for tests and the start: what an installed app on a device has, never app behaviour. */
public final class Host {
	/** An ordinary self-signed certificate (CN=Host App), as any installed package carries. */
	static final String CERT = "308201763082011ca003020102020900a0e7d8b2e58192ea300a06082a8648ce3d040302302e31193017060355040a1310526f626f6c65637472696320486f73743111300f06035504031308486f7374204170703020170d3236313231303230333132365a180f32313236313131363230333132365a302e31193017060355040a1310526f626f6c65637472696320486f73743111300f06035504031308486f7374204170703059301306072a8648ce3d020106082a8648ce3d0301070342000487e40115a51e9a287f387cc7ade11a52386f5d056cae7b104eedec74075199374690c8194d6c32daf02392329140d6aee3de0b432222acee9c995a2e9909d9fba321301f301d0603551d0e0416041497d1b5ae52c1f10dc1694b764ecc3a7581038015300a06082a8648ce3d040302034800304502201d94bbcfec39c5749e0fdcfb739fc38171570b264b8d39400bbfc88e7081c019022100a9e8d95992643e39bf1cfe1c0680edef4084508267edced404f8d7c84d3d60a7";
	/**
	 * Static, so one stub serves every test and test class in the JVM. Tests that change its
	 * fields restore them.
	 */
	static BackendServer server;

	/** Registers the "Crypto" provider, starts the backend stub, mounts storage, grants permissions, signs the package. */
	public static Application prepare() {
		// Registered before anything asks for the "Crypto" provider.
		CryptoProvider.install();
		server();
		// Storage is mounted so code writing backups and screenshots to external storage finds it
		// available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_AUDIO);
		// The package's own signatures are replaced with CERT, so code that reads its signing
		// certificate gets exactly one.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] { new Signature(CERT) };
		return app;
	}

	/** Starts the backend stub once (127.0.0.1) and points the app at it; returns its URL. */
	public static synchronized String server() {
		// synchronized together with the null check means only one stub is ever started, even with
		// concurrent callers.
		if (server == null)
			server = BackendServer.start();
		// Both properties are set on every call, even when the stub was already running, and both
		// point at the same stub.
		System.setProperty("shifttable.server", server.url());
		System.setProperty("shifttable.updates", server.url());
		return server.url();
	}
}
