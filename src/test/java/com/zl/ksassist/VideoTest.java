/*
 * Walks the video path from HomeActivity through VideoCategoryInfoActivity and VideoListActivity
 * to VideoPlayActivity. Each screen is built with Robolectric from the intent the previous one
 * started. The helpers videoTab(), videoList() and tapVideo() chain into each other and poll with
 * Stub.await before they assert. copy() gives the file that the player keeps for row 0. The paid
 * right that one test sets through StubServer is reset after every test by unpaid().
 */
package com.zl.ksassist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.zl.ksassist.activity.category.CategoryInfo;
import com.zl.ksassist.activity.category.VideoCategoryInfoActivity;
import com.zl.ksassist.activity.category.VideoListActivity;
import com.zl.ksassist.activity.home.FragmentVideo;
import com.zl.ksassist.activity.home.HomeActivity;
import com.zl.ksassist.activity.regist.ValidateBuyActivity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.video.DownloadManager;
import com.zl.ksassist.video.VideoPlayActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J32: the 视频 tab updates the video library from the server, lists categories and videos, checks the right
 * (unpaid: buy or free demo), plays, keeps a copy of a played full video and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * This runs after every test, so a paid right for video10:1101 set by one test does not carry
     * into a later test in the same run.
     */
    @After
    public void unpaid() {
        StubServer.setPaid("video10:1101", false);
    }

    /** Home → 视频 tab → its row; returns the screen it opens after the library update. */
    private static Intent videoTab() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screen.tap(home.getWindow().getDecorView(), "视频");
        // Only the FragmentVideo among the attached fragments gets a click on row 0, and the cast
        // expects that fragment's root view to be a ListView.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentVideo) {
                shadowOf((ListView) f.getView()).performItemClick(0);
            }
        }
        // peekNextStartedActivity is polled because, unlike getNextStartedActivity, it leaves the
        // intent in place for the return at the end of this helper.
        Stub.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        // Any dialog still open at this point fails the helper, so every caller also proves that
        // none was raised, failedUpdateStillOpensTheList included.
        assertNull(Screen.dialog());
        return shadowOf(home).getNextStartedActivity();
    }

    /** The category screen, then its leaf category 内科护理学精讲 → the video list. */
    private static VideoListActivity videoList() {
        VideoCategoryInfoActivity categories = Robolectric.buildActivity(VideoCategoryInfoActivity.class, videoTab()).setup().get();
        ExpandableListView tree = categories.findViewById(R.id.lv_practice);
        // The tree fills in asynchronously. Two groups are expected, and their names are texts 1
        // to 3 of the window, right after 视频课程.
        Stub.await(() -> tree.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals(List.of("视频课程", "基础护理学精讲", "内科护理学精讲"), Screen.texts(categories.getWindow().getDecorView()).subList(1, 4));
        tree.expandGroup(0);
        assertEquals("给药", ((CategoryInfo) tree.getExpandableListAdapter().getChild(0, 1)).getName());
        // Group 0 was expanded just above, so group 1 now sits after group 0's children in the
        // flat list. Its position is therefore computed with getFlatListPosition and not taken as
        // 1. Clicking this leaf category starts VideoListActivity.
        tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
        Intent intent = shadowOf(categories).getNextStartedActivity();
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        // The list fills asynchronously too, and exactly two videos are expected before any test
        // works with it.
        Stub.await(() -> ((ListView) list.findViewById(R.id.lv_practice)).getAdapter().getCount() == 2);
        return list;
    }

    /** Taps a video, waits for the unpaid dialog and presses one of its buttons. */
    private static void tapVideo(VideoListActivity list, int position, int button) {
        shadowOf((ListView) list.findViewById(R.id.lv_practice)).performItemClick(position);
        Stub.await(() -> Screen.dialog() != null && Screen.texts(Screen.top(list)).contains("没有视频权限，是否购买？"));
        assertTrue(Screen.texts(Screen.top(list)).containsAll(List.of("立即购买", "免费试看")));
        ((AlertDialog) Screen.dialog()).getButton(button).performClick();
        // Idling the main looper runs what the button click posted, so the activity it starts is
        // recorded before the caller reads it.
        ShadowLooper.idleMainLooper();
    }

    /** Where the player keeps its copy of 慢性阻塞性肺疾病 (row 0). */
    private static File copy() {
        // The path comes from the app's own DownloadManager for id v1101, so the tests check the
        // same file that the player writes and that 删除 removes.
        return new File(DownloadManager.instance(MainApplication.getContext()).localPath("v1101"));
    }

    @Test
    public void unpaidOffersBuyOrDemo() throws Exception {
        Stub.bank();
        VideoListActivity list = videoList();
        // After the update, six category-list rows of proType 10 must have a full.mp4 link under
        // video/1101/10/.
        assertEquals("6", MainApplication.getDb().get_table("select count(*) from tCateList A, tCate B where A.cateId = B.cateId and B.proType = 10"
                + " and A.appVideo like 'https://app.exam-service.example/video/1101/10/%/full.mp4'").rows.get(0)[0]);
        // populateItems creates the ListView's row views, so their texts appear in the window's
        // text list that the next line checks.
        shadowOf((ListView) list.findViewById(R.id.lv_practice)).populateItems();
        assertEquals(List.of("返回", "内科护理学精讲", "慢性阻塞性肺疾病", "高血压病人的护理"), Screen.texts(list.getWindow().getDecorView()));

        // The positive button (立即购买) must start ValidateBuyActivity. The negative button (免费试看)
        // must start the player.
        tapVideo(list, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ValidateBuyActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        tapVideo(list, 0, DialogInterface.BUTTON_NEGATIVE);
        Intent play = shadowOf(list).getNextStartedActivity();
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
        // The unpaid demo plays the server's demo.mp4 link for v1101, not full.mp4.
        assertEquals("https://app.exam-service.example/video/1101/10/v1101/demo.mp4", shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath());
        assertTrue(Screen.texts(player.getWindow().getDecorView()).contains("免费试看"));
        assertFalse(copy().exists());  // a demo is not kept
    }

    @Test
    public void paidPlayKeepsACopyThatIsPlayedNextAndCanBeDeleted() throws Exception {
        Stub.bank();
        StubServer.setPaid("video10:1101", true);
        VideoListActivity list = videoList();
        ListView lv = list.findViewById(R.id.lv_practice);
        File copy = copy();
        // Row 0 is played twice. On i = 0 the player must open the full.mp4 link. On i = 1, once
        // the copy exists, it must open copy.getPath() instead.
        for (int i = 0; i < 2; i++) {
            shadowOf(lv).performItemClick(0);
            Stub.await(() -> shadowOf(list).peekNextStartedActivity() != null);
            VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
            assertEquals(i == 0 ? "https://app.exam-service.example/video/1101/10/v1101/full.mp4" : copy.getPath(),
                    shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath());
            // This wait at the end of the first round is what guarantees that the second round
            // finds the kept file.
            Stub.await(copy::exists);
        }
        assertTrue(new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8).contains("stand-in video v1101 full"));

        shadowOf(lv).populateItems();
        // With a copy on disk, a 删除 text appears right after 慢性阻塞性肺疾病 and before the next title.
        assertEquals(List.of("返回", "内科护理学精讲", "慢性阻塞性肺疾病", "删除", "高血压病人的护理"), Screen.texts(list.getWindow().getDecorView()));
        // Tapping 删除 opens a confirmation dialog. Its positive button, followed by idling the
        // looper, must remove the file.
        Screen.tap(list.getWindow().getDecorView(), "删除");
        ((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(copy.exists());
        // The rows are laid out again, so the check sees the list as it stands after the deletion,
        // now without 删除.
        shadowOf(lv).populateItems();
        assertFalse(Screen.texts(list.getWindow().getDecorView()).contains("删除"));
    }

    @Test
    public void failedUpdateStillOpensTheList() {
        Subject subject = Stub.bank();
        // The test expects a current subject id of "0" to make the library update fail. videoTab()
        // must still see VideoCategoryInfoActivity started, with no dialog open.
        subject.setId("0");
        MainApplication.getInstance().saveCurrentSubject(subject);
        assertEquals(VideoCategoryInfoActivity.class.getName(), videoTab().getComponent().getClassName());
    }
}
