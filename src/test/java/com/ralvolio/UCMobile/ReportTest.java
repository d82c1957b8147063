package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import com.esna.log.UcLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/** The diagnostics report of the settings' debug section (job 12). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ReportTest
{
	private AppHarness h;

	@Before
	public void setUp() throws Exception
	{
		h = AppHarness.start();
		// UcLog's disk backend is made once per process (by whichever thread logs first, threads
		// of earlier tests too), but each test has its own files folder: make it in this one.
		java.lang.reflect.Field disk = UcLog.class.getDeclaredField("disk");
		disk.setAccessible(true);
		disk.set(null, null);
		UcLog.init(RuntimeEnvironment.getApplication(), "iLinkPro");
	}

	@After
	public void tearDown()
	{
		h.stop();
	}

	@Test
	public void sendLogsOffersTheZippedLogThroughTheLogsProvider() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		h.await(ScrStart.class, 5000);
		h.clickMenu("Settings");
		for (CheckBox c : h.views(CheckBox.class))
			if ("Write logs".contentEquals(c.getText()))
				c.setChecked(true);
		h.rt.uiStackBackPressed();
		h.signInAs200();
		h.clickMenu("Settings");
		h.click("Send logs");
		h.pump(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);

		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.ralvolio.UCMobile.logs/logs/report.zip", uri.toString());
		// The provider's files-path "logs" is the app's files/logs folder.
		try (InputStream in = new FileInputStream(new File(app.getFilesDir(), "logs/report.zip")); ZipInputStream zip = new ZipInputStream(in)) {
			assertEquals("iLinkPro.log", zip.getNextEntry().getName());
			String log = new String(zip.readAllBytes());
			assertTrue(log.contains("Logged in + initialized"));
		}
	}
}
