/*
 * Checks the practical-skills flow: the skill list shows its rows, tapping one starts the web page
 * activity on that skill's URL, and the page at that URL, fetched through the app's HttpChannel
 * from the server Stub starts, holds the skill's heading. A second test checks that the agreement
 * link on the registration form starts the same web activity with the agreement URL passed as the
 * EXTRA_URL extra.
 */
package com.zl.ksassist;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.zl.ksassist.activity.expskill.ExpSkillActivity;
import com.zl.ksassist.activity.expskill.WebViewAvtivity;
import com.zl.ksassist.activity.regist.RegistActivity;
import com.zl.ksassist.network.http.HttpChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J37: 实践技能 lists the skills (started with a bare intent, as the home grid cell 0 starts it); a skill opens
 * WebViewAvtivity on its page, which the stand-in server serves; the agreement links of the registration form too.
 */
@RunWith(RobolectricTestRunner.class)
public class SkillsTest {

    @Test
    public void skillOpensItsPage() throws Exception {
        // The server must be running before the page is fetched at the end.
        Stub.server();
        ExpSkillActivity skills = Robolectric.buildActivity(ExpSkillActivity.class).setup().get();
        ListView list = skills.findViewById(R.id.lv_practice);
        // The whole screen text is compared in order, back button and title included, so an added
        // or reordered skill fails here.
        assertEquals(List.of("返回", "实践技能", "无菌技术", "静脉输液", "心肺复苏"), Screen.texts(skills.getWindow().getDecorView()));
        // Row 1 is the second skill, whose title and page the rest of the test expects.
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(skills).getNextStartedActivity();
        // Robolectric only records the start, so the recorded intent is replayed into a new
        // activity.
        WebViewAvtivity web = Robolectric.buildActivity(WebViewAvtivity.class, intent).setup().get();
        assertTrue(Screen.texts(web.getWindow().getDecorView()).contains("静脉输液"));
        String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals("https://www.exam-assist.example/customMade/expSkill2.html", url);
        // Opening the loaded URL through HttpChannel routes it to the server started above.
        HttpURLConnection page = HttpChannel.open(url);
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h3>静脉输液</h3>"));
        }
    }

    @Test
    public void registrationLinksOpenTheAgreement() {
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        // tap climbs from the link text to its nearest clickable parent before clicking.
        Screen.tap(regist.getWindow().getDecorView(), "《用户协议》");
        Intent intent = shadowOf(regist).getNextStartedActivity();
        assertEquals(WebViewAvtivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://www.exam-assist.example/customMade/userAgreement.html", intent.getStringExtra("EXTRA_URL"));
    }
}
