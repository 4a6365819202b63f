/*
 * Main screen of a car audio controller. It keeps Bluetooth work behind runtime permissions,
 * starts connecting and scanning through the BluetoothFacade singleton, and opens a feature screen
 * for each portal button after setting the mode and route. It also offers map navigation to a
 * saved location through installed map apps. The permission flow runs like this: onCreate checks
 * hasRequiredPermissions and otherwise calls requestRequiredPermissions; EasyPermissions reports
 * results to onPermissionsGranted or onPermissionsDenied; a permanent denial opens app settings
 * with code 123, whose return is checked again in onActivityResult. The back key must be pressed
 * twice within three seconds, tracked through backPressed and exitHandler.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.device.BluetoothFacade;
import app.device.DeviceConnection;

import app.protocol.ByteUtil;
import app.protocol.CarDataHandler;

import com.example.dialog.IOSDialogFragment;
import com.wellarix.bluetrum.car_audio.R;

import ble.BleCommand;
import ble.BleEventDispatcher;

import map.GeoPoint;
import map.LocationStore;
import map.MapNavigator;

import player.PlaybackController;

import util.EventType;
import util.Logger;
import util.ToastUtil;

import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements PermissionCallbacks so that EasyPermissions can hand permission results back to this
 * activity through onPermissionsGranted and onPermissionsDenied.
 */
public class MainActivity extends BaseStackActivity implements EasyPermissions.PermissionCallbacks {

    private final static String tag = "MainActivity";

    private String[] blePermissions = {android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.ACCESS_COARSE_LOCATION};
    private ImageButton locationButton;
    private Dialog permissionDialog;

    /**
     * Set to true by the first back press and cleared by exitHandler 3000 ms later; a second press
     * while it is true finishes the activity.
     */
    private boolean backPressed = false;

