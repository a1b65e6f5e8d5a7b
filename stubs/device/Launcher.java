/*
 * Stand-in for the phone, which is not rebuilt: the program's start. Robolectric plays Android;
 * this launcher boots it, lets the manifest's application start, runs the chosen edition's
 * MainActivity and shows the top window in a desktop window, redrawn as the app draws. The mouse
 * touches the top window (the activity, or a dialog over it), Escape is Back and M is Menu.
 * Activities of the app that the app starts are run in turn; other intents and toasts are printed.
 *
 * Usage: Launcher full|free. The sandbox loads its own copies of non-JDK classes, so main() hands
 * the edition over through a system property and the window talks to the app through JDK types.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	private static final int PRESS = 0, DRAG = 1, RELEASE = 2, BACK = 3, MENU = 4, CHOSEN = 5, CLOSE = 6;

	/** Window events as {kind, x, y}, from the window's thread to the app's main thread. */
	private final BlockingQueue<int[]> events = new LinkedBlockingQueue<>();
	private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	private volatile BufferedImage screen;
	private JFrame frame;
	private Menu menu;
	private long downTime;
	private int toasts;

	public static void main(String[] args) {
		System.setProperty("device.edition", args.length > 0 ? args[0] : "full");
		// Robolectric's runner sets java.awt.headless; AWT keeps what it read first.
		java.awt.Toolkit.getDefaultToolkit();
		java.awt.GraphicsEnvironment.isHeadless();
		int failed = 0;
		for (Failure failure : JUnitCore.runClasses(Launcher.class).getFailures()) {
			System.err.println(failure.getTrace());
			failed++;
		}
		System.exit(failed == 0 ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String edition = "free".equals(System.getProperty("device.edition")) ? "free" : "core";
		activities.push(Robolectric.buildActivity(Class.forName("jp.lorsavo.bsspectrum." + edition + ".MainActivity")
				.asSubclass(Activity.class)).setup());
		SwingUtilities.invokeAndWait(this::openWindow);
		long last = System.nanoTime();
		while (!activities.isEmpty()) {
			for (int[] event = events.poll(30, java.util.concurrent.TimeUnit.MILLISECONDS); event != null; event = events.poll()) {
				handle(event);
			}
			long now = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			last = now;
			follow();
			if (!activities.isEmpty()) {
				draw();
			}
		}
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	private void openWindow() {
		frame = new JFrame("bs-spectrum (" + System.getProperty("device.edition") + ")");
		JPanel panel = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.drawImage(screen, 0, 0, null);
			}
		};
		View decor = activities.peek().get().getWindow().getDecorView();
		panel.setPreferredSize(new Dimension(decor.getWidth(), decor.getHeight()));
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				events.add(new int[] {PRESS, e.getX(), e.getY()});
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				events.add(new int[] {DRAG, e.getX(), e.getY()});
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				events.add(new int[] {RELEASE, e.getX(), e.getY()});
			}
		};
		panel.addMouseListener(mouse);
		panel.addMouseMotionListener(mouse);
		frame.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					events.add(new int[] {BACK, 0, 0});
				} else if (e.getKeyCode() == KeyEvent.VK_M) {
					events.add(new int[] {MENU, 0, 0});
				}
			}
		});
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				events.add(new int[] {CLOSE, 0, 0});
			}
		});
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.setResizable(false);
		frame.add(panel);
		frame.pack();
		frame.setVisible(true);
	}

	/** The dialog on top, or null when the top activity has none showing. */
	private static Dialog topDialog() {
		for (int i = ShadowDialog.getShownDialogs().size() - 1; 0 <= i; i--) {
			Dialog dialog = ShadowDialog.getShownDialogs().get(i);
			if (dialog.isShowing()) {
				return dialog;
			}
		}
		return null;
	}

	/** Where the dialog's window stands on the screen: centred, as the phone places it. */
	private static int[] dialogOrigin(View screenView, View dialogView) {
		return new int[] {(screenView.getWidth() - dialogView.getWidth()) / 2, (screenView.getHeight() - dialogView.getHeight()) / 2};
	}

	private void handle(int[] event) {
		Activity activity = activities.peek().get();
		Dialog dialog = topDialog();
		switch (event[0]) {
			case PRESS:
			case DRAG:
			case RELEASE:
				long now = SystemClock.uptimeMillis();
				if (event[0] == PRESS) {
					downTime = now;
				}
				int action = event[0] == PRESS ? MotionEvent.ACTION_DOWN : event[0] == DRAG ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
				View decor = activity.getWindow().getDecorView();
				float x = event[1], y = event[2];
				if (dialog != null) {
					int[] origin = dialogOrigin(decor, dialog.getWindow().getDecorView());
					x -= origin[0];
					y -= origin[1];
				}
				MotionEvent motion = MotionEvent.obtain(downTime, now, action, x, y, 0);
				if (dialog != null) {
					dialog.dispatchTouchEvent(motion);
				} else {
					activity.dispatchTouchEvent(motion);
				}
				motion.recycle();
				break;
			case BACK:
				if (dialog != null) {
					dialog.onBackPressed();
				} else {
					activity.onBackPressed();
				}
				break;
			case MENU:
				if (dialog == null) {
					menu = new RoboMenu(activity);
					activity.onCreateOptionsMenu(menu);
					String[] titles = new String[menu.size()];
					for (int i = 0; i < titles.length; i++) {
						titles[i] = menu.getItem(i).getTitle().toString();
					}
					SwingUtilities.invokeLater(() -> showMenu(titles));
				}
				break;
			case CHOSEN:
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(event[1]));
				break;
			case CLOSE:
				for (ActivityController<? extends Activity> controller : activities) {
					controller.get().finish();
				}
				break;
		}
	}

	private void showMenu(String[] titles) {
		JPopupMenu popup = new JPopupMenu();
		for (int i = 0; i < titles.length; i++) {
			int index = i;
			JMenuItem item = new JMenuItem(titles[i]);
			item.addActionListener(e -> events.add(new int[] {CHOSEN, index, 0}));
			popup.add(item);
		}
		popup.show(frame.getContentPane(), frame.getContentPane().getWidth() - popup.getPreferredSize().width, 0);
	}

	/** Does what the phone does after the app ran: starts, finishes and resumes activities, prints toasts. */
	private void follow() throws ClassNotFoundException {
		for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); intent != null;
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				activities.peek().pause();
				activities.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
			} else {
				System.out.println("Intent: " + intent.getAction() + " " + intent.getDataString());
			}
		}
		while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
			activities.pop().pause().stop().destroy();
			if (!activities.isEmpty() && !activities.peek().get().isFinishing()) {
				activities.peek().resume();
			}
		}
		for (; toasts < ShadowToast.shownToastCount(); toasts++) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** Draws the top activity, and the dialog over it, into the window. */
	private void draw() {
		View decor = activities.peek().get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = topDialog();
		if (dialog != null) {
			View dialogView = dialog.getWindow().getDecorView();
			int[] origin = dialogOrigin(decor, dialogView);
			canvas.drawARGB(0x80, 0, 0, 0);
			canvas.translate(origin[0], origin[1]);
			dialogView.draw(canvas);
		}
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
		bitmap.recycle();
		screen = image;
		frame.repaint();
	}
}
