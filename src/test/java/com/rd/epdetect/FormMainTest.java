package com.rd.epdetect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormMainTest {
	@Test
	public void startShowsDisarmedThenArmDetects() {
		AppHost.prefs().commit();
		DetectorService service = AppHost.startService();
		formMain main = Robolectric.buildActivity(formMain.class).setup().get();
		TextView status = main.findViewById(R.id.txtStatus);
		AppHost.waitFor("registered", () -> service.mClients.size() == 1);
		assertEquals("Disarmed", status.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.control_panel_2).getVisibility());
		main.findViewById(R.id.btnArm).performClick();
		AppHost.waitFor("detecting", () -> status.getText().toString().equals("Detecting"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.control_panel_disarm).getVisibility());
		main.findViewById(R.id.btnDisarm).performClick();
		AppHost.waitFor("disarmed", () -> status.getText().toString().equals("Disarmed"));
	}
}
