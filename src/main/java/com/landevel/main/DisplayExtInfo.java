/*
 * Shows a live list of a user's extension devices and raises alarms, polling a TCP server about
 * every 20 seconds. onCreate starts a worker thread that loads the device list and user info
 * through ConSQL, builds the poll request in SendDataBuf, reports to initExtStateHandler and
 * starts a one-second Timer. Each poll decodes six reply bytes per extension into the static
 * extInfoElements list and posts to DisplayExtHandler, which recomputes the alarm flags that the
 * timer and showAlarmViewHandler use to blink icons. Worker threads reach the UI only through
 * Handler messages, and they share sendByteRetInfo, proDialog and the socket field.
 */
package com.landevel.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.landevel.utility.AppUtility;
import com.landevel.utility.ConSQL;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Expects the extras MAP_USERNAME and MAP_SERVERIP in its launch intent. State sits in fields
 * shared by the UI thread, the Timer thread and short-lived worker threads. Each Handler below is
 * created during field initialization, which runs on the UI thread, so every handleMessage runs
 * there and may touch views.
 */
public class DisplayExtInfo extends Activity {

        /**
         * Filled from getPackageName() in onCreate. Static, so it is readable without a reference
         * to this activity.
         */
        public static String PACKAGE_NAME;
        public static String DB_PATH;
        /**
         * Version numbers compared with ExtInfoElement.getVersionNo(). Status bits are decoded
         * only for exactly 13 or 14. Version 14 also selects the second list layout, the 0x20
         * auto/manual-2 bit and the longer detail read with command 8. Every value other than 14,
         * not only 13, gets the first layout and the shorter detail read.
         */
        static final int VersionNo326 = 13;
        static final int VersionNo327 = 14;
        /**
         * Preference file and key that hold the mute choice. onCreate reads it and the mute menu
         * item writes it, so the setting survives a restart.
         */
        private static final String PREFS_NAME = "DisplayExtPrefs";
        private static final String PREF_MUTE_MODE = "mute_mode";
        private Socket socket = null;
        private Timer timer;
        private ProgressDialog proDialog;
        /**
         * Seconds since the last poll, raised once per timer tick and reset to 0 after each poll.
         * It starts at 30, already over the poll threshold of 20, so the very first tick polls at
         * once instead of waiting 20 seconds.
         */
        private short timerCounter = 30; // second timer
        /**
         * Alarm flags that DisplayExtHandler recomputes after every poll. isOfflineAlarm is set
         * when the server answered before but not now. isExtGoOffline is set when an extension
         * that was once online is now offline. isExtError is set when any extension reports a
         * nonzero alarm byte. isOxLimitAlert is set when any oxygen reading is at or below the
         * user's limit.
         */
        private boolean isOfflineAlarm = false;
        private boolean isExtGoOffline = false;
        private boolean isExtError = false;
        private boolean isOxLimitAlert = false;
        /**
         * Set from the alarm-icon dialog to silence tone and vibration. The timer clears it again
         * once all four alarm flags are false, so the next new alarm sounds again.
         */
        private boolean isClearAlarmTone = false;
        private boolean isClearOxLimitAlarm = false;
        /**
         * Persisted mute choice. When true, DisplayExtHandler skips vibration and tone, but the
         * alarm icons still blink.
         */
        private boolean isMuteMode = false;
        /**
         * Blink phase that showAlarmViewHandler flips each tick between VISIBLE and INVISIBLE. The
         * field starts at 0, which equals View.VISIBLE, so the first flip hides the icons.
         */
        private int isNowVisibilty;
        /**
         * Number of extensions the poll request and reply are sized for. The loader threads set it
         * together with extInfoElements and SendDataBuf. The expected reply length is
         * _ExtensionAmount * 6 + 4 bytes.
         */
        public int _ExtensionAmount;
        private ListView view_extlist;
        private TextView view_head;
        private ImageView view_all_alarm;
        private ImageView view_oxlimit_alarm;
        private Context context;
        /**
         * Poll request built by PrepareSendBufData: 0xCC 0xCC, 0x02, the count, three bytes per
         * extension and one sum byte. For example, 3 extensions give 3*3+5 = 14 bytes.
         */
        public byte[] SendDataBuf;
        /**
         * Static list of extension states. The poll decoding on background threads writes to it,
         * and the adapter reads it on the UI thread. It is replaced wholesale on load and refresh
         * and set to null in onDestroy.
         */
        public static ArrayList<ExtInfoElement> extInfoElements;
        public static ExtInfoAdapter extListAdpater;
        /**
         * True only while the timer thread is inside its poll retry loop. The detail readers wait
         * on it so that their connection does not open while a poll is in progress.
         */
        public static boolean isTimerRunning;
        private String deviceNo;
        private String deviceName;
        private String oldPassword;
        private String newPassword;
        public static String usercode;
        /**
         * The last created activity. SystemExit builds its dialog with it and finishes it.
         */
        public static DisplayExtInfo instance;
        public static String ServerIpAddress;
        public static int SERVERPORT = 74;// 服务器提供的通信端口
        /**
         * Error text from the most recent socket exchange, or empty on success. Worker threads
         * write it before posting a message, and DisplayExtHandler and loadExtDetailHandler read
         * it when that message arrives.
         */
        private String sendByteRetInfo;
        /**
         * Static reply buffer for the detail reads, reused across reads so it keeps the last
         * reply. A version 14 read fills all 31 bytes. Reads for other versions fill only the
         * first 25.
         */
        public static byte[] paraAndCheckValueBuf = new byte[31];
        public static UserInfoActivity.UserInfoClass userinfo;
        /**
         * Index of the list row whose detail was requested. It is set before the detail thread
         * starts and is passed to ShowExtDetail as ListView_Position.
         */
        public static int click_position;
        /**
         * isNowOnline tells whether the latest poll got a reply with a valid header. isEverOnline
         * latches true after the first such reply. Together they decide isOfflineAlarm.
         */
        public static boolean isNowOnline;
        public static boolean isEverOnline;
        /**
         * The input dialog left open after a valid submit, kept so the success handler can
         * re-enable closing and cancel it. It is reset to null whenever a new input dialog opens.
         */
        DialogInterface tempDialog;
        String weatherInfo;

