/*
 * Robolectric tests drive the account screens through their views, against a Host that each test
 * starts and stops and whose server records the texts sent to each phone number. Helpers build
 * activities, follow the intent one screen started into the next, type into fields, read six-digit
 * codes from texts and log in, waiting on Host until an asynchronous step ends. The tests rely on
 * accounts on that server: 13800000001 and 13800000002 with password 123456, 13900000001 with an
 * alipay entry and an approved review, and 13900000005 still in review. MyApp's static fields hold
 * the session that most asserts read.
 */
package com.zalderia.ezj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.zalderia.ezj.ui.LoginActivity;
import com.zalderia.ezj.ui.RegActivity;
import com.zalderia.ezj.ui.fragment.MainUIActivity;
import com.zalderia.ezj.utils.DatabaseHelper;
import com.zalderia.ezj.utils.MyApp;
import com.zalderia.ezj.welcome.MainActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, register by SMS code, reset a forgotten password, profile, change password, pick a point. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The same address serves as the faked fix's address and as the stored address the tests
     * expect for account 13800000001.
     */
    static final String ADDR = "北京市东城区东长安街1号";

    /**
     * Every test starts on a fresh Host, and relaunch reuses the same stop-then-start pair to act
     * as a new process.
     */
    @Before public void setUp() { Host.start(); }
    @After public void tearDown() { Host.stop(); }

    /** The device gets a fix the way the app does: the home screen's location listener. */
    static void fix() {
        // Host.place sets what the location client will report. MainUIActivity is started with an
        // "init" extra holding JSON with an empty data object, and its listener then stores the
        // fix in MyApp.locData, which the register and map screens read for their address.
        Host.place(39.915, 116.404, ADDR, "北京市");
        Robolectric.buildActivity(MainUIActivity.class, new Intent().putExtra("init", "{\"data\":{}}")).setup();
        Host.waitFor(() -> MyApp.locData != null);
    }

    static <A extends Activity> A open(Class<A> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static Intent next(Activity a, Class<?> c) {
        // Robolectric returns the recorded start intents oldest first, one per call, so
        // consecutive calls walk forward through the screens; if nothing was started the result is
        // null and the next line throws.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static String code(String phone) {
        // The first wait is for the server to have sent anything to this number. The code is then
        // the first run of six digits in the newest text, which is also how a reset text's new
        // password is read.
        Host.waitFor(() -> Host.server.lastText(phone) != null);
        Matcher m = Pattern.compile("\\d{6}").matcher(Host.server.lastText(phone));
        assertTrue(m.find());
        return m.group();
    }

    /** Logs in through LoginActivity; returns it finished on success, open with the button enabled on failure. */
    static LoginActivity login(String usr, String psw) {
        LoginActivity a = open(LoginActivity.class, new Intent());
        type(a, R.id.login_user_edit, usr);
        type(a, R.id.login_psw_edit, psw);
        a.findViewById(R.id.login_btn).performClick();
        // Polling stops at whichever comes first, so the caller tells success from refusal only by
        // isFinishing on the returned activity.
        Host.waitFor(() -> a.isFinishing() || a.findViewById(R.id.login_btn).isEnabled());
        return a;
    }

    /** A new process: MyApp back to defaults, then the launcher activity. */
    static void relaunch() {
        // Whatever the asserts after a relaunch still find must come from device storage, because
        // the static fields were reset.
        Host.stop();
        Host.start();
        Robolectric.setupActivity(MainActivity.class);
    }

    static void edit(Activity a, int row, String s) {
        a.findViewById(row).performClick();
        // The row's click is expected to open a dialog, and the newest dialog is taken as that
        // one, so no other dialog may open in between.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_edit)).setText(s);
        d.findViewById(R.id.dialog_ok).performClick();
    }

    @Test
    public void logInFillsTheSessionAndTheNextLaunchRestoresIt() {
        assertTrue(login("13800000001", "123456").isFinishing());
        assertEquals("1", MyApp.LoginStatus);
        assertEquals("1", MyApp.UserID);
        assertEquals("张三", MyApp.UserName);
        // The session is kept on the device, the password not.
        assertEquals("", DatabaseUtils.stringForQuery(new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(),
                "select password from userinfo where id=?", new String[]{"1"}));
        // After the new process the session comes back from storage: the phone number as User, the
        // name, and the profile JSON with its address.
        relaunch();
        assertEquals("1", MyApp.LoginStatus);
        assertEquals("13800000001", MyApp.User);
        assertEquals("张三", MyApp.UserName);
        assertEquals(ADDR, MyApp.UserJson.optString("addr"));
    }

    @Test
    public void registerWithAnSmsCodeThenLogIn() {
        // The fix comes first so the register screen can prefill its address from it.
        fix();
        String phone = "13700000009";
        SMSActivity sms = open(SMSActivity.class, new Intent());
        type(sms, R.id.sms_phone_edit, phone);
        sms.findViewById(R.id.sms_phone_btn).performClick();
        String code = code(phone);
        // The send button stays disabled for a countdown. It reads 发送中(1) after one second, and it
        // is enabled again with 再次发送 once 31 s have passed.
        assertFalse(sms.findViewById(R.id.sms_phone_btn).isEnabled());
        Host.advance(1000);
        assertEquals("发送中(1)", text(sms, R.id.sms_phone_btn));
        Host.advance(30000);
        assertEquals("再次发送", text(sms, R.id.sms_phone_btn));
        assertTrue(sms.findViewById(R.id.sms_phone_btn).isEnabled());
        type(sms, R.id.sms_vsms_edit, code);
        sms.findViewById(R.id.sms_vsms_btn).performClick();
        Host.waitFor(sms::isFinishing);

        // next checks that SMSActivity started RegActivity and hands that intent, extras included,
        // to the new screen; the login screen later shows the phone carried this way.
        RegActivity reg = open(RegActivity.class, next(sms, RegActivity.class));
        assertEquals(ADDR, text(reg, R.id.reg_adder_edit));
        reg.findViewById(R.id.reg_loc_btn).performClick();
        MapActivity map = open(MapActivity.class, next(reg, MapActivity.class));
        type(map, R.id.map_adder_edit, ADDR + "3单元");
        map.findViewById(R.id.map_search_btn).performClick();
        // receiveResult matches this intent against those reg started to find the request code,
        // then feeds the map's result code and intent to reg's onActivityResult.
        shadowOf(reg).receiveResult(new Intent(reg, MapActivity.class), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals(ADDR + "3单元", text(reg, R.id.reg_adder_edit));
        type(reg, R.id.reg_psw_edit, "abc123");
        type(reg, R.id.reg_vpsw_edit, "abc123");
        type(reg, R.id.reg_uname_edit, "王五");
        reg.findViewById(R.id.reg_reg_btn).performClick();
        Host.waitFor(reg::isFinishing);

        LoginActivity login = open(LoginActivity.class, next(reg, LoginActivity.class));
        assertEquals(phone, text(login, R.id.login_user_edit));
        login.findViewById(R.id.login_btn).performClick();
        Host.waitFor(login::isFinishing);
        // The new account logs in as type 1 with the address chosen on the map, and its latitude
        // is the faked fix's.
        assertEquals("王五", MyApp.UserName);
        assertEquals("1", MyApp.UserType);
        assertEquals(ADDR + "3单元", MyApp.UserJson.optString("addr"));
        assertEquals(39.915, MyApp.UserJson.optDouble("lat"), 1e-9);
    }

    @Test
    public void aForgottenPasswordIsResetByText() {
        LoginActivity from = open(LoginActivity.class, new Intent());
        from.findViewById(R.id.login_psw).performClick();
        // The forgot-password link must start PSWActivity.
        PSWActivity psw = open(PSWActivity.class, next(from, PSWActivity.class));
        type(psw, R.id.psw_phone_edit, "13800000002");
        psw.findViewById(R.id.psw_phone_btn).performClick();
        type(psw, R.id.psw_vsms_edit, code("13800000002"));
        psw.findViewById(R.id.psw_vsms_btn).performClick();
        Host.waitFor(psw::isFinishing);
        assertEquals("新密码已经发送至手机", ShadowToast.getTextOfLatestToast());
        // The second text to the same number carries the new password; after it the old password
        // is refused and the new one accepted.
        String pw = code("13800000002");
        assertFalse(login("13800000002", "123456").isFinishing());
        assertTrue(login("13800000002", pw).isFinishing());
    }

    @Test
    public void profileEditsAreSavedAndLogOutEndsTheSession() {
        login("13800000001", "123456");
        MeActivity me = Robolectric.setupActivity(MeActivity.class);
        assertEquals("13800000001", text(me, R.id.me_acc_text));
        assertEquals("张三", text(me, R.id.me_name_text));
        assertEquals("13800000001", text(me, R.id.me_tel_text));
        assertEquals(ADDR, text(me, R.id.me_add_text));
        // For this account the status, pay and save rows are all hidden on open.
        assertEquals(View.GONE, me.findViewById(R.id.me_status_layout).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.me_pay_layout).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.me_save_text).getVisibility());
        // A blank entry is ignored: the phone stays unchanged and save stays hidden.
        edit(me, R.id.me_tel_layout, "  ");
        assertEquals("13800000001", text(me, R.id.me_tel_text));
        assertEquals(View.GONE, me.findViewById(R.id.me_save_text).getVisibility());
        edit(me, R.id.me_name_layout, "张小三");
        edit(me, R.id.me_adder_layout, "北京市朝阳区建国路1号");
        me.findViewById(R.id.me_save_text).performClick();
        Host.waitFor(me::isFinishing);
        assertEquals("张小三", MyApp.UserName);
        // A new profile screen and a later fresh login both show the edited values, so the save
        // also reached the server.
        assertEquals("北京市朝阳区建国路1号", text(Robolectric.setupActivity(MeActivity.class), R.id.me_add_text));
        login("13800000001", "123456");
        assertEquals("北京市朝阳区建国路1号", MyApp.UserJson.optString("addr"));
        assertEquals("张小三", MyApp.UserJson.optString("uname"));

        MeActivity again = Robolectric.setupActivity(MeActivity.class);
        // Logout finishes the screen and clears the static session, and after a relaunch the
        // session is still gone, so stored data was cleared too.
        again.findViewById(R.id.me_logout_btn).performClick();
        assertTrue(again.isFinishing());
        assertEquals("0", MyApp.LoginStatus);
        assertNull(MyApp.UserJson);
        relaunch();
        assertEquals("0", MyApp.LoginStatus);
        assertEquals("", MyApp.User);
    }

    @Test
    public void changePasswordFromTheProfile() {
        login("13800000001", "123456");
        MeActivity me = Robolectric.setupActivity(MeActivity.class);
        me.findViewById(R.id.me_psw_layout).performClick();
        ChangePSWActivity cp = open(ChangePSWActivity.class, next(me, ChangePSWActivity.class));
        type(cp, R.id.cp_newpsw_edit, "654321");
        type(cp, R.id.cp_vpsw_edit, "654321");
        cp.findViewById(R.id.cp_btn).performClick();
        Host.waitFor(cp::isFinishing);
        // The old password is refused and the new one accepted.
        assertFalse(login("13800000001", "123456").isFinishing());
        assertTrue(login("13800000001", "654321").isFinishing());
    }

    @Test
    public void mapPicksAnAddressOnTheCurrentFix() {
        fix();
        MapActivity map = open(MapActivity.class, new Intent().putExtra("type", "0"));
        // With a fix present, the map screen prefills the fix's address and centres on its
        // latitude.
        assertEquals(ADDR, text(map, R.id.map_adder_edit));
        MapView view = (MapView) map.findViewById(R.id.bmapView);
        assertEquals(39.915, view.getMap().getMapStatus().target.latitude, 1e-9);
        assertEquals(1, view.getChildCount());
        type(map, R.id.map_adder_edit, "东长安街1号");
        map.findViewById(R.id.map_search_btn).performClick();
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent r = shadowOf(map).getResultIntent();
        assertEquals("东长安街1号", r.getStringExtra("addr"));
        // The coordinates return as strings taken from the fix, while addr is whatever text was
        // typed.
        assertEquals("39.915", r.getStringExtra("lat"));
        assertEquals("116.404", r.getStringExtra("lng"));
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() {
        // A single space in the password is refused as empty, so blank input is caught before any
        // request.
        LoginActivity a = login("13800000001", " ");
        assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
        a = login("13800000001", "654321");
        assertFalse(a.isFinishing());
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("0", MyApp.LoginStatus);
    }

    @Test
    public void smsRefusesABadNumberAndAWrongCode() {
        SMSActivity sms = open(SMSActivity.class, new Intent());
        // Ten digits are refused by a toast before any text is sent, and the send button stays
        // enabled.
        type(sms, R.id.sms_phone_edit, "1234567890");
        sms.findViewById(R.id.sms_phone_btn).performClick();
        assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
        assertTrue(sms.findViewById(R.id.sms_phone_btn).isEnabled());
        type(sms, R.id.sms_phone_edit, "13700000009");
        sms.findViewById(R.id.sms_phone_btn).performClick();
        String code = code("13700000009");
        // This picks a code that is sure to differ from the one sent.
        type(sms, R.id.sms_vsms_edit, code.equals("000000") ? "111111" : "000000");
        sms.findViewById(R.id.sms_vsms_btn).performClick();
        // A wrong code shows a dialog; OK closes it, and the screen stays open without starting
        // another.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.dialog_ok).performClick();
        assertFalse(d.isShowing());
        assertFalse(sms.isFinishing());
        assertNull(shadowOf(sms).getNextStartedActivity());
    }

    @Test
    public void registerRefusesUnequalPasswordsAndATakenNumber() {
        fix();
        // Opening with a phone extra skips the SMS step and registers the number that belongs to
        // the existing account.
        RegActivity reg = open(RegActivity.class, new Intent().putExtra("phone", "13800000001"));
        type(reg, R.id.reg_psw_edit, "abc123");
        type(reg, R.id.reg_vpsw_edit, "abc124");
        reg.findViewById(R.id.reg_reg_btn).performClick();
        assertEquals("请确认密码", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.reg_vpsw_edit, "abc123");
        reg.findViewById(R.id.reg_reg_btn).performClick();
        // The server refuses the taken number, and the existing account's old password still
        // works, so the account was not overwritten.
        Host.waitFor(() -> "注册失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reg.isFinishing());
        assertTrue(login("13800000001", "123456").isFinishing());
    }

    @Test
    public void resetRefusesAnUnknownNumberAndAWrongCode() {
        PSWActivity psw = open(PSWActivity.class, new Intent());
        type(psw, R.id.psw_phone_edit, "13711111111");
        psw.findViewById(R.id.psw_phone_btn).performClick();
        // An unknown number gets the 账号不存在 dialog and no text at all.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("账号不存在", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
        assertNull(Host.server.lastText("13711111111"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();

        // Waiting 31 s covers a countdown as long as the SMS screen's, so the send button is
        // usable again whether or not one started.
        Host.advance(31000);
        type(psw, R.id.psw_phone_edit, "13800000001");
        psw.findViewById(R.id.psw_phone_btn).performClick();
        String code = code("13800000001");
        type(psw, R.id.psw_vsms_edit, code.equals("000000") ? "111111" : "000000");
        psw.findViewById(R.id.psw_vsms_btn).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("重置失败", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
        assertFalse(psw.isFinishing());
        assertTrue(login("13800000001", "123456").isFinishing());
    }

    @Test
    public void changePasswordRefusesDifferentEntries() {
        login("13800000001", "123456");
        ChangePSWActivity cp = open(ChangePSWActivity.class, new Intent());
        type(cp, R.id.cp_newpsw_edit, "654321");
        type(cp, R.id.cp_vpsw_edit, "654322");
        cp.findViewById(R.id.cp_btn).performClick();
        assertEquals("请确认密码", ShadowToast.getTextOfLatestToast());
        // Once Host.settle returns the screen is still open and the old password still logs in, so
        // the mismatch changed nothing.
        Host.settle();
        assertFalse(cp.isFinishing());
        assertTrue(login("13800000001", "123456").isFinishing());
    }

    @Test
    public void providerProfileShowsReviewStatusAndSendsAlipay() {
        // Account 13900000001 sees its review status and alipay row, and an edited alipay reaches
        // both MyApp and the server.
        login("13900000001", "123456");
        MeActivity me = Robolectric.setupActivity(MeActivity.class);
        assertEquals("审核通过", text(me, R.id.me_status_text));
        assertEquals("wang@example.com", text(me, R.id.me_pay_text));
        edit(me, R.id.me_pay_layout, "wang2@example.com");
        me.findViewById(R.id.me_save_text).performClick();
        Host.waitFor(me::isFinishing);
        assertEquals("wang2@example.com", MyApp.alipay);
        login("13900000001", "123456");
        assertEquals("wang2@example.com", MyApp.UserJson.optString("alipay"));

        // 13900000005 shows the in-review status.
        login("13900000005", "123456");
        assertEquals("正在审核", text(Robolectric.setupActivity(MeActivity.class), R.id.me_status_text));
    }
}
