package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.raldebex.lyon.R;
import com.raldebex.lyon.activity.MainActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the device: the start of the app here. Robolectric, the app's host, launches
 * MainActivity with the club server's stand-in running, and the text that the screen shows is
 * printed. Run: mvn test -Dtest=Start [-Dstub.data=another data file]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Runs the main looper until the condition holds, ten seconds at most. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Launches MainActivity and returns what its screen shows once it is loaded. */
	public static String screen() throws Exception {
		final TextView text = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.text);
		until(() -> text.length() > 0);
		return text.getText().toString();
	}

	@Test
	public void start() throws Exception {
		ClubServer server = new ClubServer(System.getProperty("stub.data", "stubs/data.txt"));
		server.start();
		try {
			System.out.println(screen());
		} finally {
			server.stop();
		}
	}
}