        /**
         * Builds the views and reads the mute preference and launch extras. It then shows a
         * progress dialog and starts DisplayDetailHandler on a new thread, so the database and
         * socket work stays off the UI thread.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // Stored first, so SystemExit and any static reader see this activity.
                instance = this;

                PACKAGE_NAME = getPackageName();

                context = this;

                setContentView(R.layout.display_ext_info);

                view_head = (TextView) findViewById(R.id.headview);

                view_extlist = (ListView) findViewById(R.id.extlist);

                view_all_alarm = (ImageView) findViewById(R.id.view_all_alarm);

                view_oxlimit_alarm = (ImageView) findViewById(R.id.view_oxlimit_alarm);

                LinearLayout layout_all_alarm = (LinearLayout) findViewById(R.id.layout_all_alarm);

                layout_all_alarm.setOnClickListener(new OnAllAlarmButtonClickListener());

                // An empty list placed here so that code touching extInfoElements before the
                // loader thread finishes sees a list. The loader replaces it with the ConSQL
                // result, which may be null.
                extInfoElements = new ArrayList<ExtInfoElement>();

                // Filled by GetUserInfo on the loader thread. Its AlertOxLimitIndex selects the
                // oxygen alarm threshold used by every poll.
                userinfo = new UserInfoActivity.UserInfoClass();

                // 从SharedPreferences中获取用户设定的静音模式
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
                // Defaults to not muted when the preference has never been written.
                isMuteMode = prefs.getBoolean(PREF_MUTE_MODE, false);

                // The login screen passes the user name and server address as extras. Missing
                // values become empty strings, so later string use and concatenation never see
                // null.
                Bundle bundle = this.getIntent().getExtras();
                if (bundle != null) {
                        usercode = bundle.getString("MAP_USERNAME");
                        ServerIpAddress = bundle.getString("MAP_SERVERIP");
                }
                if (usercode == null)
                        usercode = "";

                if (ServerIpAddress == null)
                        ServerIpAddress = "";

                // Cancelable progress dialog shown while the loader runs. initExtStateHandler or
                // DisplayExtHandler dismisses it when the first result arrives. Touching outside
                // does not cancel it, but the back key can.
                proDialog = ProgressDialog.show(context, "提示", "正在读取分机信息,请稍后...", true,
                                true);
                proDialog.setCanceledOnTouchOutside(false);
                new Thread(new DisplayDetailHandler()).start();
                AppUtility.getOverflowMenu(context);

        }

        /**
         * Through reflection, calls the hidden setOptionalIconsVisible(true) on a menu whose class
         * is named MenuBuilder, so overflow items show their icons. Any failure only prints a
         * stack trace, and the menu then opens without icons.
         */
        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
                if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
                        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                                try {
                                        Method m = menu.getClass().getDeclaredMethod(
                                                        "setOptionalIconsVisible", Boolean.TYPE);
                                        m.setAccessible(true);
                                        m.invoke(menu, true);
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                        }
                }
                return super.onMenuOpened(featureId, menu);
        }

        /**
         * Inflates the menu and makes the mute item show isMuteMode. The icon is mutated before
         * tinting because drawables loaded from one resource share their state.
         * invalidateOptionsMenu after each toggle runs this method again to re-tint the icon red
         * or light gray.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                // Inflate the menu; this adds items to the action bar if it is
                // present.
                getMenuInflater().inflate(R.menu.display_ext_info, menu);
                MenuItem muteMenuItem = menu.findItem(R.id.MENU_MUTE_MODE);
                if (muteMenuItem != null) {
                        muteMenuItem.setChecked(isMuteMode);
                        Drawable icon = muteMenuItem.getIcon();
                        if (icon != null) {
                                // 复制icon, 避免菜单中所有的icon都变色
                                icon = icon.mutate();
                                // 设置icon颜色
                                if (isMuteMode) {
                                        icon.setColorFilter(getResources().getColor(R.color.red),
                                                        PorterDuff.Mode.SRC_IN);
                                } else {
                                        icon.setColorFilter(
                                                        getResources().getColor(R.color.lightgray),
                                                        PorterDuff.Mode.SRC_IN);
                                }
                                // 重新设置icon
                                muteMenuItem.setIcon(icon);
                        }
                }
                return super.onCreateOptionsMenu(menu);
        }

        /**
         * Handles each menu action. The dialog actions use a keep-open pattern: the confirm
         * handler validates, starts a worker and then blocks the automatic close, and a result
         * handler closes the dialog later on success. Every case falls through to the superclass
         * call.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                // Handle item selection
                switch (item.getItemId()) {
                case R.id.MENU_UserInfo: {
                        Intent intent = new Intent();
                        intent.setClass(context, UserInfoActivity.class);
                        startActivity(intent);
                        break;
                }
                case R.id.MENU_ServiceTime: {
                        DisplayServiceExpiresTime();
                        break;
                }
                // Change-password dialog. The positive slot carries the cancel label and the
                // negative slot carries the confirm label. It cannot be dismissed by back or an
                // outside touch, so only the two buttons decide when it closes.
                case R.id.MENU_ChangePass: {
                        tempDialog = null;
                        LayoutInflater factory = LayoutInflater.from(this);
                        final View change_pass_view = factory.inflate(R.layout.change_password,
                                        null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setCancelable(false);
                        builder.setTitle("修改用户登录密码");
                        builder.setIcon(R.drawable.ic_action_edit);
                        builder.setView(change_pass_view);
                        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                        // Re-enables closing first, because an earlier invalid
                                        // confirm left the dialog blocked from closing. After this
                                        // the click's own dismissal closes it.
                                        setCloseDialogWindowEnabled(dialog);
                                }
                        });
                        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                        EditText view_oldpass = (EditText) change_pass_view
                                                        .findViewById(R.id.text_oldpass);
                                        EditText view_newpass = (EditText) change_pass_view
                                                        .findViewById(R.id.text_newpass);
                                        EditText view_confirm_newpass = (EditText) change_pass_view
                                                        .findViewById(R.id.text_confirm_newpass);
                                        oldPassword = view_oldpass.getText().toString().trim();
                                        newPassword = view_newpass.getText().toString().trim();
                                        String confirmNewPass = view_confirm_newpass.getText()
                                                        .toString().trim();
                                        // On valid input, the change runs on a worker thread, and
                                        // tempDialog keeps this dialog so changePasswordHandler
                                        // can close it after success. On invalid input,
                                        // validateChangePassForm has already shown a Toast.
                                        if (validateChangePassForm(oldPassword, newPassword,
                                                        confirmNewPass)) {
                                                proDialog = ProgressDialog.show(context, "修改密码",
                                                                "处理中,请稍后...", true, true);
                                                proDialog.setCanceledOnTouchOutside(false);
                                                new Thread(new changePassDatabaseHandler()).start();
                                                tempDialog = dialog;
                                        }
                                        // Runs on both paths, so the dialog stays on screen after
                                        // every confirm. The user can correct the input or wait
                                        // for the server result.
                                        setCloseDialogWindowDisabled(dialog);
                                }
                        });
                        builder.show();
                        break;
                }

                // Add-device dialog using the same keep-open pattern as the password dialog. A
                // valid entry starts addDtuDatabaseHandler and stores the dialog in tempDialog.
                // Success is handled by finishing the whole activity rather than by closing the
                // dialog.
                case R.id.MENU_ADD: {
                        tempDialog = null;
                        LayoutInflater factory = LayoutInflater.from(this);
                        final View add_dtu_view = factory.inflate(R.layout.add_dtu, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setCancelable(false);
                        builder.setTitle("添加分机设备");
                        builder.setIcon(R.drawable.ic_action_new);
                        builder.setView(add_dtu_view);
                        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                        setCloseDialogWindowEnabled(dialog);
                                }
                        });
                        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                        EditText view_deviceNo = (EditText) add_dtu_view
                                                        .findViewById(R.id.deviceNo);
                                        EditText view_deviceName = (EditText) add_dtu_view
                                                        .findViewById(R.id.deviceName);
                                        deviceNo = view_deviceNo.getText().toString().trim();
                                        deviceName = view_deviceName.getText().toString().trim();
                                        // Also checks usercode, which onCreate turned into an
                                        // empty string when the extra was missing. An empty user
                                        // code therefore blocks adding a device.
                                        if (validateAddDtuForm(usercode, deviceNo, deviceName)) {
                                                proDialog = ProgressDialog.show(context, "添加设备",
                                                                "处理中,请稍后...", true, true);
                                                proDialog.setCanceledOnTouchOutside(false);
                                                new Thread(new addDtuDatabaseHandler()).start();
                                                tempDialog = dialog;
                                        }
                                        setCloseDialogWindowDisabled(dialog);
                                }
                        });
                        builder.show();
                        break;
                }
                // Reloads the list and polls once on a worker thread. refreshExtInfoHandler
                // returns at once while a timer poll is running. In that case, this progress
                // dialog is dismissed only by the poll result that DisplayExtHandler receives.
                case R.id.MENU_Refresh: {
                        proDialog = ProgressDialog.show(context, "提示", "正在更新分机信息,请稍后...",
                                        true, true);
                        proDialog.setCanceledOnTouchOutside(false);
                        new Thread(new refreshExtInfoHandler()).start();
                        break;
                }
                // Flips the flag, saves it with apply(), which writes asynchronously, and
                // invalidates the menu so onCreateOptionsMenu re-tints the icon.
                case R.id.MENU_MUTE_MODE: {
                        item.setChecked(!isMuteMode);
                        isMuteMode = !isMuteMode;
                        // 保存设置到SharedPreferences中
                        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                                        Activity.MODE_PRIVATE);
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putBoolean(PREF_MUTE_MODE, isMuteMode);
                        ed.apply();
                        invalidateOptionsMenu();
                        break;
                }
                case R.id.MENU_ABOUT: {
                        Intent intent = new Intent();
                        intent.setClass(context, AboutActivity.class);
                        startActivity(intent);
                        break;
                }

                case R.id.MENU_HELP: {
                        Intent intent = new Intent();
                        intent.setClass(context, HelpActivity.class);
                        startActivity(intent);
                        break;
                }

                // Asks for confirmation first. Confirming finishes the activity, and onDestroy
                // then ends the process.
                case R.id.MENU_QUIT: {
                        SystemExit();
                        break;
                }
                }
                return super.onOptionsItemSelected(item);
        }

        class changePassDatabaseHandler implements Runnable {
                /**
                 * Runs the password change with the passwords the dialog stored just before
                 * starting this thread. The result object travels to the UI thread in Message.obj.
                 */
                @Override
                public void run() {
                        Message m = new Message();
                        m.obj = new ConSQL().ChangePassword(usercode, oldPassword, newPassword);
                        changePasswordHandler.sendMessage(m);
                }
        }

        Handler changePasswordHandler = new Handler() {
                // resultCode 1 means success: it shows a confirmation whose button re-enables
                // closing and cancels the input dialog. Any other code shows the server message
                // and leaves the input dialog open for another try. The progress dialog is
                // dismissed first in both cases.
                @Override
                public void handleMessage(Message msg) {
                        if (proDialog != null)
                                proDialog.dismiss();
                        AppUtility.Result ret = (AppUtility.Result) msg.obj;
                        if (ret.resultCode != 1) {
                                AppUtility.ShowMessage(context, ret.resultMsg, R.drawable.icon_alert);
                        } else {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                dialog.setCancelable(false);
                                dialog.setTitle("提示...");
                                dialog.setMessage(ret.resultMsg);
                                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                                if (tempDialog != null) {
                                                        setCloseDialogWindowEnabled(tempDialog);
                                                        tempDialog.cancel();
                                                }
                                        }
                                });
                                dialog.show();
                        }
                }
        };

        class addDtuDatabaseHandler implements Runnable {
                /**
                 * Adds the device with the number and name the dialog stored, and passes the
                 * result object to addDtuHandler.
                 */
                @Override
                public void run() {
                        Message m = new Message();
                        m.obj = new ConSQL().AddDtuInfo(usercode, deviceNo, deviceName);
                        addDtuHandler.sendMessage(m);
                }
        }

        Handler addDtuHandler = new Handler() {
                // On success, the confirmation button finishes this activity, and onDestroy then
                // ends the process, so the user must log in again to see the new device. On
                // failure, it shows the message and keeps the input dialog open.
                @Override
                public void handleMessage(Message msg) {
                        if (proDialog != null)
                                proDialog.dismiss();
                        AppUtility.Result ret = (AppUtility.Result) msg.obj;
                        if (ret.resultCode != 1) {
                                AppUtility.ShowMessage(context, "通知", ret.resultMsg,
                                                R.drawable.icon_alert);
                        } else {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                dialog.setCancelable(false);
                                dialog.setTitle("提示...");
                                dialog.setMessage("添加设备成功，请重新登录!");
                                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                        }
                                });
                                dialog.show();
                        }
                }
        };

        /**
         * True when any extension's expiry is less than 30 days away. This includes dates already
         * past (negative day counts), a null expiry (treated as today, giving 0) and a parse
         * failure, where getTwoDayInterval returns -1. For example, an expiry 10 days ahead gives
         * 10 < 30, so the expiry dialog opens.
         */
        private boolean isExistAboutExpire() {
                for (int i = 0; i < extInfoElements.size(); i++) {
                        long days = getTwoDayInterval(new Date(),
                                        extInfoElements.get(i).getServiceExpireDate());
                        if (days < 30)
                                return true;
                }
                return false;
        }

        // 查询两个日期之间的天数
        public long getTwoDayInterval(Date currDate, Date serviceExpireDate) {
                // Whole days from currDate to serviceExpireDate. The millisecond gap is divided by
                // 86,400,000 with integer division, which truncates toward zero. For example, 2.5
                // days gives 216,000,000 / 86,400,000 = 2. A null argument is replaced by today at
                // midnight, parsed from the formatted current date. If parsing throws, the initial
                // -1 is returned.
                long days = -1;
                try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                                        Locale.CHINA);
                        String currDateStr = sdf.format(Calendar.getInstance().getTime());

                        if (currDate == null) {
                                currDate = sdf.parse(currDateStr);
                        }

                        if (serviceExpireDate == null) {
                                serviceExpireDate = sdf.parse(currDateStr);
                        }

                        days = (serviceExpireDate.getTime() - currDate.getTime())
                                        / (1000 * 60 * 60 * 24);
                } catch (Exception e) {
                        return days;
                }
                return days;
        }

        /**
         * Lists every extension's expiry in a dialog through ServiceExpiresListAdapter. Only a
         * null list is rejected, so an empty list still opens an empty dialog. Nothing is shown if
         * the inflated layout lacks the list view.
         */
        private void DisplayServiceExpiresTime() {

                if (extInfoElements == null) {
                        AppUtility.ShowMessage(context, "当前没有分机!", R.drawable.icon_alert);
                        return;
                }
                LayoutInflater factory = LayoutInflater.from(context);
                final View serviceView = factory.inflate(R.layout.service_expires_layout, null);
                ListView serviceListView = (ListView) serviceView
                                .findViewById(R.id.service_listInfo);
                if (serviceListView != null) {
                        ServiceExpiresListAdapter adapter = new ServiceExpiresListAdapter(this,
                                        extInfoElements);
                        serviceListView.setAdapter(adapter);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setCancelable(false);
                        builder.setTitle("服务到期时间");
                        builder.setIcon(R.drawable.ic_action_time);
                        builder.setView(serviceView);
                        builder.setPositiveButton("确定", null);

                        builder.show();
                }
        }

        /**
         * Each call creates a new Timer. The detail readers cancel it and then call this method
         * again. The shared timerCounter keeps its value across restarts, so polls stay about 20
         * ticks apart.
         */
        private void startTimer() {
                timer = new Timer();
                TimerTask task = new TimerTask() {
                        // Runs on the Timer's background thread, so the blocking socket poll never
                        // runs on the UI thread. Every 20 ticks it polls, then posts a blink
                        // update unless no alarm is active and the icons are already hidden.
                        @Override
                        public void run() {
                                timerCounter++;
                                // Retry loop: counter reaches 3 after the third failed attempt.
                                // One poll tick therefore makes at most 3 connection attempts, and
                                // each can wait several seconds for its reply. The later ticks are
                                // delayed meanwhile.
                                if (timerCounter >= 20) {
                                        isTimerRunning = true;
                                        short counter = 0;
                                        while (GetExtStateFromServer() == false) {
                                                counter++;
                                                if (counter >= 3)
                                                        break;
                                        }
                                        timerCounter = 0;
                                        isTimerRunning = false;
                                }
                                // With no alarm active, the silence flags are cleared so the next
                                // alarm sounds again. Once the blink phase is INVISIBLE, ticks
                                // stop posting, which leaves both icons hidden until an alarm
                                // returns.
                                if (isOfflineAlarm == false && isExtGoOffline == false
                                                && isExtError == false && isOxLimitAlert == false) {
                                        if (isOxLimitAlert == false) {
                                                isClearOxLimitAlarm = false;
                                        }
                                        if (isOfflineAlarm == false && isExtGoOffline == false
                                                        && isExtError == false) {
                                                isClearAlarmTone = false;
                                        }
                                        if (isNowVisibilty == View.INVISIBLE) {
                                                return;
                                        }
                                }
                                Message msg = new Message();
                                showAlarmViewHandler.sendMessage(msg);
                        }
                };
                // First tick after 1000 ms, then every 1000 ms. java.util.Timer runs the tasks of
                // one Timer one after another on a single thread, so a slow poll delays later
                // ticks instead of overlapping them.
                timer.schedule(task, 1000, 1000);
        }

        /**
         * One poll: sends SendDataBuf and reads exactly _ExtensionAmount * 6 + 4 bytes, for
         * example 28 bytes for 4 extensions. A reply starting 0xCD 0xCD 0x82 is decoded into
         * extInfoElements. Any other outcome leaves an error text in sendByteRetInfo. On every
         * path it posts to DisplayExtHandler, with what 1 for a decoded reply and 0 otherwise, and
         * returns isNowOnline.
         */
        public boolean GetExtStateFromServer() {
                Message msg = new Message();
                // Cleared first, so every early exit reports offline and only the decoding path
                // sets online.
                sendByteRetInfo = "";
                isNowOnline = false;

                try {
                        // The Socket constructor either connects or throws, so connection failures
                        // reach the catch block with a generic network message. The socket is
                        // stored in the shared field so the cancel button of a detail read can
                        // also reach it.
                        socket = new Socket(ServerIpAddress, SERVERPORT);

                        // Read and Display the AD values and On/Off state

                        if (socket.isConnected()) {
                                OutputStream outStream = socket.getOutputStream();
                                DataInputStream inStream = new DataInputStream(socket.getInputStream());
                                DataOutputStream dos = new DataOutputStream(outStream);
                                dos.write(SendDataBuf);
                                dos.flush();
                                // Reply length: 3 header bytes, six bytes per extension in list
                                // order, and one trailing byte that this method does not read.
                                int RecieveDataLen = (_ExtensionAmount * 6 + 4);
                                byte[] recieveData = new byte[RecieveDataLen];
                                int how_many_bytes = 0;
                                int how_many_seconds = 0;
                                int second_now = Calendar.getInstance().get(Calendar.SECOND);
                                DecimalFormat format_temperature = new DecimalFormat("0.0");
                                DateFormat dateTimeFormat = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                                // Checks available() instead of blocking in read, so the loop can
                                // notice time passing and give up. It loops without sleeping while
                                // it waits.
                                while (true) {
                                        if (inStream.available() > 0) {
                                                // Reads no more than the remaining space, so partial
                                                // reads accumulate from offset how_many_bytes until
                                                // the whole reply length has arrived.
                                                int read_byte = inStream.read(recieveData,
                                                                how_many_bytes, RecieveDataLen
                                                                                - how_many_bytes);

                                                if (read_byte == -1) {
                                                        sendByteRetInfo = "读取服务端数据出错!";
                                                        msg.what = 0;
                                                        break;
                                                } else
                                                        how_many_bytes += read_byte;
                                        }
                                        // Only the three header bytes are compared. The trailing
                                        // byte is not compared with any sum.
                                        if (how_many_bytes >= RecieveDataLen) {
                                                if (recieveData[0] == (byte) 0xCD
                                                                && recieveData[1] == (byte) 0xCD
                                                                && recieveData[2] == (byte) 0x82) {

                                                        // For extension i, the block starts at 3 + i*6.
                                                        // Bytes 0-1 and 2-3 are oxygen and temperature, each
                                                        // big-endian in tenths. Byte 4 is the alarm byte and
                                                        // byte 5 the status bits. For example, i = 2 reads
                                                        // reply bytes 15 to 20.
                                                        byte[] paraArray = new byte[6];
                                                        byte checkByte = 0;
                                                        // This assumes extInfoElements, _ExtensionAmount and
                                                        // SendDataBuf all describe the same list in the
                                                        // same order. Whoever replaces the list must call
                                                        // PrepareSendBufData and update _ExtensionAmount
                                                        // before the next poll.
                                                        for (short i = 0; i < _ExtensionAmount; i++) {
                                                                ExtInfoElement current_element = extInfoElements
                                                                                .get(i);
                                                                // checkByte ORs the six bytes, so it is zero only
                                                                // when all six are zero. An all-zero block marks the
                                                                // extension offline.
                                                                checkByte = 0x00;
                                                                int index_Data = i * 6;
                                                                for (short j = 0; j < 6; j++) {
                                                                        checkByte |= recieveData[3
                                                                                        + index_Data + j];
                                                                        // 可以先不奇偶检验，只检测是否有在线的下位机
                                                                        paraArray[j] = recieveData[3
                                                                                        + index_Data + j];
                                                                }
                                                                // Alarm byte 0xFF together with status byte 0xFF
                                                                // wins over every other field. The extension shows
                                                                // offline and without alarm, and a red expiry notice
                                                                // replaces its refresh time.
                                                                if (paraArray[4] == (byte) 0xFF
                                                                                && paraArray[5] == (byte) 0xFF) {
                                                                        current_element
                                                                                        .setExtState(false);
                                                                        current_element
                                                                                        .setExtAlert(false);
                                                                        current_element
                                                                                        .setRefreshDateTime("服务到期，请及时续费!");
                                                                        current_element
                                                                                        .setRefreshDateTimeColor(getResources()
                                                                                                        .getColor(R.color.red));
                                                                } else if (checkByte != 0) {

                                                                        current_element.setExtState(true);

                                                                        // Status bits are decoded only for versions 13 and
                                                                        // 14. Both use bit 0 for start/stop 1, bit 1 for
                                                                        // auto, bit 2 for start/stop 2 and bit 7 for the CJ3
                                                                        // flag. Version 13 also copies bit 2 into the CJ2
                                                                        // flag. Version 14 adds bit 5 for auto/manual 2. For
                                                                        // example, status 0x83 sets auto, start/stop 1 and
                                                                        // CJ3.
                                                                        if (current_element
                                                                                        .getVersionNo() == VersionNo326) {
                                                                                // 设置手动自动
                                                                                if ((paraArray[5] & 2) == 2) {
                                                                                        current_element
                                                                                                        .setExtAutoManual(true); // Auto
                                                                                } else
                                                                                        current_element
                                                                                                        .setExtAutoManual(false); // Manual
                                                                                // 设置启停
                                                                                if ((paraArray[5] & 1) == 1) {
                                                                                        current_element
                                                                                                        .setExtStartStop(true);
                                                                                } else
                                                                                        current_element
                                                                                                        .setExtStartStop(false);

                                                                                if ((paraArray[5] & 4) == 4) {
                                                                                        current_element
                                                                                                        .setExtStartStop2(true);
                                                                                        current_element
                                                                                                        .setExtCJ2StartStop(true);
                                                                                } else {
                                                                                        current_element
                                                                                                        .setExtStartStop2(false);
                                                                                        current_element
                                                                                                        .setExtCJ2StartStop(false);
                                                                                }
                                                                                if ((paraArray[5] & 0x80) == 0x80) {
                                                                                        current_element
                                                                                                        .setExtCJ3StartStop(true);
                                                                                } else {
                                                                                        current_element
                                                                                                        .setExtCJ3StartStop(false);
                                                                                }
                                                                        } else if (current_element
                                                                                        .getVersionNo() == VersionNo327) {
                                                                                // 设置手动自动
                                                                                if ((paraArray[5] & 2) == 2) {
                                                                                        current_element
                                                                                                        .setExtAutoManual(true); // Auto
                                                                                } else
                                                                                        current_element
                                                                                                        .setExtAutoManual(false); // Manual
                                                                                // 设置启停
                                                                                if ((paraArray[5] & 1) == 1) {
                                                                                        current_element
                                                                                                        .setExtStartStop(true);
                                                                                } else
                                                                                        current_element
                                                                                                        .setExtStartStop(false);

                                                                                // 设置自动手动2
                                                                                if ((paraArray[5] & 0x20) == 0x20) {
                                                                                        current_element
                                                                                                        .setExtAutoManual2(true);
                                                                                } else {
                                                                                        current_element
                                                                                                        .setExtAutoManual2(false);
                                                                                }

                                                                                // 设置启停2
                                                                                if ((paraArray[5] & 4) == 4) {
                                                                                        current_element
                                                                                                        .setExtStartStop2(true);
                                                                                } else {
                                                                                        current_element
                                                                                                        .setExtStartStop2(false);
                                                                                }
                                                                                if ((paraArray[5] & 0x80) == 0x80) {
                                                                                        current_element
                                                                                                        .setExtCJ3StartStop(true);
                                                                                } else {
                                                                                        current_element
                                                                                                        .setExtCJ3StartStop(false);
                                                                                }
                                                                        }

                                                                        // 报警状态及报警代码(低4位)
                                                                        if (paraArray[4] == 0) {
                                                                                current_element.ExtAlert = false;
                                                                        } else {
                                                                                current_element.ExtAlert = true;
                                                                        }
                                                                        current_element.ExtAlertCode = paraArray[4] & 0x0F;

                                                                        // 将溶氧和温度值赋给分机
                                                                        int oxygen_msb = paraArray[0]
                                                                                        & 0x000000FF;
                                                                        // Masking with 0xFF maps each signed byte to 0..255
                                                                        // before combining. For example, 0x01 0x2C gives
                                                                        // 1*256 + 44 = 300, that is 30.0.
                                                                        int oxygen_lsb = paraArray[1]
                                                                                        & 0x000000FF;
                                                                        int temperaure_msb = paraArray[2]
                                                                                        & 0x000000FF;
                                                                        int temperaure_lsb = paraArray[3]
                                                                                        & 0x000000FF;
                                                                        // Bar values are whole units from integer division,
                                                                        // capped at 50 for temperature and 20 for oxygen.
                                                                        // The text values keep one decimal. For example, raw
                                                                        // 300 gives a temperature bar of 30 and the text
                                                                        // 30.0℃.
                                                                        int temperatureInt = (temperaure_msb * 256 + temperaure_lsb) / 10;
                                                                        if (temperatureInt > 50)
                                                                                temperatureInt = 50;
                                                                        current_element
                                                                                        .setTemperatureBarValue(temperatureInt); // 温度数值0-50度
                                                                        int oxygenInt = (oxygen_msb * 256 + oxygen_lsb) / 10;
                                                                        double oxygenFloat = (oxygen_msb * 256 + oxygen_lsb) / 10.0;
                                                                        if (oxygenInt > 20)
                                                                                oxygenInt = 20;
                                                                        current_element
                                                                                        .setOxygenBarValue(oxygenInt); // 溶氧值0-20毫克每升

                                                                        // 溶解氧告警设置
                                                                        float alertOxLimit = UserInfoActivity.alertOxLimit_value[userinfo.AlertOxLimitIndex];
                                                                        if (oxygenFloat <= alertOxLimit)
                                                                                current_element.isOxLimitAlert = true;
                                                                        else
                                                                                current_element.isOxLimitAlert = false;

                                                                        // The same 0.0 pattern formats both readings. For
                                                                        // example, raw oxygen 75 becomes 7.5mg.
                                                                        current_element.setTemperatureValue(format_temperature
                                                                                        .format((temperaure_msb * 256 + temperaure_lsb)
                                                                                                        / 10.0)
                                                                                        + "℃");
                                                                        current_element
                                                                                        .setOxygenValue(format_temperature
                                                                                                        .format((oxygen_msb
                                                                                                                        * 256
                                                                                                                        + oxygen_lsb)
                                                                                                                        / 10.0)
                                                                                                        + "mg");
                                                                        current_element
                                                                                        .setRefreshDateTime(dateTimeFormat
                                                                                                        .format(new Date()));
                                                                        current_element.setRefreshDateTimeColor(getResources()
                                                                                        .getColor(R.color.bisque));

                                                                        // 记录曾经在线，标记为非第一次执行查询
                                                                        current_element.setIsEverOnline(true);
                                                                } else {
                                                                        // All-zero block: only the online state changes. The
                                                                        // other fields keep their last values until
                                                                        // initAllExtState runs after a failed poll.
                                                                        current_element.setExtState(false);
                                                                }

                                                        }
                                                        // Set only after every extension has been decoded. A
                                                        // reply with a valid header counts as server online
                                                        // even when every extension in it is offline.
                                                        msg.what = 1;
                                                        sendByteRetInfo = "";
                                                        isEverOnline = true;
                                                        isNowOnline = true;

                                                } else {
                                                        sendByteRetInfo = "接收数据内容错误!";
                                                        msg.what = 0;
                                                }
                                                // Leaves the read loop once the full length has
                                                // arrived, whether or not the header matched.
                                                break;
                                        } else {
                                                // The timeout counts changes in the clock's seconds
                                                // field, not elapsed milliseconds. The 4th change
                                                // ends the wait after about 3 to 4 seconds.
                                                int second_now_now = Calendar.getInstance().get(
                                                                Calendar.SECOND);
                                                if (second_now != second_now_now) {
                                                        how_many_seconds++;
                                                        second_now = second_now_now;

                                                        if (how_many_seconds == 4) {
                                                                sendByteRetInfo = "与服务器数据通信超时!";
                                                                msg.what = 0;
                                                                break;
                                                        }
                                                }
                                        }
                                }
                                dos.close();
                                inStream.close();
                        } else {
                                sendByteRetInfo = "服务器系统不在线!";
                                msg.what = 0;
                        }
                } catch (Exception e) {
                        sendByteRetInfo = "通信异常, 请检查网络连接!";
                        msg.what = 0;
                } finally {
                        // The finally block also closes after exceptions. The field is set back to
                        // null because the detail readers and the progress dialog's cancel button
                        // use the same field.
                        try {
                                if (socket != null) {
                                        socket.close();
                                        socket = null;
                                }
                        } catch (Exception e) {
                                sendByteRetInfo = e.getMessage();
                        }
                }
                // Posted on every path, so the list, header and alarms update after a failure too.
                DisplayExtHandler.sendMessage(msg);
                return isNowOnline;
        }

        Handler loadExtDetailHandler = new Handler() {
                // Runs after a detail reader finishes. It dismisses and clears the progress dialog
                // and shows any error, then opens ShowExtDetail for click_position even when the
                // read failed.
                @Override
                public void handleMessage(Message msg) {
                        if (proDialog != null) {
                                proDialog.dismiss();
                                proDialog = null;
                        }
                        if (!sendByteRetInfo.equals(""))
                                AppUtility.ShowMessage(context, sendByteRetInfo, R.drawable.icon_alert);

                        Intent intent = new Intent(context, ShowExtDetail.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("ListView_Position", click_position);
                        intent.putExtras(bundle);
                        startActivity(intent);
                }
        };

        class DisplayDetailHandler implements Runnable {
                /**
                 * Initial load: fetches devices and user info, builds the poll request and resets
                 * states, then reports to initExtStateHandler. The timer starts only after the
                 * list and SendDataBuf exist, so its first tick polls with a complete request.
                 */
                @Override
                public void run() {

                        AppUtility.Result ret;

                        ConSQL sql = new ConSQL();

                        extInfoElements = sql.GetDtuInfoArray(usercode);

                        userinfo.UserCode = usercode;
                        // 获取用户相关信息
                        ret = sql.GetUserInfo(userinfo);

                        if (extInfoElements != null) {
                                _ExtensionAmount = extInfoElements.size();
                                PrepareSendBufData();
                                initAllExtState();
                                ret.resultCode = 1;
                        } else {
                                _ExtensionAmount = 0;
                                ret.resultCode = 2;
                                ret.resultMsg = "获取设备信息失败!";
                        }
                        Message m = new Message();
                        m.obj = ret;
                        m.what = -1;
                        initExtStateHandler.sendMessage(m);

                        // No timer starts with zero extensions, so neither polls nor blinking
                        // happen in that case.
                        if (ServerIpAddress != null && _ExtensionAmount > 0) {
                                startTimer();
                        }
                }
        }

        Handler initExtStateHandler = new Handler() {
                // Writes the user and extension count into the header. On success it installs a
                // new adapter over the current list and opens the expiry dialog when some service
                // expires within 30 days. On failure it appends the error message to the header.
                // Refresh also ends up here, so each reload gets a new adapter.
                @Override
                public void handleMessage(Message msg) {
                        if (proDialog != null)
                                proDialog.dismiss();
                        AppUtility.Result ret = (AppUtility.Result) msg.obj;
                        // 显示用户和分机总数到标题上
                        view_head.setText("用户:" + usercode + ", 分机:" + _ExtensionAmount + "   ");

                        if (ret.resultCode == 1) {

                                // The adapter is created even for an empty list, since every poll
                                // result notifies it. With zero extensions the timer is never
                                // started.
                                extListAdpater = new ExtInfoAdapter(context, extInfoElements);
                                view_extlist.setAdapter(extListAdpater);
                                if (_ExtensionAmount > 0) {
                                        // 判断是否存在即将过期的服务时间
                                        if (isExistAboutExpire()) {
                                                DisplayServiceExpiresTime();
                                        }
                                }

                        } else {
                                view_head.setText(view_head.getText() + " " + ret.resultMsg);
                        }
                }
        };

        Handler DisplayExtHandler = new Handler() {
                // Runs after every poll. It recomputes the four alarm flags from the elements,
                // vibrates and plays the tone unless muted or silenced, and redraws the list. On
                // what 0 it shows the error as a Toast, resets every element and marks the header
                // with a communication-interrupted note. On what 1 it counts the online extensions
                // into the header.
                @Override
                public void handleMessage(Message msg) {
                        if (proDialog != null)
                                proDialog.dismiss();
                        short _onlineAmount = 0;

                        isOfflineAlarm = false;
                        // A server outage alarms only after at least one earlier successful poll,
                        // so a server that has never answered stays silent.
                        if (isEverOnline && !isNowOnline) {
                                isOfflineAlarm = true;
                        }
                        isExtError = false;
                        isExtGoOffline = false;
                        isOxLimitAlert = false;

                        for (short i = 0; i < _ExtensionAmount; i++) {
                                if (extInfoElements.get(i).getExtAlert())
                                        isExtError = true;
                                // Extensions that have never been online are not counted, so
                                // devices that were never reachable do not raise an alarm.
                                if (!extInfoElements.get(i).getExtState()
                                                && extInfoElements.get(i).getIsEverOnline())
                                        isExtGoOffline = true;
                                if (extInfoElements.get(i).isOxLimitAlert) {
                                        isOxLimitAlert = true;
                                }
                        }

                        // While any flag stays set, the tone repeats with every poll, about every
                        // 20 seconds, until the user mutes or silences it.
                        if (isMuteMode || isClearAlarmTone) {
                                // 当前正在【静音】或【清除告警提示音】模式不提示声音
                        } else if (isOfflineAlarm || isExtGoOffline || isExtError || isOxLimitAlert) {
                                AppUtility.PlayVibrate(context);
                                // 播放告警提示音
                                AppUtility.PlayBeepSound2(context, R.raw.alert);
                        }

                        switch (msg.what) {
                        case 0:
                                if (sendByteRetInfo != null && !sendByteRetInfo.equals(""))
                                        Toast.makeText(context, sendByteRetInfo, Toast.LENGTH_SHORT)
                                                        .show();
                                // Resetting also clears ExtState, so after a failed poll every
                                // extension reads offline. Those seen online before keep
                                // isEverOnline and are shown as dropped.
                                initAllExtState();
                                extListAdpater.notifyDataSetChanged();
                                view_head.setText("用户:" + usercode + ", 分机:" + _ExtensionAmount
                                                + ", 通信中断!");
                                break;
                        case 1:
                                extListAdpater.notifyDataSetChanged();
                                for (short i = 0; i < extInfoElements.size(); i++) {
                                        if (extInfoElements.get(i).ExtState)
                                                _onlineAmount++;
                                }
                                view_head.setText("用户:" + usercode + ", 分机:" + _ExtensionAmount + ", 在线:"
                                                + _onlineAmount + "   ");
                                break;
                        default:
                                break;
                        }
                }
        };

        /**
         * Runs once per posted timer tick. It flips the blink phase and applies it to the general
         * icon when an offline or error flag is set, and to the oxygen icon when the oxygen flag
         * is set. Otherwise each icon is hidden. For example, with only isOxLimitAlert set, the
         * oxygen icon blinks every second and the other stays hidden.
         */
        Handler showAlarmViewHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                        if (isNowVisibilty == View.INVISIBLE)
                                isNowVisibilty = View.VISIBLE;
                        else
                                isNowVisibilty = View.INVISIBLE;

                        if (isOfflineAlarm || isExtGoOffline || isExtError) {
                                view_all_alarm.setVisibility(isNowVisibilty);
                        } else {
                                view_all_alarm.setVisibility(View.INVISIBLE);
                        }

                        if (isOxLimitAlert) {
                                view_oxlimit_alarm.setVisibility(isNowVisibilty);
                        } else {
                                view_oxlimit_alarm.setVisibility(View.INVISIBLE);
                        }
                }
        };

        // 点击显示明细信息时从服务端读取分机的参数数据
        class SendAndRecieveBytesHandler2 implements Runnable {
                /**
                 * Detail read for the clicked extension, done only when it is online. It stops the
                 * timer, waits for a running poll, sends the command from GetCommandBytes and
                 * reads the reply into paraAndCheckValueBuf. Version 14 uses command 8 and 31
                 * bytes, and other versions use command 6 and 25 bytes. A header of 0xCD 0xCD plus
                 * 0x86 or 0x88 counts as success. It then restarts the timer and always posts to
                 * loadExtDetailHandler.
                 */
                @Override
                public void run() {
                        if (extInfoElements.get(click_position).ExtState && ServerIpAddress != null) {
                                // Cancelling stops new ticks. The wait on isTimerRunning below
                                // covers a poll that is already in progress.
                                timer.cancel();

                                try {
                                        byte cmd = 6;
                                        int bufLen = paraAndCheckValueBuf.length;
                                        if (extInfoElements.get(click_position).getVersionNo() == VersionNo327) {
                                                cmd = 8;
                                        } else {
                                                bufLen = paraAndCheckValueBuf.length - 6;
                                        }
                                        // 如果定时器在运行则等待定时器结束!否则会引发定时器和查询数据连接同时发起，导致连接失败
                                        // throw Exception!
                                        while (isTimerRunning) {
                                        }

                                        // Uses the shared socket field, so the progress dialog's
                                        // cancel button can close this connection while it is in
                                        // use.
                                        socket = new Socket(ServerIpAddress, SERVERPORT);

                                        if (socket.isConnected()) {
                                                OutputStream outStream = socket.getOutputStream();

                                                DataInputStream inStream = new DataInputStream(socket.getInputStream());
                                                DataOutputStream dos = new DataOutputStream(outStream);
                                                dos.write(GetCommandBytes(click_position, cmd));
                                                dos.flush();

                                                int how_many_bytes = 0;
                                                int how_many_seconds = 0;
                                                int second_now = Calendar.getInstance().get(
                                                                Calendar.SECOND);
                                                while (true) {
                                                        if (inStream.available() > 0) {
                                                                // 开始读取数据
                                                                int read_byte = inStream.read(
                                                                                paraAndCheckValueBuf,
                                                                                how_many_bytes, bufLen
                                                                                                - how_many_bytes);
                                                                if (read_byte == -1) {
                                                                        sendByteRetInfo = "读取服务端数据出错!";
                                                                        break;
                                                                } else
                                                                        how_many_bytes += read_byte;
                                                        }

                                                        // The read is bounded by bufLen, so this holds
                                                        // exactly when bufLen bytes have arrived. Only the
                                                        // three header bytes are compared.
                                                        if (how_many_bytes >= bufLen) {
                                                                if (paraAndCheckValueBuf[0] == (byte) 0xCD
                                                                                && paraAndCheckValueBuf[1] == (byte) 0xCD
                                                                                && (paraAndCheckValueBuf[2] == (byte) 0x86 || paraAndCheckValueBuf[2] == (byte) 0x88)) {
                                                                        sendByteRetInfo = "";
                                                                } else {
                                                                        sendByteRetInfo = "接收到的数据内容不正确!";
                                                                }
                                                                break;
                                                        }

                                                        int second_now_new = Calendar.getInstance()
                                                                        .get(Calendar.SECOND);
                                                        if (second_now != second_now_new) {
                                                                how_many_seconds++;
                                                                second_now = second_now_new;

                                                                // Gives up at the fifth change of the seconds field,
                                                                // about 4 to 5 seconds after the request was sent.
                                                                if (how_many_seconds < 5) {
                                                                        continue;
                                                                } else {
                                                                        sendByteRetInfo = "接收数据超时!";
                                                                        break;
                                                                }
                                                        }
                                                }
                                                dos.close();
                                                inStream.close();
                                        } else {
                                                sendByteRetInfo = "服务器系统不在线!";
                                        }
                                } catch (Exception e) {
                                        sendByteRetInfo = "通信异常, 请检查网络连接!";
                                } finally {
                                        try {
                                                if (socket != null) {
                                                        socket.close();
                                                        socket = null;
                                                }
                                        } catch (Exception e) {
                                                sendByteRetInfo = e.getMessage();
                                        }
                                }
                                // Restarted whether the read succeeded or not.
                                startTimer();
                        }
                        // Posted even when no read took place, so the detail screen opens in every
                        // case.
                        Message msg = new Message();
                        loadExtDetailHandler.sendMessage(msg);
                }
        }

        // 从服务端读取分机参数，并更新明细参数
        class SendAndRecieveBytesHandler3 implements Runnable {
                /**
                 * Same exchange as the reader above, but always with command 6 and the full
                 * 31-byte buffer, and only header 0xCD 0xCD 0x86 is accepted. On success it copies
                 * reply byte 9 into ShowExtDetail.paraArray[3]. It also cancels and restarts the
                 * timer and ends by posting to loadExtDetailHandler.
                 */
                @Override
                public void run() {
                        if (extInfoElements.get(click_position).ExtState && ServerIpAddress != null) {
                                timer.cancel();

                                try {
                                        // 如果定时器在运行则等待定时器结束!否则会引发定时器和查询数据连接同时发起，导致连接失败
                                        // throw Exception!
                                        while (isTimerRunning) {
                                        }

                                        socket = new Socket(ServerIpAddress, SERVERPORT);

                                        if (socket.isConnected()) {
                                                OutputStream outStream = socket.getOutputStream();

                                                DataInputStream inStream = new DataInputStream(socket.getInputStream());
                                                DataOutputStream dos = new DataOutputStream(outStream);
                                                // 初始化查询通信指令
                                                dos.write(GetCommandBytes(click_position, (byte) 6));
                                                dos.flush();

                                                int how_many_bytes = 0;
                                                int how_many_seconds = 0;
                                                int second_now = Calendar.getInstance().get(
                                                                Calendar.SECOND);
                                                while (true) {
                                                        if (inStream.available() > 0) {
                                                                // 开始读取数据
                                                                int read_byte = inStream.read(
                                                                                paraAndCheckValueBuf,
                                                                                how_many_bytes,
                                                                                paraAndCheckValueBuf.length
                                                                                                - how_many_bytes);
                                                                if (read_byte == -1) {
                                                                        sendByteRetInfo = "读取服务端数据出错!";
                                                                        break;
                                                                } else
                                                                        how_many_bytes += read_byte;
                                                        }

                                                        // Equality works here because the bounded read
                                                        // cannot go past the buffer length.
                                                        if (how_many_bytes == paraAndCheckValueBuf.length) {
                                                                if (paraAndCheckValueBuf[0] == (byte) 0xCD
                                                                                && paraAndCheckValueBuf[1] == (byte) 0xCD
                                                                                && paraAndCheckValueBuf[2] == (byte) 0x86) {
                                                                        ShowExtDetail.paraArray[3] = paraAndCheckValueBuf[9];
                                                                } else {
                                                                        sendByteRetInfo = "接收到的数据内容不正确!";
                                                                }
                                                                break;
                                                        }

                                                        int second_now_new = Calendar.getInstance()
                                                                        .get(Calendar.SECOND);
                                                        if (second_now != second_now_new) {
                                                                how_many_seconds++;
                                                                second_now = second_now_new;

                                                                if (how_many_seconds < 5) {
                                                                        continue;
                                                                } else {
                                                                        sendByteRetInfo = "接收数据超时!";
                                                                        break;
                                                                }
                                                        }
                                                }
                                                dos.close();
                                                inStream.close();
                                        } else {
                                                sendByteRetInfo = "服务器系统不在线!";
                                        }
                                } catch (Exception e) {
                                        sendByteRetInfo = "通信异常, 请检查网络连接!";
                                } finally {
                                        try {
                                                if (socket != null) {
                                                        socket.close();
                                                        socket = null;
                                                }
                                        } catch (Exception e) {
                                                sendByteRetInfo = e.getMessage();
                                        }
                                }
                                startTimer();
                        }
                        Message msg = new Message();
                        loadExtDetailHandler.sendMessage(msg);
                }
        }

        /**
         * Entry point for a row's long press or More button. For an online extension, it shows a
         * cancelable progress dialog and starts the detail read thread. For an offline one, it
         * opens ShowExtDetail directly with the row position and makes no network call.
         */
        private void ReadDataAndShowExtDetail(int index) {
                click_position = index;
                if (extInfoElements.get(click_position).getExtState()) {
                        // 每次连接读取数据之前先提示
                        proDialog = new ProgressDialog(context);
                        proDialog.setTitle("提示...");
                        proDialog.setMessage("正在读取数据，请稍后...");
                        proDialog.setIcon(R.drawable.ic_action_about);
                        proDialog.setCanceledOnTouchOutside(false);
                        // Cancel closes whatever connection the shared socket field holds at that
                        // moment and ignores close errors.
                        proDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消",
                                        new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                int which) {
                                                        try {
                                                                if (socket != null) {
                                                                        socket.close();
                                                                        socket = null;
                                                                }
                                                        } catch (IOException e) {
                                                        }
                                                }
                                        });
                        proDialog.show();
                        new Thread(new SendAndRecieveBytesHandler2()).start();
                } else {
                        Intent intent = new Intent(context, ShowExtDetail.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("ListView_Position", click_position);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                }
        }

        /**
         * Adapter over extInfoElements that binds each element to one of two row layouts chosen by
         * version. Version 14 rows get two auto/manual indicators, and all others get one. Rows
         * are recycled through a ViewHolder kept in the view tag. Each bind attaches new
         * long-click and More-button listeners that carry the row position.
         */
        public class ExtInfoAdapter extends BaseAdapter {

                private static final int TYPE_LAYOUT_326 = 0;
                private static final int TYPE_LAYOUT_327 = 1;
                List<ExtInfoElement> elements;
                Context context;
                LayoutInflater inflater;

                /**
                 * Keeps the list by reference, so notifyDataSetChanged shows the in-place updates
                 * from polling. A reload replaces the static list, so it needs the new adapter
                 * that initExtStateHandler creates.
                 */
                public ExtInfoAdapter(Context context, List<ExtInfoElement> elements) {
                        this.context = context;
                        this.elements = elements;
                }

                public void refresh() {
                        notifyDataSetChanged();
                }

                /**
                 * Must return a value from 0 to getViewTypeCount()-1, because ListView recycles
                 * views per type. Returning 1 only for version 14 keeps each recycled row matched
                 * to its layout.
                 */
                @Override
                public int getItemViewType(int position) {
                        ExtInfoElement element = elements.get(position);
                        if (element.getVersionNo() == VersionNo327) {
                                return TYPE_LAYOUT_327;
                        } else {
                                return TYPE_LAYOUT_326;
                        }
                }

                @Override
                public int getViewTypeCount() {
                        return 2;
                }

                @Override
                public int getCount() {
                        return elements.size();
                }

                @Override
                public Object getItem(int position) {
                        return elements.get(position);
                }

                @Override
                public long getItemId(int position) {
                        return position;
                }

                /**
                 * Builds or reuses the row view, then fills status, readings, alarm and refresh
                 * time from the element at position.
                 */
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                        ViewHolder holder = null;
                        View view = null;
                        int itemViewType = getItemViewType(position);

                        // A new row inflates the layout for its type and caches its child views. A
                        // recycled convertView has the same type and therefore the matching
                        // layout, so its holder is reused.
                        if (convertView == null) {
                                if (inflater == null) {
                                        inflater = LayoutInflater.from(context);
                                }
                                holder = new ViewHolder();
                                if (itemViewType == TYPE_LAYOUT_326) {
                                        view = inflater.inflate(R.layout.list_child_item, null);
                                        holder.iconAutoManual = (ImageView) view
                                                        .findViewById(R.id.auto_manual_icon);
                                        holder.strAutoManual = (TextView) view
                                                        .findViewById(R.id.auto_manual_state);
                                        holder.iconStartStop1 = (ImageView) view
                                                        .findViewById(R.id.start_stop_icon1);
                                        holder.iconStartStop2 = (ImageView) view
                                                        .findViewById(R.id.start_stop_icon2);
                                        holder.iconStartStop3 = (ImageView) view
                                                        .findViewById(R.id.start_stop_icon3);
                                        holder.strStartStop1 = (TextView) view
                                                        .findViewById(R.id.start_stop_state1);
                                        holder.strStartStop2 = (TextView) view
                                                        .findViewById(R.id.start_stop_state2);
                                        holder.strStartStop3 = (TextView) view
                                                        .findViewById(R.id.start_stop_state3);
                                } else {
                                        view = inflater.inflate(R.layout.list_child_item2, null);
                                        holder.iconAutoManual1 = (ImageView) view
                                                        .findViewById(R.id.auto_manual_icon1);
                                        holder.strAutoManual1 = (TextView) view
                                                        .findViewById(R.id.auto_manual_state1);
                                        holder.iconAutoManual2 = (ImageView) view
                                                        .findViewById(R.id.auto_manual_icon2);
                                        holder.strAutoManual2 = (TextView) view
                                                        .findViewById(R.id.auto_manual_state2);
                                        holder.iconStartStop1 = (ImageView) view
                                                        .findViewById(R.id.start_stop_icon1);
                                        holder.iconStartStop2 = (ImageView) view
                                                        .findViewById(R.id.start_stop_icon2);
                                        holder.iconStartStop3 = (ImageView) view
                                                        .findViewById(R.id.start_stop_icon3);
                                        holder.strStartStop1 = (TextView) view
                                                        .findViewById(R.id.start_stop_state1);
                                        holder.strStartStop2 = (TextView) view
                                                        .findViewById(R.id.start_stop_state2);
                                        holder.strStartStop3 = (TextView) view
                                                        .findViewById(R.id.start_stop_state3);
                                }

                                // These views exist in both layouts, so they are looked up after
                                // the branch.
                                holder.extName = (TextView) view.findViewById(R.id.ext_name);
                                holder.iconState = (ImageView) view.findViewById(R.id.ext_on_off);
                                holder.extState = (TextView) view.findViewById(R.id.ext_state);
                                holder.iconOxygen = (ImageView) view.findViewById(R.id.oxygen_icon);
                                holder.strOxygen = (TextView) view.findViewById(R.id.oxygen_label);
                                holder.OxygenBar = (ProgressBar) view
                                                .findViewById(R.id.oxygen_ProgressBar);
                                holder.OxygenValue = (TextView) view.findViewById(R.id.oxygen_value);

                                holder.iconTemperature = (ImageView) view
                                                .findViewById(R.id.temperature_icon);
                                holder.strTemperature = (TextView) view
                                                .findViewById(R.id.temperature_label);
                                holder.TemperatureBar = (ProgressBar) view
                                                .findViewById(R.id.temperature_ProgressBar);
                                holder.TemperatureValue = (TextView) view
                                                .findViewById(R.id.temperature_value);
                                holder.iconAlert = (ImageView) view.findViewById(R.id.warning_icon);

                                holder.strAlert = (TextView) view.findViewById(R.id.warning_info);

                                holder.RefreshDateTime = (TextView) view
                                                .findViewById(R.id.lastrefresh_time);

                                holder.alertLowOx = (TextView) view.findViewById(R.id.ext_alert_lowOx);

                                holder.moreButton = (Button) view.findViewById(R.id.btnMoreInfo);

                                view.setTag(holder);
                        } else {
                                holder = (ViewHolder) convertView.getTag();
                                view = convertView;
                        }

                        ExtInfoElement extInfoElement = this.elements.get(position);
                        holder.extName.setText(ShowExtDetail.getDtuExtName(extInfoElement));
                        holder.RefreshDateTime.setText(extInfoElement.RefreshDateTime);
                        holder.RefreshDateTime.setTextColor(extInfoElement.RefreshDateTimeColor);

                        // Online rows show either normal running or the alarm code. Offline rows
                        // tell dropped (once online) from never online, and they hide the alarm
                        // icon.
                        if (extInfoElement.getExtState()) {
                                holder.iconState.setImageResource(R.drawable.icon_online);
                                holder.extState.setText("在线");
                                holder.extState.setTextColor(Color.rgb(000, 80, 00));
                                holder.iconAlert.setVisibility(View.VISIBLE);
                                if (extInfoElement.getExtAlert()) {
                                        holder.strAlert.setText("报警("
                                                        + extInfoElement.getExtAlertCode() + ")");
                                        holder.iconAlert.setImageResource(R.drawable.icon_warning);
                                } else {
                                        holder.strAlert.setText("正常运行");
                                        holder.iconAlert.setImageResource(R.drawable.icon_running);
                                }
                        } else {
                                holder.iconState.setImageResource(R.drawable.icon_offline);
                                if (extInfoElement.getIsEverOnline())
                                        holder.extState.setText("掉线");
                                else
                                        holder.extState.setText("离线");
                                holder.extState.setTextColor(Color.rgb(80, 00, 00));
                                holder.iconAlert.setVisibility(View.GONE);
                                holder.strAlert.setText("");
                        }
                        // Holder fields that a layout lacks stay null, which is why each use is
                        // guarded.
                        if (itemViewType == TYPE_LAYOUT_326) {// 非327版本分机
                                if (extInfoElement.getExtAutoManual()) {
                                        if (holder.strAutoManual != null)
                                                holder.strAutoManual.setText("自动状态");
                                        if (holder.iconAutoManual != null)
                                                holder.iconAutoManual.setImageResource(R.drawable.icon_auto);
                                } else {
                                        if (holder.strAutoManual != null)
                                                holder.strAutoManual.setText("手动状态");
                                        if (holder.iconAutoManual != null)
                                                holder.iconAutoManual.setImageResource(R.drawable.icon_manual);
                                }
                        } else {// 327版本分机
                                if (holder.strAutoManual1 != null) {
                                        if (extInfoElement.getExtAutoManual()) {
                                                holder.strAutoManual1.setText("自动1");
                                        } else {
                                                holder.strAutoManual1.setText("手动1");
                                        }
                                }
                                if (holder.iconAutoManual1 != null) {
                                        if (extInfoElement.getExtAutoManual()) {
                                                holder.iconAutoManual1.setImageResource(R.drawable.icon_auto);
                                        } else {
                                                holder.iconAutoManual1.setImageResource(R.drawable.icon_manual);
                                        }
                                }

                                if (holder.strAutoManual2 != null) {
                                        if (extInfoElement.getExtAutoManual2()) {
                                                holder.strAutoManual2.setText("自动2");
                                        } else {
                                                holder.strAutoManual2.setText("手动2");
                                        }
                                }
                                if (holder.iconAutoManual2 != null) {
                                        if (extInfoElement.getExtAutoManual2()) {
                                                holder.iconAutoManual2.setImageResource(R.drawable.icon_auto);
                                        } else {
                                                holder.iconAutoManual2.setImageResource(R.drawable.icon_manual);
                                        }
                                }
                        }

                        if (extInfoElement.getExtStartStop()) {
                                if (holder.iconStartStop1 != null)
                                        holder.iconStartStop1.setImageResource(R.drawable.icon_start);
                        } else if (holder.iconStartStop1 != null)
                                holder.iconStartStop1.setImageResource(R.drawable.icon_stop);

                        if (itemViewType == TYPE_LAYOUT_326) {// 非327版本分机
                                if (extInfoElement.getExtStartStop2()) {
                                        if (holder.iconStartStop2 != null)
                                                holder.iconStartStop2.setImageResource(R.drawable.icon_start);
                                } else {
                                        if (holder.iconStartStop2 != null)
                                                holder.iconStartStop2.setImageResource(R.drawable.icon_stop);
                                }

                                if (extInfoElement.getExtCJ3StartStop()) {
                                        if (holder.iconStartStop3 != null)
                                                holder.iconStartStop3.setImageResource(R.drawable.icon_start);
                                } else {
                                        if (holder.iconStartStop3 != null)
                                                holder.iconStartStop3.setImageResource(R.drawable.icon_stop);
                                }
                        } else {// 327版本分机
                                if (extInfoElement.getExtStartStop2()) {
                                        if (holder.iconStartStop2 != null)
                                                holder.iconStartStop2.setImageResource(R.drawable.icon_start);
                                } else {
                                        if (holder.iconStartStop2 != null)
                                                holder.iconStartStop2.setImageResource(R.drawable.icon_stop);
                                }

                                if (extInfoElement.getExtCJ3StartStop()) {
                                        if (holder.iconStartStop3 != null)
                                                holder.iconStartStop3.setImageResource(R.drawable.icon_start);
                                } else {
                                        if (holder.iconStartStop3 != null)
                                                holder.iconStartStop3.setImageResource(R.drawable.icon_stop);
                                }
                        }

                        // Caps the bars at 20 and 50 again, matching the caps applied when
                        // decoding.
                        if (extInfoElement.getOxygenBarValue() < 20) {
                                holder.OxygenBar.setProgress(extInfoElement.getOxygenBarValue());
                        } else {
                                holder.OxygenBar.setProgress(20);
                        }
                        if (extInfoElement.getTemperatureBarValue() < 50) {
                                holder.TemperatureBar.setProgress(extInfoElement
                                                .getTemperatureBarValue());
                        } else {
                                holder.TemperatureBar.setProgress(50);
                        }
                        holder.OxygenValue.setText(extInfoElement.getOxygenValue());

                        holder.TemperatureValue.setText(extInfoElement.getTemperatureValue());

                        if (extInfoElement.isOxLimitAlert) {
                                holder.alertLowOx.setVisibility(View.VISIBLE);
                        } else {
                                holder.alertLowOx.setVisibility(View.GONE);
                        }

                        // New listeners on every bind capture the current position, so a recycled
                        // view always acts on the row it shows now.
                        OnItemChildClickListener listener1 = new OnItemChildClickListener(position);
                        view.setOnLongClickListener(listener1);

                        holder.moreButton = (Button) view.findViewById(R.id.btnMoreInfo);
                        OnMoreButtonClickListener listener2 = new OnMoreButtonClickListener(position);
                        holder.moreButton.setOnClickListener(listener2);
                        return view;
                }

                /**
                 * Caches one row's child view lookups. Fields belonging to the other layout stay
                 * null.
                 */
                class ViewHolder {
                        TextView extName;
                        ImageView iconState;
                        TextView extState;
                        ImageView iconOxygen;
                        TextView strOxygen;
                        ProgressBar OxygenBar;
                        TextView OxygenValue;
                        ImageView iconTemperature;
                        TextView strTemperature;
                        ProgressBar TemperatureBar;
                        TextView TemperatureValue;
                        TextView alertLowOx;
                        Button moreButton;
                        TextView AlertLowOxValue;

                        // 手自动状态
                        TextView strAutoManual;
                        ImageView iconAutoManual;

                        // 启停状态1
                        TextView strStartStop1;
                        ImageView iconStartStop1;

                        // 启停状态2
                        TextView strStartStop2;
                        ImageView iconStartStop2;

                        // 启停状态3
                        TextView strStartStop3;
                        ImageView iconStartStop3;

                        ImageView iconAlert;
                        TextView strAlert;
                        TextView RefreshDateTime;

                        // 手自动状态1
                        TextView strAutoManual1;
                        ImageView iconAutoManual1;

                        // 手自动状态2
                        TextView strAutoManual2;
                        ImageView iconAutoManual2;

                }
        }

        /**
         * Builds the 7-byte request for one extension: 0xCC 0xCC, the command, the element's DTU
         * index high and low bytes, its extension index and a check byte. The check byte is the
         * sum of bytes 2 to 5, truncated to 8 bits. For example, command 6 with index bytes 0x00
         * 0x10 and extension 3 gives 6+16+3 = 25 (0x19).
         */
        private byte[] GetCommandBytes(int items, byte command) {
                byte[] retByteArray = new byte[7];
                retByteArray[0] = (byte) 0xCC;
                retByteArray[1] = (byte) 0xCC;
                retByteArray[2] = command;
                retByteArray[3] = extInfoElements.get(items).getDtuIndexHighByte();
                retByteArray[4] = extInfoElements.get(items).getDtuIndexLowByte();
                retByteArray[5] = (byte) extInfoElements.get(items).getExtIndex();
                retByteArray[6] = (byte) (retByteArray[2] + retByteArray[3] + retByteArray[4] + retByteArray[5]);
                return retByteArray;
        }

        /**
         * Resets every element to an offline, zeroed display state but leaves isEverOnline alone,
         * so previously seen devices still show as dropped. It runs after each list load and after
         * every failed poll. A null list is ignored.
         */
        private void initAllExtState() {
                if (extInfoElements != null) {
                        for (int i = 0; i < extInfoElements.size(); i++) {
                                extInfoElements.get(i).setExtState(false);
                                extInfoElements.get(i).setExtAutoManual(false);
                                extInfoElements.get(i).setExtStartStop(false);
                                extInfoElements.get(i).setExtStartStop2(false);
                                extInfoElements.get(i).setExtAlert(false);
                                extInfoElements.get(i).setExtAlertCode(0);
                                extInfoElements.get(i).setOxygenValue("0.0mg");
                                extInfoElements.get(i).setTemperatureValue("0.0℃");
                                extInfoElements.get(i).setOxygenBarValue(0);
                                extInfoElements.get(i).setTemperatureBarValue(0);
                                extInfoElements.get(i).setRefreshDateTime("");
                                extInfoElements.get(i).setRefreshDateTimeColor(
                                                getResources().getColor(R.color.navy));
                                extInfoElements.get(i).setAlertLowOxValue("");
                                extInfoElements.get(i).isOxLimitAlert = false;
                        }
                }
        }

        class refreshExtInfoHandler implements Runnable {
                /**
                 * Reloads the device list the same way as the initial load, then polls once
                 * directly on this thread. The running timer is neither stopped nor restarted and
                 * keeps polling with the rebuilt request. If no timer started at launch because
                 * there were no extensions, refresh does not start one.
                 */
                @Override
                public void run() {

                        // 定时器运行提供最新的信息不再执行更新数据
                        if (isTimerRunning)
                                return;

                        AppUtility.Result result = new AppUtility.Result();

                        ConSQL sql = new ConSQL();

                        extInfoElements = sql.GetDtuInfoArray(usercode);

                        if (extInfoElements != null) {
                                _ExtensionAmount = extInfoElements.size();
                                PrepareSendBufData();
                                initAllExtState();
                                result.resultCode = 1;
                        } else {
                                _ExtensionAmount = 0;
                                result.resultCode = 2;
                                result.resultMsg = "获取设备信息失败!";
                        }
                        Message m = new Message();
                        m.obj = result;
                        m.what = -1;
                        initExtStateHandler.sendMessage(m);
                        // Posts its own DisplayExtHandler message, so the header and alarms update
                        // right after the reload.
                        GetExtStateFromServer();
                }
        }

        /**
         * Collects one hint per empty field, each ending in a newline, and shows them in a Toast
         * without the final newline. It returns true only when no hint was added. For example, an
         * empty device number and name give two lines and false.
         */
        private boolean validateAddDtuForm(String pUserCode, String pDeviceNo, String pDeviceName) {
                StringBuilder sb = new StringBuilder();
                if (pUserCode.length() < 1)
                        sb.append(getText(R.string.suggust_userName) + "\n");
                if (pDeviceNo.length() < 1)
                        sb.append(getText(R.string.suggust_deviceNo) + "\n");
                if (pDeviceName.length() < 1)
                        sb.append(getText(R.string.suggust_deviceName) + "\n");
                // With no hints this is -1, but it is used only when hints exist.
                int endIndex = sb.length() - 1;
                if (sb.length() > 0) {
                        Toast.makeText(this, sb.subSequence(0, endIndex), Toast.LENGTH_SHORT).show();
                        return false;
                } else {
                        return true;
                }
        }

        /**
         * Same pattern, plus a hint when the new password and its confirmation differ. Two empty
         * new-password fields are equal, so they produce only the two empty-field hints.
         */
        private boolean validateChangePassForm(String pOldPassword, String pNewPassword,
                        String pConfirmNewPasswd) {
                StringBuilder sb = new StringBuilder();
                if (pOldPassword.length() < 1)
                        sb.append("原密码不能为空!\n");
                if (pNewPassword.length() < 1)
                        sb.append("新密码不能为空!\n");
                if (pConfirmNewPasswd.length() < 1)
                        sb.append("确认密码不能为空!\n");
                // Compares the trimmed strings, so surrounding spaces never cause a mismatch.
                if (!pNewPassword.equals(pConfirmNewPasswd)) {
                        sb.append("两次输入的新密码不一致!\n");
                }
                int endIndex = sb.length() - 1;
                if (sb.length() > 0) {
                        Toast.makeText(this, sb.subSequence(0, endIndex), Toast.LENGTH_SHORT).show();
                        return false;
                } else {
                        return true;
                }

        }

        /**
         * Long-press listener bound to one row position. Returning true consumes the event, so no
         * plain click follows it.
         */
        private class OnItemChildClickListener implements View.OnLongClickListener {

                private int clickIndex;

                public OnItemChildClickListener(int index) {
                        clickIndex = index;
                }

                @Override
                public boolean onLongClick(View v) {
                        ReadDataAndShowExtDetail(clickIndex);
                        return true;
                }
        }

        /**
         * More-button listener that opens the same detail flow for its row position.
         */
        private class OnMoreButtonClickListener implements View.OnClickListener {

                private int clickIndex;

                public OnMoreButtonClickListener(int index) {
                        clickIndex = index;
                }

                @Override
                public void onClick(View v) {
                        ReadDataAndShowExtDetail(clickIndex);
                }
        }

        /**
         * Asks whether to turn the alarm tone on or off, depending on isClearAlarmTone. On
         * confirm, it flips the flag and swaps the speaker icon. Silencing affects only tone and
         * vibration, and the icons keep blinking. The labels are swapped: the negative slot
         * carries yes.
         */
        private class OnAllAlarmButtonClickListener implements View.OnClickListener {
                @Override
                public void onClick(View view) {
                        String alertText = "是否打开报警提示音?";
                        if (isClearAlarmTone) {
                                alertText = "是否打开报警提示音?";
                        } else {
                                alertText = "是否关闭报警提示音?";
                        }
                        new AlertDialog.Builder(context).setIcon(R.drawable.ic_action_help)
                                        .setCancelable(false).setTitle("提示...").setMessage(alertText)
                                        .setPositiveButton("否", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                int which) {
                                                }
                                        })
                                        .setNegativeButton("是", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                int which) {
                                                        if (isClearAlarmTone) {
                                                                isClearAlarmTone = false;
                                                                view_all_alarm.setImageResource(R.drawable.icon_speaker);
                                                        } else {
                                                                isClearAlarmTone = true;
                                                                view_all_alarm.setImageResource(R.drawable.icon_speaker_mute);
                                                        }
                                                }
                                        }).show();
                }

        }

        // 允许dialog关闭
        private void setCloseDialogWindowEnabled(DialogInterface dialog) {
                // Uses reflection to set the private mShowing field declared on the dialog's
                // superclass. The platform Dialog skips dismissal while that field is false.
                // Setting it true lets the next dismiss or cancel close the dialog. A reflection
                // failure is swallowed, and the dialog then closes as usual.
                try {
                        Field field = dialog.getClass().getSuperclass()
                                        .getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, true);
                } catch (Exception ex) {
                        ex.getMessage();
                }
        }

        // 阻止dialog关闭
        private void setCloseDialogWindowDisabled(DialogInterface dialog) {
                // Sets mShowing to false, so the automatic dismissal after a button click is
                // skipped and the dialog stays on screen.
                try {
                        Field field = dialog.getClass().getSuperclass()
                                        .getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, false);
                } catch (Exception ex) {
                        ex.getMessage();
                }
        }

        /**
         * Rebuilds the poll request from the current list: header 0xCC 0xCC, command 0x02, the
         * count as one byte, and the three index bytes of each element. A final check byte sums
         * everything after the two header bytes, truncated to 8 bits. For example, 2 extensions
         * give 2*3+5 = 11 bytes. The count cast keeps only the low 8 bits, so 256 extensions would
         * be sent as 0.
         */
        private void PrepareSendBufData() {
                if (extInfoElements == null)
                        return;
                int extAmount = extInfoElements.size();

                SendDataBuf = null;

                SendDataBuf = new byte[extAmount * 3 + 5];
                SendDataBuf[0] = (byte) 0xCC;
                SendDataBuf[1] = (byte) 0xCC;
                SendDataBuf[2] = 0x02;
                SendDataBuf[3] = (byte) extAmount;
                byte checkByte = (byte) (SendDataBuf[2] + SendDataBuf[3]);

                for (int i = 0; i < extAmount; i++) {
                        SendDataBuf[4 + i * 3] = extInfoElements.get(i).getDtuIndexHighByte();
                        checkByte += SendDataBuf[4 + i * 3];
                        SendDataBuf[5 + i * 3] = extInfoElements.get(i).getDtuIndexLowByte();
                        checkByte += SendDataBuf[5 + i * 3];
                        SendDataBuf[6 + i * 3] = (byte) extInfoElements.get(i).getExtIndex();
                        checkByte += SendDataBuf[6 + i * 3];
                }
                SendDataBuf[SendDataBuf.length - 1] = checkByte;
        }

        /**
         * Confirmation before quitting. Confirm finishes the activity, and its onDestroy ends the
         * process. Cancel does nothing.
         */
        private void SystemExit() {
                new AlertDialog.Builder(instance).setIcon(R.drawable.ic_action_help)
                                .setCancelable(false).setTitle("提示...").setMessage("确认退出系统吗?")
                                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                })
                                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                                instance.finish();
                                        }
                                }).show();
        }

        /**
         * Cancels the timer, drops the shared list, then ends the whole process with System.exit
         * after the superclass cleanup. Getting back to this screen therefore means starting the
         * app again.
         */
        @Override
        protected void onDestroy() {
                if (timer != null)
                        timer.cancel();
                extInfoElements = null;
                super.onDestroy();
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
        }

        /**
         * Back asks for exit confirmation on the first press only and ignores auto-repeat. The
         * method returns true for every key, so the default back handling never runs and every key
         * press stops here.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                        if (event.getRepeatCount() == 0) {
                                // 按返回键时提示是否退出系统
                                SystemExit();
                        }
                        break;
                default:
                        break;
                }
                return true;
        }
}