    /**
     * A Handler built without a Looper binds to the thread that creates the activity, so the reset
     * runs on the main thread. Its only message is the empty what=0 message from handleBackPress.
     */
    Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            backPressed = false;
        }
    };

    /**
     * Used below API 31 (S) by hasRequiredPermissions and requestRequiredPermissions.
     */
    public static final String[] locationPermissions =
            new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
            };

    /**
     * Used from API 31 (S) on, where BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions
     * and must be granted together with location.
     */
    public static final String[] scanPermissions =
            new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.BLUETOOTH_SCAN,
                    android.Manifest.permission.BLUETOOTH_CONNECT
            };

    /**
     * Example: a press at 0 ms shows the exit toast and schedules the reset at 3000 ms; a press at
     * 2000 ms finishes; a press at 3500 ms finds the flag cleared and starts over.
     */
    private void handleBackPress() {
        if (backPressed) {
            finish();
            ToastUtil.cancel();
        } else {
            backPressed = true;
            ToastUtil.show(getApplicationContext(), getResources().getString(R.string.app_exit));
            // The what value 0 must match removeMessages(0) in onDestroy so that a pending reset
            // is dropped when the activity is destroyed.
            exitHandler.sendEmptyMessageDelayed(0, 3000);
        }
    }


    public static boolean hasPermissions(Activity activity, String[] permissions) {
        return EasyPermissions.hasPermissions(activity, permissions);
    }

    public static void requestPermissionsWithRationale(Activity activity, String permissionRationale, int requestCode, String[] permissions) {
        EasyPermissions.requestPermissions(activity, permissionRationale, requestCode, permissions);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the raw result to EasyPermissions, which sorts the permissions into granted and
        // denied lists and calls back into this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // A partial grant also lands here; nothing starts until every required permission is held.
        if (!hasRequiredPermissions()) {
            return;
        }
        ToastUtil.show(this, getResources().getString(R.string.tip_Permission_Granted));
        // Same start sequence as onCreate, and the two copies must be kept in step: connect with a
        // new CarDataHandler, scan, select the first already connected device and reset the scan,
        // then release.
        BluetoothFacade.getInstance().connectDevice(this, new CarDataHandler());//连接
        BluetoothFacade.getInstance().startScan();

        List<DeviceConnection> connections = BluetoothFacade.getInstance().getConnectedDevices();
        // Only index 0 is selected, so with several connected devices the facade's list order
        // decides which one becomes current.
        if (connections.size() > 0) {
            BluetoothFacade.getInstance().selectDevice(connections.get(0).getAddress());
            BluetoothFacade.getInstance().resetScan();
        }
        BluetoothFacade.getInstance().release();
    }


    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        ToastUtil.show(this, getResources().getString(R.string.tip_Permission_Denied));
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // Code 123 matches openAppDetailsSettings, so returning from the settings screen lands
            // in the 123 branch of onActivityResult.
            new AppSettingsDialog.Builder(this).setRequestCode(123).build().show();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * 打开app详细设置界面
     */
    private void openAppDetailsSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // Code 123 routes the return from settings to the permission check again in
        // onActivityResult.
        startActivityForResult(intent, 123);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 2 with request code 1 comes from the scan screen opened in
        // portalBleSearchClick. Its "idString" extra identifies the chosen device. A null, empty
        // or whitespace-only address is reported as an invalid device.
        if (resultCode == 2) {
            if (requestCode == 1) {
                String deviceAddress = data.getStringExtra("idString");
                if (deviceAddress != null && !deviceAddress.trim().equals("")) {
                    // getDevice yields null for an address the facade does not know; that case
                    // shows the same invalid-device toast as an empty address.
                    DeviceConnection connection = BluetoothFacade.getInstance().getDevice(deviceAddress);
                    if (connection != null) {
                        BluetoothFacade.getInstance().selectDevice(connection.getAddress());
                        // The device is selected first and forgotten only when it is not
                        // connected; the update event below is posted in both cases.
                        if (connection.getState() != DeviceConnection.ConnectionState.connected) {
                            BluetoothFacade.getInstance().forgetDevice(deviceAddress);
                        }
                        // Broadcasts the chosen address under BLE_UPDATE_DEVICE_INFO so listeners
                        // can refresh their device data.
                        BleEventDispatcher.post(BleCommand.BLE_UPDATE_DEVICE_INFO.toNumber(), connection.getAddress());
                    } else {
                        ToastUtil.show(getApplicationContext(), getResources().getString(R.string.device_invalid));
                    }
                } else {
                    ToastUtil.show(getApplicationContext(), getResources().getString(R.string.device_invalid));
                }
            }

        } else if (requestCode == 123) {//配置完App的权限后回调
            // Runtime permissions exist only from API 23. Below that the branch does nothing. The
            // required permissions are checked, and the dialog is shown again while any is still
            // missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0及以上手机
                //权限判断
                if (!hasRequiredPermissions()) {
                    //提示对话框
                    showStoragePermissionDialog();
                } else {// 已经授权，隐藏dialog
                    // The dialog is kept in permissionDialog so that this branch can close it once
                    // the settings screen has granted everything.
                    if (permissionDialog != null && permissionDialog.isShowing()) {
                        permissionDialog.dismiss();//关闭dialog
                    }
                    ToastUtil.show(getApplicationContext(), getResources().getString(R.string.tip_Permission_Granted));
                }
            }
        }
    }

    /**
     * 翻到设置界面，设置权限
     */
    private void showStoragePermissionDialog() {
        // The dialog cannot be cancelled, so the user must either open settings, which loops back
        // through code 123, or leave, which finishes the activity.
        permissionDialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle("存储权限不可用")
                .setMessage("请在-应用设置-权限-中，允许该App使用蓝牙权限")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //跳转到应用设置界面
                        openAppDetailsSettings();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false).show();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);

        locationButton = findViewById(R.id.location_btn);

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocationMenu();
            }
        });

        // Bluetooth starts only when every required permission is held; otherwise the request is
        // made and onPermissionsGranted runs the same sequence later.
        if (hasRequiredPermissions()) {
            BluetoothFacade.getInstance().connectDevice(this, new CarDataHandler());//连接
            BluetoothFacade.getInstance().startScan();

            List<DeviceConnection> connections = BluetoothFacade.getInstance().getConnectedDevices();
            if (connections.size() > 0) {
                BluetoothFacade.getInstance().selectDevice(connections.get(0).getAddress());
                BluetoothFacade.getInstance().resetScan();
            }
            BluetoothFacade.getInstance().release();
        } else {
            requestRequiredPermissions();
        }

        // Runs whether or not permissions are held, and pairs with the release in onDestroy.
        PlaybackController.getInstance().init(getApplicationContext());
    }

    public boolean hasRequiredPermissions() {
        // API 31 and above check scanPermissions, earlier versions locationPermissions. All of the
        // array must be granted for true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return hasPermissions(this, scanPermissions);
        } else {
            return hasPermissions(this, locationPermissions);
        }
    }

    public void requestRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Every portal uses the same request code 2222, so the callbacks cannot tell which
            // button started the request.
            requestPermissionsWithRationale(this, getResources().getString(R.string.tip_Permission_Location),
                    2222, scanPermissions);
        } else {
            requestPermissionsWithRationale(this, getResources().getString(R.string.tip_Permission_Location),
                    2222, locationPermissions);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        PlaybackController.getInstance().release();

        // The null check is needed because the field is cleared here. Removing message 0 first
        // stops a delayed reset from running after destruction.
        if (exitHandler != null) {
            exitHandler.removeMessages(0);
            exitHandler = null;
        }

        // Scanning is stopped before the facade is cleared.
        BluetoothFacade.getInstance().stopScan();
        BluetoothFacade.getInstance().clear();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the foreground: feature screens change the route, so the main
        // route is set again and portal alpha is refreshed.
        updatePortalAlpha();

        setRoute(ByteUtil.mainRoute());
    }

    // Custom menu items. Each represents a navigation option.
    private IOSDialogFragment menuDialog;
    /**
     * Holds package names whose indices line up with the display names from getInstalledMapNames;
     * the dialog's click index selects from this array.
     */
    private String[] menuItems;
    protected String selectedMenuItem;

    /**
     * Displays the custom third party navigation menu, if a location is saved and any
     * navigation apps are available. Otherwise, displays an error message.
     */
    protected void showLocationMenu() {
        // Any earlier dialog is dismissed first so that repeated taps do not stack menus.
        if (menuDialog != null) {
            menuDialog.dismiss();
            menuDialog = null;
        }

        LocationStore.SavedLocation latLng = LocationStore.getInstance().getSavedLocation(this.getApplicationContext());
        // Both latitude and longitude must be non-empty strings; a null record or either empty
        // field gives the no-saved-location toast.
        if (latLng == null || TextUtils.isEmpty(latLng.getLatitude()) || TextUtils.isEmpty(latLng.getLongitude())) {
            ToastUtil.show(this, getResources().getString(R.string.car_map_location_nosave));
            return;
        }

        menuItems = MapNavigator.getInstalledMapPackages(this);

        // An empty package array means no supported map app is installed, so no dialog is built.
        if (menuItems.length > 0) {
            menuDialog = IOSDialogFragment.newInstance(MapNavigator.getInstalledMapNames(this), new IOSDialogFragment.OnItemClickListener() {
                @Override
                public void onItemClick(int selectedIndex) {
                    // The bounds check ignores any index that falls outside the package array.
                    if (selectedIndex < menuItems.length) {
                        selectedMenuItem = menuItems[selectedIndex];
                        Log.e(tag, "menuDialogFragment.onclick:" + selectedMenuItem);
                        // The location is read again at click time because it may have changed
                        // while the menu was open.
                        LocationStore.SavedLocation latLng = LocationStore.getInstance().getSavedLocation(MainActivity.this.getApplicationContext());
                        if (latLng == null || TextUtils.isEmpty(latLng.getLatitude()) || TextUtils.isEmpty(latLng.getLongitude())) {
                            ToastUtil.show(MainActivity.this, getResources().getString(R.string.car_map_location_nosave));
                            return;
                        }
                        // The stored strings are parsed as doubles, latitude first, and passed
                        // with the chosen package to MapNavigator.
                        GeoPoint coords = GeoPoint.of(Double.parseDouble(latLng.getLatitude()), Double.parseDouble(latLng.getLongitude()));
                        MapNavigator.navigate(MainActivity.this.getApplicationContext(), coords, selectedMenuItem);
                    }
                }
            });
            // Now, show the dialog fragment.
            menuDialog.show(this.getFragmentManager(), "Maps");
        } else {
            ToastUtil.show(this, getResources().getString(R.string.car_map_no_installed));
        }
    }

    /**
     * 刷新入口按钮是否可用，不支持的功能显示成透明度低
     */
    private void updatePortalAlpha() {
        View btMusicView = findViewById(R.id.portal_bt_music);//蓝牙音乐
        View radioView = findViewById(R.id.portal_radio);//收音机
        View auxView = findViewById(R.id.portal_aux);//AUX
        View usbView = findViewById(R.id.portal_usb);//USB
        View sdcardView = findViewById(R.id.portal_sdcard);//TF卡
        View lightCtrlView = findViewById(R.id.portal_light);//灯光控制

        // Every portal is reset to full opacity first, so a function that becomes supported again
        // regains full opacity; only the light portal is dimmed here.
        btMusicView.setAlpha(1.0f);
        radioView.setAlpha(1.0f);
        auxView.setAlpha(1.0f);
        usbView.setAlpha(1.0f);
        sdcardView.setAlpha(1.0f);
        lightCtrlView.setAlpha(1.0f);

        //灯光控制
        if (!isFunctionSupported(16)) {
            lightCtrlView.setAlpha(0.5f);
        }
    }

    //region EqualizerActivity
    //*****************************************EqualizerActivity*********************************************//
    public void portalEQClick(View view) {
        // Each portal follows the same pattern: check permissions, set the current mode, then
        // start the screen; without permissions it only asks for them.
        if (hasRequiredPermissions()) {
            setCurrentMode(ByteUtil.eqMode());//设置当前
            startActivity(new Intent(MainActivity.this, CarSoundEffectActivity.class));
        } else {
            requestRequiredPermissions();
        }
    }
    //endregion

    //region FmActivity
    // ****************************************FmActivity*************************************************//
    public void portalRadioClick(View view) {
        //查看当前播放状态，关闭音乐播放
        if (isMusicPlaying()) {
            PlaybackController.getInstance().setPlaying(false);//暂停
            onMusicPaused();
        }
        if (hasRequiredPermissions()) {
            setCurrentMode(ByteUtil.radioMode());//设置当前
            //设置Route
            setRoute(ByteUtil.radioRoute());
            startActivity(new Intent(MainActivity.this, FMActivity.class));
        } else {
            requestRequiredPermissions();
        }
    }
    //endregion

    //region BTMusicActivity
    //***************************************BT Music Activity*******************************************//
    public void portalBTMusicClick(View view) {
        if (hasRequiredPermissions()) {
            setCurrentMode(ByteUtil.btMusicMode());
            startActivity(new Intent(MainActivity.this, MusicActivity.class));
        } else {
            requestRequiredPermissions();
        }
    }
    //endregion

    //region USBActivity
    // ***************************************USBActivity************************************************//
    public void portalUSBClick(View view) {
        if (isMusicPlaying()) {
            PlaybackController.getInstance().setPlaying(false);
            onMusicPaused();
        }
        if (hasRequiredPermissions()) {
            //判断uDisk连接的状态，不然不能操作
            if (isConnected()) {
                //清空 key_musics_temp 中的内容
                String address = BluetoothFacade.getInstance().getLastAddress();
                DeviceConnection targetDevice = BluetoothFacade.getInstance().getDevice(address);
                // Clears the cached music list held on the device under key_musics_temp so the
                // next screen does not show stale entries; a missing map is left alone.
                HashMap data = (HashMap) targetDevice.getAttribute("key_musics_temp");
                if (data != null) {
                    data.clear();
                }
                Boolean uDiskState = (Boolean) getDeviceValue("key_status_udisk_temp");
                // A null or false status counts as no USB disk. The offline toast names the
                // portal, and the method returns before changing mode or route.
                if (uDiskState != null && uDiskState) {
                } else {
                    ToastUtil.show(getApplicationContext(), getResources().getString(R.string.func_offline, getResources().getString(R.string.main_portal_6)));
                    return;
                }
            }

            setCurrentMode(ByteUtil.usbMode());
            setRoute(ByteUtil.mediaRoute());
            startActivity(new Intent(MainActivity.this, CarUActivity.class));
        } else {
            requestRequiredPermissions();
        }
    }
    //endregion

    //region TFCardActivity
    //****************************************TFCardActivity**************************************************//
    public void portalSDCardClick(View view) {
        if (isMusicPlaying()) {
            PlaybackController.getInstance().setPlaying(false);
            onMusicPaused();
        }
        if (hasRequiredPermissions()) {
            //判断TFCard连接的状态，不然不能操作
            if (isConnected()) {
                //清空 key_musics_temp 中的内容
                String address = BluetoothFacade.getInstance().getLastAddress();
                DeviceConnection targetDevice = BluetoothFacade.getInstance().getDevice(address);
                HashMap data = (HashMap) targetDevice.getAttribute("key_musics_temp");
                if (data != null) {
                    data.clear();
                }
                Boolean tfCardState = (Boolean) getDeviceValue("key_status_tfcard_temp");
                if (tfCardState != null && tfCardState) {
                } else {
                    ToastUtil.show(getApplicationContext(), getResources().getString(R.string.func_offline, getResources().getString(R.string.main_portal_7)));
                    return;
                }
            }

            setCurrentMode(ByteUtil.tfCardMode());//设置当前
            setRoute(ByteUtil.mediaRoute());//设置当前

            startActivity(new Intent(MainActivity.this, UActivity.class));
        } else {
            requestRequiredPermissions();
        }
    }
    //endregion

    //region AUXActivity
    // ***************************************AUXActivity***************************************************//
    public void portalAuxClick(View view) {
        if (isMusicPlaying()) {
            PlaybackController.getInstance().setPlaying(false);
            onMusicPaused();
        }
        if (hasRequiredPermissions()) {
            // The AUX portal does not check a connection; it only sets the AUX mode and route.
            setCurrentMode(ByteUtil.auxMode());
            setRoute(ByteUtil.auxRoute());
            startActivity(new Intent(MainActivity.this, InterfaceActivity.class));
        } else {
            requestRequiredPermissions();
        }
    }
    //endregion

    //region BLESearch
    //*****************************************BLESearch***********************************************************//
    public void portalBleSearchClick(View view) {
        if (hasRequiredPermissions()) {
            Intent intent = new Intent(MainActivity.this, BleScanActivity.class);
            // Request code 1 matches the branch in onActivityResult that reads the chosen device
            // from the result.
            startActivityForResult(intent, 1);
        } else {
            requestRequiredPermissions();
        }
    }
    //endregion

    //region LightCtrlActivity
    //*****************************************LightCtrlActivity***********************************************************//
    public void portalLightCtrlClick(View view) {
        if (hasRequiredPermissions()) {
            setCurrentMode(ByteUtil.lightMode());
            startActivity(new Intent(MainActivity.this, LightCtrlActivity.class));
        } else {
            requestRequiredPermissions();
        }
    }
    //endregion

    @Override
    public void onEventMainThread(Message msg) {
        // Only the supported-function event is handled here; it refreshes the portal alpha. Every
        // other message goes to the superclass.
        if (msg.what == EventType.AB_MAIN_SUPPORTED_FUNCTION.toNumber())//重新获取数据
        {
            updatePortalAlpha();
        } else {
            super.onEventMainThread(msg);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log(tag, "onKeyDown:" + keyCode);
        // The back key is consumed by the double-press logic and the method returns false; all
        // other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }
}
