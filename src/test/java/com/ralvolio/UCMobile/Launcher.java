package com.ralvolio.UCMobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.ralvolio.UCMobile.screens.ScrNwPeople;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start command: the stand-in server and ActivityMain in Robolectric, its host.
 * Signs in as the data file's first user, prints the texts of each screen and writes a picture of
 * the sign-in screen to target/start.png and of the people screen to target/screen.png where Robolectric's native graphics load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Launcher
{
	@Test
	public void run() throws Exception
	{
		AppHarness h = AppHarness.start();
		try {
			h.await(ScrStart.class, 5000);
			System.out.println("SCREEN ScrStart: " + h.texts());
			picture(h.activity.getWindow().getDecorView(), "target/start.png");
			ucserver.Directory.Mailbox user = h.server.directory().mailboxes.get(0);
			List<EditText> edits = h.views(EditText.class);
			edits.get(0).setText(user.number);
			edits.get(1).setText(user.password);
			h.click("Log in");
			h.await(ScrNwPeople.class, 20000);
			h.pump(() -> false, 500);
			System.out.println("SCREEN ScrNwPeople: " + h.texts());
			picture(h.activity.getWindow().getDecorView(), "target/screen.png");
		} finally {
			h.stop();
		}
	}

	private static void picture(View v, String file)
	{
		try {
			Bitmap bmp = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(bmp));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("PICTURE " + file);
		} catch (Throwable ex) {
			System.out.println("No picture (native graphics not loaded here): " + ex);
		}
	}
}
