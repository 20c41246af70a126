/*
 * Covers publishing from a web page. A DidPublishAnswer page event opens PublishActivity for
 * result with request code 21, and the stored HTML content is split into edit blocks. openPublish
 * builds the page, fires the event, and builds the publish screen from the captured intent,
 * keeping page, request and screen in fields. With answerid 3 the post goes out and the page
 * reloads on RESULT_OK. With answerid 10 the screen instead hands its content, image and flags to
 * the next-step page through a Jockey trigger. A third test reaches an empty publish screen from
 * the circle tab's title bar.
 */
package com.lab.web.activity.publish;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lab.web.MyApplication;
import com.lab.web.StandInTest;
import com.lab.web.activity.BaseActivity;
import com.lab.web.activity.MainMultiActivity;
import com.lab.web.common.Constants;
import com.tonglu.lab.yitaitai.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The page's DidPublishAnswer opens PublishActivity; 下一步 posts the answer or goes on to the question page. */
public class PublishJobsTest extends StandInTest {
	private BaseActivity page;
	/**
	 * Kept so the publish result can be delivered back to the page that started it.
	 */
	private IntentForResult opened;
	private PublishActivity publish;

	@Before
	public void login() {
		MyApplication.getInstance().getSpUtil().setUserId("1001");
	}

	/**
	 * answerid selects the flow, and tagEnd closes the img tag differently per test; both forms
	 * must parse the same way.
	 */
	private void openPublish(int answerid, String tagEnd) throws Exception {
		page = Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("url", "topic/detail")).setup().get();
		String img = Constants.apiRoot + "files/u1002.png";
		// The content is text, a line break, an image under the API root, then text with an HTML
		// entity, which makes three blocks.
		pageEvent(page.getCurWebView().getRefreshableView(), "DidPublishAnswer-topic/detail", Map.of("answerid", answerid,
				"TopicId", "T1", "content", "第一段<br><img src=\"" + img + "\"" + tagEnd + "第二段 &amp; 完"));
		opened = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(21, opened.requestCode);
		publish = Robolectric.buildActivity(PublishActivity.class, opened.intent).setup().get();
		// The blocks are checked only after the latest dialog has closed.
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		ViewGroup blocks = (ViewGroup) ((ViewGroup) publish.findViewById(R.id.rich_edit)).getChildAt(0);
		assertEquals(3, blocks.getChildCount());
		// The entity is decoded, so "&amp;" shows as "&".
		assertEquals("第二段 & 完", ((TextView) blocks.getChildAt(2)).getText().toString());
	}

	@Test
	public void answerIsPostedAndPageReloads() throws Exception {
		openPublish(3, " alt=\"\">");
		// Records the reload count so exactly one more reload can be checked.
		int reloads = shadowOf(page.getCurWebView().getRefreshableView()).getReloadInvocations();
		publish.findViewById(R.id.right_txt).performClick();
		idleUntil(publish::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
		// The page reloads only once it receives the result, which the test hands over itself.
		shadowOf(page).receiveResult(opened.intent, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertEquals(reloads + 1, shadowOf(page.getCurWebView().getRefreshableView()).getReloadInvocations());
	}

	@Test
	public void questionGoesToNextStepPage() throws Exception {
		openPublish(10, " />"); // the stored markup closes its img tag as " />"
		File pic = new File(Constants.baseRoot + "/cache/pick.png");
		// Downloads a real picture into the cache to serve as the valid pick.
		try (InputStream in = new URL(Constants.apiRoot + "files/u1003.png").openStream()) {
			Files.write(pic.toPath(), in.readAllBytes());
		}
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a file that is no picture decodes to nothing, as on a device
		File bad = new File(Constants.baseRoot + "/cache/bad.png");
		// Three bytes that are no picture, for the first, failing pick.
		Files.write(bad.toPath(), new byte[] {1, 2, 3});
		publish.findViewById(R.id.image).performClick();
		IntentForResult pick = shadowOf(publish).getNextStartedActivityForResult();
		shadowOf(publish).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
		View progress = publish.findViewById(R.id.image_upload_progress);
		// Even for the bad file, the progress view is hidden once the attempt ends, followed by
		// the reselect toast.
		idleUntil(() -> progress.getVisibility() == View.GONE);
		assertEquals("请重新选择图片！", ShadowToast.getTextOfLatestToast());
		publish.findViewById(R.id.image).performClick();
		pick = shadowOf(publish).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(publish).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		// Posting while an upload runs is refused with a toast, and the screen stays open for the
		// later post.
		publish.findViewById(R.id.right_txt).performClick(); // while the picture uploads
		assertEquals("图片上传中，请稍后！", ShadowToast.getTextOfLatestToast());
		idleUntil(() -> progress.getVisibility() == View.GONE);
		TextView anonymity = publish.findViewById(R.id.anonymity);
		// Anonymity toggles on; the label then offers to cancel it, and the payload carries
		// IsAnonymity true.
		anonymity.performClick();
		assertEquals("取消匿名", anonymity.getText().toString());

		publish.findViewById(R.id.right_txt).performClick();
		// In the question flow nothing is posted; the next-step page opens with the topic id in
		// its url.
		Intent next = shadowOf(publish).getNextStartedActivity();
		assertEquals("search/searchaddpd?topicid=T1", next.getStringExtra("url"));
		BaseActivity nextPage = Robolectric.buildActivity(BaseActivity.class, next).setup().get();
		WebView web = nextPage.getCurWebView().getRefreshableView();
		// Finishing the page load schedules the trigger; idling 100 ms lets it run and load its
		// javascript url.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://web.example/search/searchaddpd?topicid=T1");
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		String sent = shadowOf(web).getLastLoadedUrl();
		// The payload is JSON with "=" and "&" written as unicode escapes, so the expected
		// fragments are escaped the same way.
		assertTrue(sent, sent.startsWith("javascript:Jockey.trigger(\"DepictIndexNextStep-search/searchaddpd?topicid\\u003dT1\""));
		// The fragments are both text blocks, the original image, the uploaded image's files/up
		// path, the anonymity flag, the topic and relationtype 100.
		for (String part : new String[] {"第一段", "第二段 \\u0026amp; 完", "u1002.png", "\"MediaSrc\":\"files/up", "\"IsAnonymity\":true",
				"\"TopicId\":\"T1\"", "\"relationtype\":100"}) {
			assertTrue(part, sent.contains(part));
		}
	}

	@Test
	public void circleTitleOpensEmptyPublish() {
		MainMultiActivity main = Robolectric.buildActivity(MainMultiActivity.class, new Intent().putExtra("index", 1)).setup().get();
		ViewGroup title = (ViewGroup) ((ViewGroup) main.findViewById(R.id.base_title_container)).getChildAt(0);
		((ViewGroup) title.getChildAt(0)).getChildAt(0).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PublishActivity.class.getName(), intent.getComponent().getClassName());
		PublishActivity empty = Robolectric.buildActivity(PublishActivity.class, intent).setup().get();
		// Without answer extras the screen is in question mode, and its button reads "下一步".
		assertEquals("下一步", ((TextView) empty.findViewById(R.id.right_txt)).getText().toString());
	}
}
