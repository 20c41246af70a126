/*
 * Starts the remark screen directly with the extras the contact profile uses. It checks that an
 * empty remark keeps the screen open, while a filled one is saved, toasted and returned under
 * "remark" with RESULT_OK.
 */
package com.lab.web.activity.circle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lab.web.MyApplication;
import com.lab.web.StandInTest;
import com.tonglu.lab.yitaitai.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The remark screen, started as the contact profile starts it (request 13, "userId" and "name"). */
public class PersonalRemarkJobTest extends StandInTest {
	@Test
	public void saveRemark() {
		MyApplication.getInstance().getSpUtil().setUserId("1001");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalRemarkActivity.class);
		intent.putExtra("userId", "1002");
		intent.putExtra("name", "老张");
		PersonalRemarkActivity remark = Robolectric.buildActivity(PersonalRemarkActivity.class, intent).setup().get();
		EditText edit = (EditText) remark.findViewById(R.id.personal_remark_name);
		assertEquals("老张", edit.getText().toString());

		// An empty remark is refused, so the screen stays open.
		edit.setText("");
		remark.findViewById(R.id.right_txt).performClick();
		assertFalse(remark.isFinishing());

		edit.setText("张哥");
		remark.findViewById(R.id.right_txt).performClick();
		// Saving completes later; the screen finishes only once the save has succeeded.
		idleUntil(remark::isFinishing);
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(remark).getResultCode());
		assertEquals("张哥", shadowOf(remark).getResultIntent().getStringExtra("remark"));
	}
}
