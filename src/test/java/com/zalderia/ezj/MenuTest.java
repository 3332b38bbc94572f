/*
 * Robolectric tests that drive the home screen's left menu, its message polling, the avatar
 * change, the about screen and the right menu. Results are checked on screen, in the app's SQLite
 * tables and on the server at MyApp.serverUrl. Each test runs between Host.start and Host.stop,
 * and the relaunch tests call that pair mid-test before rebuilding the home through launch(). A
 * screen never starts the next activity by itself: next() pops the intent the shadow recorded and
 * the test builds the following activity from it. Background work is awaited with Host.waitFor and
 * Host.advance, and http() reads or seeds server state from outside the app.
 */
package com.zalderia.ezj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderia.ezj.adapter.MessageAdapter;
import com.zalderia.ezj.ui.LoginActivity;
import com.zalderia.ezj.ui.fragment.LeftFragment;
import com.zalderia.ezj.ui.fragment.MainUIActivity;
import com.zalderia.ezj.ui.mainframe.SlidingMenu;
import com.zalderia.ezj.utils.DatabaseHelper;
import com.zalderia.ezj.utils.MyApp;
import com.zalderia.ezj.welcome.MainActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The left menu logged in and out, sound, messages, avatar, about and the right menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Minimal value for the home's "init" extra, a JSON object whose data member is empty; the
     * about test passes a fuller one that carries a versionNum.
     */
    private static final String INIT = "{\"data\":{}}";
    /**
     * Milliseconds in a day, 24 × 3600 × 1000 = 86,400,000, kept as a long so that products such
     * as -6 * DAY cannot overflow int.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Controller of the home most recently built by openHome or launch. Each of them replaces it,
     * and tests pause, resume, stop and destroy that home through it.
     */
    private ActivityController<MainUIActivity> ctl;

    @Before public void setUp() { Host.start(); }
    @After public void tearDown() { Host.stop(); }

    @Test
    public void menuFollowsLoginAndOpensTheUsersScreens() {
        MainUIActivity home = openHome(INIT);
        // While logged out, every entry, the header included, leads to LoginActivity. Entry 0 is
        // the header, and the second loop pairs entries 1 to 5 with opens.
        int[] entries = {R.id.p_login_layout, R.id.left_me, R.id.left_demand, R.id.p_yue_layout, R.id.p_yue_imagelayout, R.id.p_msg_layout};
        for (int id : entries) {
            home.findViewById(id).performClick();
            // opened() pops the queued intent, so each click's intent is checked once and cannot
            // carry over into the next iteration.
            assertEquals(LoginActivity.class.getName(), opened(home));
        }
        click(home, R.id.p_login_layout);
        // next(home) is the LoginActivity intent queued by the header tap, so the login runs as if
        // the menu had started it.
        logIn(next(home), "13800000001");
        // The header labels are checked only after this pause and resume, which is where the test
        // expects the menu to pick up the new session.
        ctl.pause().resume();
        assertEquals("张三", text(home, R.id.p_name_text));
        assertEquals("200", text(home, R.id.p_yue_text));
        // The wide spaces inside the label are part of the expected text. The provider test
        // expects a different label with the same spacing.
        assertEquals("钱        包", text(home, R.id.p_pay_text));
        assertEquals("我的订单", text(home, R.id.p_demand_text));
        // The header avatar counts as loaded once its bitmap is 96 pixels wide, the width every
        // test here expects of the stored avatar.
        Host.waitFor(() -> width(home.findViewById(R.id.p_ico_pic)) == 96);
        MyApp.Address = "北京市朝阳区建国路93号";
        // MyApp.Address is set directly, with no user action, so the label can only change if the
        // menu copies it on its own within 1000 ms of test time.
        Host.advance(1000);
        assertEquals("北京市朝阳区建国路93号", text(home, R.id.p_loc_text));
        // Paired by index with entries[i + 1]: me, orders, the two balance entries (both open
        // BalanceActivity) and messages.
        Class<?>[] opens = {MeActivity.class, DemandActivity.class, BalanceActivity.class, BalanceActivity.class, MessageActivity.class};
        for (int i = 0; i < opens.length; i++) {
            home.findViewById(entries[i + 1]).performClick();
            assertEquals(opens[i].getName(), opened(home));
        }
    }

    @Test
    public void restoredProviderSessionIsRefreshedFromTheServer() {
        // The provider logs in only so that the session is written. The home this builds is
        // dropped at the restart.
        loggedInHome("13900000001");
        Host.stop();
        Host.start(); // a new process: the session comes back from data.db, the balance only from the server
        MainUIActivity home = launch();
        assertEquals("王师傅", text(home, R.id.p_name_text));
        // The provider sees the withdraw and work-order labels instead of the customer's wallet
        // and order labels.
        assertEquals("提        现", text(home, R.id.p_pay_text));
        assertEquals("我的工单", text(home, R.id.p_demand_text));
        Host.waitFor(() -> "50".equals(text(home, R.id.p_yue_text)));
    }

    @Test
    public void soundChoiceHoldsAfterANewLaunch() {
        MainUIActivity home = launch();
        ImageView icon = home.findViewById(R.id.p_sound_image);
        // From the default, one tap turns the sound off, and MyApp.sound, row 1 of the sound table
        // and the icon all switch together.
        icon.performClick();
        assertEquals("0", MyApp.sound);
        assertEquals("0", query("select status from sound where id=?", "1"));
        assertEquals(R.drawable.sound_off, res(icon));
        Host.stop();
        Host.start(); // a new process: MyApp back to its defaults
        MainUIActivity again = launch();
        // MyApp was reset by the restart, so this "0" must have come back from the sound table.
        assertEquals("0", MyApp.sound);
        ImageView icon2 = again.findViewById(R.id.p_sound_image);
        assertEquals(R.drawable.sound_off, res(icon2));
        // A second tap turns the sound back on, which shows that the control flips rather than
        // only switching off.
        icon2.performClick();
        assertEquals("1", query("select status from sound where id=?", "1"));
        assertEquals(R.drawable.sound_on, res(icon2));
    }

    @Test
    public void pollStoresMessagesThatOpeningMarksReadAndOldOnesDelete() {
        // The seed message was sent 2024-05-01 09:00; the server serves it in the week after.
        Host.server.setClockOffset(java.sql.Timestamp.valueOf("2024-05-02 09:00:00").getTime() - System.currentTimeMillis());
        MainUIActivity home = loggedInHome("13800000001");
        // One second of test time lets the menu's first poll run. The badge, the unread mark and
        // the ding are all checked after it.
        Host.advance(1000);
        View badge = home.findViewById(R.id.p_msgnew_layout);
        Host.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // mstatus "1" marks the stored message as unread. Opening the message screen turns it to
        // "0".
        assertEquals("1", query("select mstatus from msg where id=?", "1"));
        // The sound is on by default, so a new message plays the ding through the left menu's
        // pool.
        assertTrue(shadowOf(soundPool(home)).wasResourcePlayed(R.raw.ding));
        click(home, R.id.p_msg_layout);
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals("0", query("select mstatus from msg where id=?", "1"));
        MessageActivity msgs = Robolectric.buildActivity(MessageActivity.class, next(home)).setup().get();
        List<View> rows = rows(msgs);
        assertEquals(1, rows.size());
        TextView name = rows.get(0).findViewById(R.id.msg_name_text);
        assertEquals("系统消息", name.getText().toString()); // type "2"
        // A system message draws its sender name in red. The sent-message test expects black for a
        // message from a user.
        assertEquals(Color.RED, name.getCurrentTextColor());
        TextView clean = msgs.findViewById(R.id.msg_clean_text);
        // The clean label toggles delete mode. While the mode is on, the label reads as cancel and
        // each row shows its close control.
        clean.performClick();
        assertEquals("取消", clean.getText().toString());
        // The rows are read again because delete mode redraws the list.
        rows = rows(msgs);
        assertTrue(rows.get(0).findViewById(R.id.msg_close_layout).isShown());
        rows.get(0).findViewById(R.id.msg_close_btn).performClick();
        // Closing a row removes it from the list and its record from msg at once. The later
        // six-day-old message is refused instead.
        assertEquals(0, rows(msgs).size());
        assertNull(query("select id from msg where id=?", "1"));
    }

    @Test
    public void sentMessageReachesTheRecipientsNextPoll() {
        logIn(new Intent(), "13800000001");
        // toId "3" is the provider account that logs in below; toName only fills in the header
        // line checked next.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SendMsgActivity.class).putExtra("toId", "3").putExtra("toName", "王师傅");
        SendMsgActivity send = Robolectric.buildActivity(SendMsgActivity.class, i).setup().get();
        assertEquals("to:王师傅", text(send, R.id.send_name_text));
        click(send, R.id.send_btn);
        // An empty message is refused with a toast before anything is sent. The count check
        // further down confirms this.
        assertEquals("请填写信息", ShadowToast.getTextOfLatestToast());
        ((TextView) send.findViewById(R.id.send_edit)).setText(" 明天上午能来修空调吗？ ");
        // The text has leading and trailing spaces, and the recipient's stored copy is expected to
        // be trimmed.
        click(send, R.id.send_btn);
        Host.waitFor(send::isFinishing);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

        logIn(new Intent(), "13900000001");
        MainUIActivity home = openHome(INIT);
        Host.advance(1000);
        // Waits until a poll has stored anything from sender 1, the customer's user id.
        Host.waitFor(() -> query("select id from msg where sendUserId=?", "1") != null);
        assertEquals("1", query("select count(*) from msg where sendUserId=?", "1")); // the empty one was never sent
        assertEquals("明天上午能来修空调吗？", query("select msgContent from msg where sendUserId=?", "1"));
        click(home, R.id.p_msg_layout);
        MessageActivity msgs = Robolectric.buildActivity(MessageActivity.class, next(home)).setup().get();
        View row = rows(msgs).get(0);
        TextView name = row.findViewById(R.id.msg_name_text);
        assertEquals("张三", name.getText().toString());
        // A message from a user draws its sender name in black, where a system message uses red.
        assertEquals(Color.BLACK, name.getCurrentTextColor());
        Host.waitFor(() -> { Host.advance(100); return width(row.findViewById(R.id.msg_CircularImage)) == 96; }); // Volley batches images 100 ms
    }

    @Test
    public void aRowScrolledToASystemMessageBeforeTheAvatarCameKeepsTheAppIcon() {
        // These two rows differ only in type. Type "1" has an avatar path to load, and the copy
        // with type "2" is shown with the app icon.
        Map<String, String> from = Map.of("type", "1", "sendUserAvatar", "files/avatar.png",
                "sendName", "张三", "msgContent", "你好", "sendTime", "2024-05-01 09:00:00");
        Map<String, String> system = new HashMap<>(from);
        system.put("type", "2");
        MessageAdapter rows = new MessageAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(from, system));
        View row = rows.getView(0, null, null);   // 张三's avatar is on its way
        rows.getView(1, row, null);               // scrolled: the row shows the system message
        // A fresh row for position 0 starts a second load of the same avatar. Once that row shows
        // a 96-pixel bitmap, the first load has had time to finish too.
        View again = rows.getView(0, null, null);
        Host.waitFor(() -> { Host.advance(100); return width(again.findViewById(R.id.msg_CircularImage)) == 96; });
        // The recycled row must keep the launcher icon, so a late avatar response may not
        // overwrite a row that now shows a different message.
        assertEquals(R.drawable.ic_launcher, res(row.findViewById(R.id.msg_CircularImage)));
    }

    @Test
    public void aMessageFromAnOrdersProviderRowReachesThatProvider() throws Exception {
        logIn(new Intent(), "13800000001");
        // Order 1 is given to provider 3 on the server, so the details screen has a provider row
        // to open.
        http("api/order/fw/1.do", "{\"fwsId\":\"3\"}");
        MyDemandInfoActivity order = Robolectric.buildActivity(MyDemandInfoActivity.class, new Intent().putExtra("id", "1")).setup().get();
        // The order number filling in marks the details request as finished.
        Host.waitFor(() -> !text(order, R.id.mmdi_no_text).isEmpty());
        click(order, R.id.mmdi_service_layout);
        ServiceInfoActivity info = Robolectric.buildActivity(ServiceInfoActivity.class, next(order)).setup().get();
        click(info, R.id.si_sendmsg_layout);
        SendMsgActivity send = Robolectric.buildActivity(SendMsgActivity.class, next(info)).setup().get();
        ((TextView) send.findViewById(R.id.send_edit)).setText("几点到？");
        click(send, R.id.send_btn);
        Host.waitFor(send::isFinishing);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        // Reads the provider's inbox straight from the server (first page, ten items) to prove the
        // message reached the provider behind the order.
        String inbox = new String(http("api/msg/list.do", "{\"toUserId\":\"3\",\"page\":\"1\",\"pagesize\":\"10\"}"), StandardCharsets.UTF_8);
        assertTrue(inbox, inbox.contains("几点到？"));
    }

    @Test
    public void avatarFromTheCameraIsCroppedShownSavedAndUploaded() throws Exception {
        MainUIActivity home = loggedInHome("13800000001");
        // Once logged in, the header tap opens the avatar choice dialog instead of LoginActivity.
        click(home, R.id.p_login_layout);
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.take_pictures_layout).performClick();
        assertFalse(choice.isShowing());
        IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(2107, camera.requestCode);
        // The camera result carries a 400 × 300 bitmap in its "data" extra.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", bitmap(400, 300)));
        IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(2108, crop.requestCode);
        // The crop request points at a file that already exists, so the camera bitmap is written
        // to disk before the crop starts.
        assertTrue(new File(crop.intent.getData().getPath()).exists());
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", bitmap(200, 200)));
        // The header shows the 200-pixel crop result, not the 400-pixel photo.
        assertEquals(200, width(home.findViewById(R.id.p_ico_pic)));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "myHead.png").exists());
        // Waits for the upload by polling the user record until its avatar path moves away from
        // the seeded value.
        Host.waitFor(() -> !avatarOnServer("1").equals("files/avatar.png"));
        byte[] served = http(avatarOnServer("1"), null);
        // The uploaded file, fetched by its new path, decodes to the cropped width of 200.
        assertEquals(200, BitmapFactory.decodeByteArray(served, 0, served.length).getWidth());
    }

    @Test
    public void albumPickIsCroppedAndACancelledCropChangesNothing() throws Exception {
        MainUIActivity home = loggedInHome("13800000001");
        // The seeded avatar has to be on screen first, so the width check after the cancel has a
        // value to compare with.
        Host.waitFor(() -> width(home.findViewById(R.id.p_ico_pic)) == 96);
        click(home, R.id.p_login_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.select_photo_layout).performClick();
        IntentForResult album = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        assertEquals(2106, album.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(home).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        // For an album pick, the crop request reuses the picked content URI instead of a file.
        assertEquals(picked, crop.intent.getData());
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        // Lets any work started by the result finish before checking that nothing changed.
        Host.settle();
        assertEquals(96, width(home.findViewById(R.id.p_ico_pic)));
        assertEquals("files/avatar.png", avatarOnServer("1"));
    }

    @Test
    public void storedIdsAreSkippedSoundOffIsSilentAndAWeekOldMessageStays() throws Exception {
        // Message 1 is stored ahead of time, already read and with its own text, so the poll finds
        // that id taken.
        SQLiteDatabase db = db();
        ContentValues m = new ContentValues();
        m.put("id", "1"); m.put("type", "2"); m.put("msgContent", "已读过的"); m.put("sendTime", "2024-05-01 09:00:00"); m.put("mstatus", "0");
        db.insert("msg", null, m);
        db.close();
        Host.server.setClockOffset(-6 * DAY); // sent six days ago
        // Sent while the server clock is six days back, this becomes message 2, from user 2 to the
        // customer.
        http("api/msg/send.do", "{\"toUserId\":\"1\",\"sendUserId\":\"2\",\"msgContent\":\"在吗\"}");
        Host.server.setClockOffset(0);
        MainUIActivity home = loggedInHome("13800000001");
        // Sound is turned off before the first poll, so the ding check further down tests the off
        // state.
        click(home, R.id.p_sound_image);
        Host.advance(1000);
        Host.waitFor(() -> query("select id from msg where id=?", "2") != null);
        // Message 1 keeps its local text and read mark, so a polled id that is already in msg is
        // skipped, not overwritten.
        assertEquals("已读过的", query("select msgContent from msg where id=?", "1"));
        assertEquals("0", query("select mstatus from msg where id=?", "1"));
        assertEquals("1", query("select mstatus from msg where id=?", "2"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.p_msgnew_layout).getVisibility());
        assertFalse(shadowOf(soundPool(home)).wasResourcePlayed(R.raw.ding));
        http("api/msg/send.do", "{\"toUserId\":\"1\",\"sendUserId\":\"2\",\"msgContent\":\"还在吗\"}");
        Host.advance(600000); // the next poll
        Host.waitFor(() -> "还在吗".equals(query("select msgContent from msg where id=?", "3")));

        click(home, R.id.p_msg_layout);
        MessageActivity msgs = Robolectric.buildActivity(MessageActivity.class, next(home)).setup().get();
        click(msgs, R.id.msg_clean_text);
        // Deleting the second row, the six-day-old message, brings up a dialog instead of removing
        // it.
        rows(msgs).get(1).findViewById(R.id.msg_close_btn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("你只能删除7天以前的信息", text(d.getWindow().getDecorView(), R.id.dialog_text));
        // Confirming closes the dialog and leaves all three rows and the stored text as they were.
        d.findViewById(R.id.dialog_ok).performClick();
        assertFalse(d.isShowing());
        assertEquals(3, rows(msgs).size());
        assertEquals("在吗", query("select msgContent from msg where id=?", "2"));
    }

    @Test
    public void aDeletedOldMessageStaysDeletedAtTheNextPoll() throws Exception {
        Host.server.setClockOffset(-10 * DAY); // sent ten days ago, and polled then
        http("api/msg/send.do", "{\"toUserId\":\"1\",\"sendUserId\":\"2\",\"msgContent\":\"在吗\"}");
        MainUIActivity home = loggedInHome("13800000001");
        // This first poll runs while the server clock is ten days back, so message 2 arrives ten
        // days old.
        Host.advance(1000);
        Host.waitFor(() -> query("select id from msg where id=?", "2") != null);
        Host.server.setClockOffset(0);
        click(home, R.id.p_msg_layout);
        MessageActivity msgs = Robolectric.buildActivity(MessageActivity.class, next(home)).setup().get();
        click(msgs, R.id.msg_clean_text);
        // Row 0 is that ten-day-old message, older than the seven-day limit, so it is deleted at
        // once.
        rows(msgs).get(0).findViewById(R.id.msg_close_btn).performClick();
        assertNull(query("select id from msg where id=?", "2"));
        http("api/msg/send.do", "{\"toUserId\":\"1\",\"sendUserId\":\"2\",\"msgContent\":\"还在吗\"}");
        Host.advance(600000); // the next poll
        Host.waitFor(() -> query("select id from msg where id=?", "3") != null);
        // The arrival of message 3 proves the poll ran, and message 2 is still absent after it.
        assertNull(query("select id from msg where id=?", "2"));
    }

    @Test
    public void theMenusPollAndLocationStopWithTheHomeHoweverOftenItResumed() throws Exception {
        MainUIActivity home = loggedInHome("13800000001");
        // This extra pause and resume means the home has resumed twice before it is destroyed. The
        // test expects destroy to end the polling and location updates either way.
        ctl.pause().resume();
        TextView loc = home.findViewById(R.id.p_loc_text);
        ctl.pause().stop().destroy();
        MyApp.Address = "北京市朝阳区建国路93号";
        http("api/msg/send.do", "{\"toUserId\":\"1\",\"sendUserId\":\"2\",\"msgContent\":\"在吗\"}");
        // 600,000 ms is ten minutes of test time after the destroy. Neither the new address nor
        // the new message may reach the app.
        Host.advance(600000);
        Host.settle();
        assertNotEquals("北京市朝阳区建国路93号", loc.getText().toString());
        assertNull(query("select id from msg where msgContent=?", "在吗"));
    }

    @Test
    public void aboutShowsTheVersionsAndOpensTermsAndRegistration() {
        MainUIActivity home = openHome("{\"data\":{\"videoAddr\":\"\",\"updateCount\":\"0\",\"versionNum\":\"E-APP-10\",\"advs\":[]}}");
        click(home, R.id.p_about_lyaout);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(home)).setup().get();
        // The version name shown here differs from the versionNum in init, which brings up the
        // new-version line checked next.
        assertEquals("E-APP-9", text(about, R.id.about_vername_text));
        assertEquals("有新版本 E-APP-10", text(about, R.id.about_ver_text));
        click(about, R.id.about_term_layout);
        assertEquals(TermOfServiceActivity.class.getName(), opened(about));
        click(about, R.id.about_servicereg_layout);
        assertEquals(ServiceREGActivity.class.getName(), opened(about));
    }

    @Test
    public void swipeFromTheRightEdgeOpensTheRightMenu() {
        MainUIActivity home = openHome(INIT);
        SlidingMenu menu = home.getSlidingMenu();
        View right = home.getSupportFragmentManager().findFragmentById(R.id.main_right_fragment).getView();
        assertFalse(right.isShown());
        // The swipe starts 2 pixels inside the right edge at half height and ends at a third of
        // the width. For a 480-pixel menu, x runs from 478 to 160.
        int w = menu.getWidth(), y = menu.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 2, y, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w / 3, y, 0));
        // The three events span 100 ms, a quick drag to the left.
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w / 3, y, 0));
        assertTrue(menu.isSecondaryMenuShowing());
        assertTrue(right.isShown());
        home.showContent();
        assertFalse(menu.isMenuShowing());
        assertFalse(right.isShown());
    }

    private MainUIActivity openHome(String init) {
        // Every call replaces ctl, so later lifecycle calls act on this home.
        ctl = Robolectric.buildActivity(MainUIActivity.class, new Intent().putExtra("init", init)).setup();
        return ctl.get();
    }

    /** The home, logged in from its menu header through LoginActivity, then resumed. */
    private MainUIActivity loggedInHome(String account) {
        MainUIActivity home = openHome(INIT);
        click(home, R.id.p_login_layout);
        logIn(next(home), account);
        // The resume after login is where the menu is expected to read the new session, as in the
        // first test.
        ctl.pause().resume();
        return home;
    }

    /** The splash, as at a launch, then the home it opens. */
    private MainUIActivity launch() {
        MainActivity splash = Robolectric.setupActivity(MainActivity.class);
        // Advances 500 ms for each check until the splash finishes.
        Host.waitFor(() -> { Host.advance(500); return splash.isFinishing(); });
        // The home is built from the intent the splash started, so its extras are whatever the
        // splash put in.
        ctl = Robolectric.buildActivity(MainUIActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        return ctl.get();
    }

    private static void logIn(Intent start, String account) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        ((TextView) login.findViewById(R.id.login_user_edit)).setText(account);
        ((TextView) login.findViewById(R.id.login_psw_edit)).setText("123456");
        login.findViewById(R.id.login_btn).performClick();
        // The login screen finishing is taken as the sign that the login went through. Every
        // account here uses the same password.
        Host.waitFor(login::isFinishing);
    }

    /**
     * Pops the next intent the shadow recorded, or null when none is queued, so two calls read two
     * different starts.
     */
    private static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    private static String opened(Activity a) { return next(a).getComponent().getClassName(); }

    /**
     * Accepts an activity or a view, so dialog content can be read through the dialog's decor
     * view.
     */
    private static String text(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    /**
     * The resource id the drawable was created from, used to tell the sound and app icons apart.
     */
    private static int res(ImageView v) { return shadowOf(v.getDrawable()).getCreatedFromResId(); }

    /**
     * Loaded bitmaps are told apart by width: 96 for the stored avatar and 200 for a crop.
     */
    private static int width(View v) { return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth(); }

    private static Bitmap bitmap(int w, int h) { return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); }

    private static SoundPool soundPool(MainUIActivity home) {
        // Reads the left fragment's private soundPool field by reflection, so the pool's shadow
        // can report which sounds played.
        LeftFragment left = (LeftFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_left_fragment);
        return ReflectionHelpers.getField(left, "soundPool");
    }

    /** The message rows the list shows now (its header and footer left out). */
    private static List<View> rows(MessageActivity a) {
        // Advancing 100 ms first lets pending list updates draw before the children are read.
        Host.advance(100);
        ListView list = a.findViewById(R.id.xListView1);
        List<View> out = new ArrayList<>();
        // Only children that are laid out are counted, and a child counts as a row only if it
        // contains the sender name view.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.msg_name_text) != null) out.add(list.getChildAt(i));
        return out;
    }

    private static SQLiteDatabase db() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private static String query(String sql, String... args) {
        SQLiteDatabase db = db();
        // Returns the first column of the first row as text, or null when no row matches. A
        // count(*) comes back as a string such as "1".
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // The handle is closed after every query, so checks between app steps do not keep the
            // database open.
            db.close();
        }
    }

    private static String avatarOnServer(String id) {
        try {
            // Any failure becomes an AssertionError, so the method can be called inside waitFor
            // conditions without a throws clause.
            return new JSONObject(new String(http("api/user/get/" + id + ".do", null), StandardCharsets.UTF_8)).getJSONObject("data").getString("userAvatar");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A GET, or a POST of body, to the server stand-in from outside the app. */
    private static byte[] http(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(MyApp.serverUrl + path).openConnection();
        // With a body, setDoOutput makes HttpURLConnection send a POST; with null the request
        // stays a GET.
        if (body != null) c.setDoOutput(true);
        if (body != null) c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Returns raw bytes because callers read both JSON and image data.
        return c.getInputStream().readAllBytes();
    }
}
