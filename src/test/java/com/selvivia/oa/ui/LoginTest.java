package com.selvivia.oa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.selvivia.oa.AppTestCase;
import com.selvivia.oa.R;
import com.selvivia.oa.ui.more.ServerSettingActivity;
import com.selvivia.oa.util.SPDBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestCase {

	@Test
	public void launcherShowsServerFormThenLogin() throws Exception {
		ServerSettingActivity form = Robolectric.buildActivity(ServerSettingActivity.class).setup().get();
		assertEquals("http://mail.oaserver.example:8091",
				((EditText) form.findViewById(R.id.address_edt)).getText().toString());
		assertEquals(View.GONE, form.findViewById(R.id.title_left_btn).getVisibility());

		setServer();
		// a stored server: the launcher goes straight on to the login screen
		ServerSettingActivity again = Robolectric.buildActivity(ServerSettingActivity.class).setup().get();
		assertTrue(again.isFinishing());
		startedActivity(LoginActivity.class);
	}

	@Test
	public void loginStoresSessionAndOpensMainTabs() throws Exception {
		loginAsZhangsan();
		assertSessionOf(server, "zhangsan");
		assertEquals("zhangsan", SPDBHelper.getInstance().getString("account", null));
	}
}
