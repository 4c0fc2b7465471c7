/*
 * Lists the attached USB serial devices and a saved list of target devices, and drives a chain of
 * AT commands through the shared presenter before it opens the terminal screen. refresh probes the
 * devices, fills listItems and connects the presenter to one of them. Later, replies arrive
 * through EventBus as EventBean objects, and eventMessage reads them against nowATCMD, the last
 * command sent, to choose the next command. A connected toast sends AT+WORKMODE=82, then AT+ADDR?,
 * then AT+ADDRFILTER=1. Confirming a target sends AT+DEST and AT+WORKMODE=81, and the +WORKMODE:81
 * reply replaces this fragment with TerminalFragment. Target devices are stored as JSON in shared
 * preferences under "deviceList".
 */
package com.hoho.android.usbserial.examples;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.examples.adapter.DeviceListAdapter;
import com.hoho.android.usbserial.examples.base.BaseApplication;
import com.hoho.android.usbserial.examples.base.Constant;
import com.hoho.android.usbserial.examples.bean.DeviceItemBean;
import com.hoho.android.usbserial.examples.bean.EventBean;
import com.hoho.android.usbserial.examples.bean.SharedDeviceBean;
import com.hoho.android.usbserial.examples.presenter.Presenter;
import com.hoho.android.usbserial.examples.view.DoubleEditTextDialog;
import com.hoho.android.usbserial.examples.view.EditTextDialog;
import com.hoho.android.usbserial.examples.view.TipTextDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DevicesFragment extends Fragment {

    private final String TAG = "DevicesFragment";

    private TextView tipText;
    private LinearLayout deviceParentLinear;
    /**
     * One entry per port of each attached device, or one entry with a null driver for a device no
     * prober matches. The list object is handed to myDeviceAdapter, and refresh clears and refills
     * it in place rather than replacing it.
     */
    private final ArrayList<DeviceItemBean> listItems = new ArrayList<>();

    private LinearLayout includeLayout;

    private RecyclerView myDeviceRecycler;
    private DeviceListAdapter myDeviceAdapter;
    private RecyclerView targetDeviceRecycler;
    private DeviceListAdapter targetDeviceAdapter;

    /**
     * Changed only by the options menu dialogs; the value in effect when refresh connects is the
     * one passed to the presenter and later to the terminal.
     */
    private int baudRate = 115200;
    private boolean withIoManager = true;
    private Presenter presenter;
    private Gson gson;

    /**
     * Colon-separated address typed in the my-device dialog. It is copied into BaseApplication
     * only when the AT OK for the set-address command arrives.
     */
    private StringBuilder deviceAddress = new StringBuilder();
    /**
     * Last AT command step sent, as a Constant value; eventMessage compares each reply with it to
     * pick the next step, and "" means no step is pending.
     */
    private String nowATCMD = "";

    /**
     * Target devices parsed from the "deviceList" preference; getDeviceList may replace this
     * reference with a newly parsed list.
     */
    List<SharedDeviceBean> sharedDeviceBeanList = new ArrayList<>();

    /**
     * Set by refresh to the connected entry; read when the terminal is opened.
     */
    private DeviceItemBean nowMyDeviceItem;
    /**
     * Set when a target is confirmed; supplies the title, name and address when the +WORKMODE:81
     * reply opens the terminal.
     */
    private SharedDeviceBean nowTargetItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the refresh, baud rate and read mode items
        // appear.
        setHasOptionsMenu(true);
        presenter = BaseApplication.getInstance().getPresenter();
        gson = new Gson();
        // Runs before onCreateView so the target adapter built in initView receives the list
        // loaded from preferences.
        getDeviceList();
        // Paired with the unregister in onDestroy, so replies keep arriving while this fragment
        // sits on the back stack.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater li = LayoutInflater.from(requireContext());
        View view = li.inflate(R.layout.device_fragment, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        includeLayout = view.findViewById(R.id.head_include);
        tipText = view.findViewById(R.id.tip_text);
        deviceParentLinear = view.findViewById(R.id.device_parent_linear);
        myDeviceRecycler = view.findViewById(R.id.my_device_recycler);
        myDeviceRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        myDeviceAdapter = new DeviceListAdapter(requireContext(), listItems, new DeviceListAdapter.MyDeviceClickListener() {
            @Override
            public void changeAddressCallback(DeviceItemBean bean) {
                new EditTextDialog(requireContext(), getString(R.string.set_my_device_address), BaseApplication.getInstance().getDeviceAddress(),
                        new EditTextDialog.PeriodListener() {
                            @Override
                            public void refreshListener(String address) {
                                // Input shorter than 8 characters or not hexadecimal is dropped
                                // without any message, unlike the target dialog below.
                                if (address.length() < 8) return;
                                if (!Constant.Companion.isHexadecimal(address)) return;
                                nowATCMD = Constant.Companion.getCMD_AT_SET_MINE_DEVICE_ADDRESS();
                                deviceAddress = new StringBuilder();
                                // Takes the input two characters at a time and puts a colon after
                                // the first three pairs only. For example, "A1B2C3D4" becomes
                                // "A1:B2:C3:D4", and "A1B2C3D4E5" becomes "A1:B2:C3:D4E5". An odd
                                // last character is dropped, because the loop runs length/2 times.
                                for (int i = 0; i < address.length() / 2; i++) {
                                    deviceAddress.append(address.substring(i * 2, (i + 1) * 2));
                                    if (i < 3)
                                        deviceAddress.append(":");
                                }
                                // The reply is handled in eventMessage, where AT_OK with this
                                // nowATCMD saves deviceAddress.
                                presenter.sendAT("AT+ADDR=" + deviceAddress);
                                //隐藏键盘
                                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                // The keyboard is hidden only when the input method reports it is
                                // active.
                                if (imm.isActive())
                                    imm.hideSoftInputFromWindow(requireActivity().getWindow().getDecorView().getWindowToken(), 0);
                            }
                        }).show();
            }

            @Override
            public void confirmCallback(DeviceItemBean bean) {

            }
        });
        myDeviceRecycler.setAdapter(myDeviceAdapter);

        targetDeviceRecycler = view.findViewById(R.id.target_device_recycler);
        targetDeviceRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        targetDeviceAdapter = new DeviceListAdapter(requireContext(), sharedDeviceBeanList, new DeviceListAdapter.TargetDeviceClickListener() {
            @Override
            public void confirmCallback(SharedDeviceBean bean) {
                // Stored so that the later +WORKMODE:81 reply knows which target to open the
                // terminal for.
                nowTargetItem = bean;
                nowATCMD = Constant.Companion.getCMD_AT_SET_TARGET_DEVICE_ADDRESS();
                // The reply reaches the last branch of eventMessage, which sends AT+WORKMODE=81,
                // only when it is not AT_OK and contains neither "+ADDR:" nor "+WORKMODE:".
                presenter.sendAT("AT+DEST=" + bean.getAddress());
            }

            @Override
            public void changeAddressCallback(SharedDeviceBean bean, int position) {
                new DoubleEditTextDialog(requireContext(), getString(R.string.set_target_device_address), bean.getDeviceName(), bean.getAddress(),
                        new DoubleEditTextDialog.PeriodListener() {
                            @Override
                            public void refreshListener(String name, String address) {
                                // Unlike the my-device dialog, invalid input here shows a toast
                                // explaining why it was rejected.
                                if (address.length() < 8) {
                                    Toast.makeText(requireContext(), getString(R.string.dizhi_changdu_bugou), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (!Constant.Companion.isHexadecimal(address)) {
                                    Toast.makeText(requireContext(), getString(R.string.dizhi_geshi_cuowu), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // A local builder, so editing a target never overwrites the
                                // deviceAddress field used by the my-device flow.
                                StringBuilder deviceAddress = new StringBuilder();
                                for (int i = 0; i < address.length() / 2; i++) {
                                    deviceAddress.append(address.substring(i * 2, (i + 1) * 2));
                                    if (i < 3)
                                        deviceAddress.append(":");
                                }
                                // Reloads the saved list before editing the entry at position. The
                                // whole list is then written back as JSON.
                                getDeviceList();
                                sharedDeviceBeanList.get(position).changeDevice(name, deviceAddress.toString());
                                BaseApplication.getInstance().saveValueBySharedPreferences("deviceList", gson.toJson(sharedDeviceBeanList));
                                // The adapter gets the list again because getDeviceList may have
                                // replaced the reference it was built with.
                                targetDeviceAdapter.setTargetDeviceData(sharedDeviceBeanList);
                                targetDeviceAdapter.notifyDataSetChanged();
                            }
                        }).show();
            }

            @Override
            public void longTouchCallback(int position) {
                new TipTextDialog(requireContext(), getString(R.string.shanchu_shebei_tishi),
                        new TipTextDialog.PeriodListener() {
                            @Override
                            public void refreshListener(String message) {
                                // Removes the entry at the long-pressed position, then writes the
                                // shortened list back to preferences.
                                sharedDeviceBeanList.remove(position);
                                BaseApplication.getInstance().saveValueBySharedPreferences("deviceList", gson.toJson(sharedDeviceBeanList));
                                targetDeviceAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void cancelListener() {

                            }
                        }).show();
            }
        });
        targetDeviceRecycler.setAdapter(targetDeviceAdapter);
    }

    public void getDeviceList() {
        String getDeviceListString = BaseApplication.getInstance().getValueBySharedPreferences("deviceList");
        Log.e(TAG, "getDeviceList: " + getDeviceListString );
        if (getDeviceListString != "") {
            // A TypeToken is used so that Gson knows the element type of the generic list at
            // runtime.
            Type type = new TypeToken<List<SharedDeviceBean>>() {
            }.getType();
            sharedDeviceBeanList = gson.fromJson(getDeviceListString, type);
        }
    }

    /**
     * Delivered on the main thread, so views can be changed and toasts shown directly. Events are
     * either toast messages or AT replies, told apart by getState.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventMessage(EventBean eventBean) {
        Log.e(TAG, "eventMessage: " + eventBean.getMessage() + "," + eventBean.getState());
        if (eventBean.getState() == Constant.Companion.getMESSAGE_TYPE_TOAST()) {
            // A connected message starts the command chain by sending AT+WORKMODE=82 and switching
            // the presenter's work mode flag on.
            if (eventBean.getMessage().equals(getString(R.string.connected))) {
                nowATCMD = Constant.Companion.getCMD_AT_WORKMODE_TO_82();
                presenter.setDeviceWorkMode(true);
                presenter.sendAT("AT+WORKMODE=82");
            } else if (eventBean.getMessage().equals(getString(R.string.tianjia_chenggong))) {
                getDeviceList();
                targetDeviceAdapter.setTargetDeviceData(sharedDeviceBeanList);
                targetDeviceAdapter.notifyDataSetChanged();
            } else if (eventBean.getMessage().equals(getString(R.string.usb_device_detected))) {
                refresh();
            }
            // Every toast-type event is shown, whichever branch above ran.
            Toast.makeText(requireContext(), eventBean.getMessage(), Toast.LENGTH_SHORT).show();
        } else if (eventBean.getState() == Constant.Companion.getMESSAGE_TYPE_AT()) {
            if (eventBean.getMessage().equals(Constant.Companion.getAT_OK())) {
                // After the mode change succeeds, the own address is queried. This is a separate
                // if, so the check below sees the updated nowATCMD and does not match it.
                if (nowATCMD.equals(Constant.Companion.getCMD_AT_WORKMODE_TO_82())) {
                    nowATCMD = Constant.Companion.getCMD_AT_GET_MINE_DEVICE_ADDRESS();
                    presenter.sendAT("AT+ADDR?");
                }
                if (nowATCMD.equals(Constant.Companion.getCMD_AT_SET_MINE_DEVICE_ADDRESS())) {
                    nowATCMD = "";
                    Toast.makeText(requireContext(), getString(R.string.shezhi_chenggong), Toast.LENGTH_SHORT).show();
                    // The address is committed only now, after the device has accepted the AT+ADDR
                    // command.
                    BaseApplication.getInstance().setDeviceAddress(deviceAddress.toString());
                } else if (nowATCMD.equals(Constant.Companion.getCMD_AT_GET_ADDRESS_FILTERING_OPEN())) {
                    nowATCMD = "";
                    Log.e(TAG, "eventMessage 地址过滤开启成功: ");
                }
            } else if (eventBean.getMessage().contains("+ADDR:")) {
                // For a reply starting with "+ADDR:A1:B2:C3:D4", substring(5) gives
                // ":A1:B2:C3:D4". Removing the colons gives "A1B2C3D4", and any trailing AT_OK
                // text is removed as well.
                BaseApplication.getInstance().setDeviceAddress(eventBean.getMessage().substring(5).replace(":", "").replace(Constant.Companion.getAT_OK(), ""));
                // The last step of the chain started on connection; its AT_OK is only logged.
                nowATCMD = Constant.Companion.getCMD_AT_GET_ADDRESS_FILTERING_OPEN();
                presenter.sendAT("AT+ADDRFILTER=1");
            } else if (eventBean.getMessage().contains("+WORKMODE:")) {
                // A +WORKMODE:82 reply leads to the same AT+ADDR? query.
                if (eventBean.getMessage().contains("+WORKMODE:82")) {
                    nowATCMD = Constant.Companion.getCMD_AT_SET_MINE_DEVICE_ADDRESS();
                    presenter.sendAT("AT+ADDR?");
                } else if (eventBean.getMessage().contains("+WORKMODE:81")) {
                    // A +WORKMODE:81 reply ends the target-selection chain: the presenter's work
                    // mode flag is switched off and the terminal is opened.
                    nowATCMD = "";
                    presenter.setDeviceWorkMode(false);

                    // The cast requires the host activity to be MainActivity.
                    MainActivity activity = (MainActivity) requireActivity();
                    activity.setAddDeviceVisible(false);
                    activity.setTitleText(nowTargetItem.getDeviceName() + "(" + nowTargetItem.getAddress() + ")");
                    Bundle args = new Bundle();
                    args.putInt("device", nowMyDeviceItem.getDevice().getDeviceId());
                    args.putInt("port", nowMyDeviceItem.getPort());
                    args.putInt("baud", baudRate);
                    args.putBoolean("withIoManager", withIoManager);
                    // The target address is passed without colons, so "A1:B2:C3:D4" becomes
                    // "A1B2C3D4".
                    args.putString("deviceAddress", nowTargetItem.getAddress().replaceAll(":", ""));
                    args.putString("deviceName", nowTargetItem.getDeviceName());
                    Log.e(TAG, "onListItemClick: " + nowMyDeviceItem.getDevice().getDeviceId() + "," + nowMyDeviceItem.getPort() + "," + baudRate);
                    Fragment fragment = new TerminalFragment();
                    fragment.setArguments(args);
                    // Added to the back stack, so Back returns here, and onResume then refreshes
                    // and connects again.
                    getFragmentManager().beginTransaction().replace(R.id.fragment, fragment, "terminal").addToBackStack(null).commit();
                }
            } else if (eventBean.getMessage().contains(Constant.Companion.getAT_PARAM_ERROR()) && nowATCMD.equals(Constant.Companion.getCMD_AT_WORKMODE_TO_82())) {
                Log.e(TAG, "eventMessage: 如果回复了AT_PARAM_ERROR并且刚刚发的指令是设置AT模式");
                nowATCMD = Constant.Companion.getCMD_AT_GET_MINE_DEVICE_ADDRESS();
                presenter.sendAT("AT+ADDR?");
            } else if (nowATCMD.equals(Constant.Companion.getCMD_AT_SET_TARGET_DEVICE_ADDRESS())) {
                nowATCMD = Constant.Companion.getCMD_AT_WORKMODE_TO_81();
                presenter.sendAT("AT+WORKMODE=81");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts in the no-devices state. Only a refresh that finds at least one device switches
        // to the list.
        deviceParentLinear.setVisibility(View.GONE);
        tipText.setVisibility(View.VISIBLE);
        tipText.setText(getString(R.string.no_usb_devices_found));

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_devices, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, the list is rebuilt and a connection is made, including
        // on return from the terminal.
        refresh();
        MainActivity activity = (MainActivity) requireActivity();
        activity.setAddDeviceVisible(true);
        activity.setTitleText(getString(R.string.app_name));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refresh();
            return true;
        } else if (item.getItemId() == R.id.baud_rate) {
            final String[] values = getResources().getStringArray(R.array.baud_rates);
            final List<String> valueList = Arrays.asList(values);
            // When the current rate is not in the array, pos is -1 and the dialog opens with no
            // item checked. The chosen rate takes effect on the next refresh.
            int pos = valueList.indexOf(String.valueOf(baudRate));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Baud rate");
            builder.setSingleChoiceItems(values, pos, (dialog, which) -> {
                baudRate = Integer.parseInt(values[which]);
                dialog.dismiss();
            });
            builder.create().show();
            return true;
        } else if (item.getItemId() == R.id.read_mode) {
            final String[] values = getResources().getStringArray(R.array.read_modes);
            // Index 0 of read_modes stands for reading with the IO manager, and any other index
            // stands for reading without it.
            int pos = withIoManager ? 0 : 1;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Read mode");
            builder.setSingleChoiceItems(values, pos, (dialog, which) -> {
                withIoManager = (which == 0);
                dialog.dismiss();
            });
            builder.create().show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebuilds the device list from the devices attached now and connects automatically to the
     * first entry with a driver.
     */
    void refresh() {
        // Each device is tried with the default prober first and the custom VID/PID table second.
        // A driver with n ports adds n entries, so a two-port adapter appears twice with ports 0
        // and 1.
        UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);

        UsbSerialProber usbDefaultProber = UsbSerialProber.getDefaultProber();
        UsbSerialProber usbCustomProber = CustomProber.getCustomProber();
        listItems.clear();
        Log.e("TAG", "refresh: " + usbManager.getDeviceList().size());
        for (final UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = usbDefaultProber.probeDevice(device);
            if (driver == null) {
                driver = usbCustomProber.probeDevice(device);
            }
            if (driver != null) {
                for (int port = 0; port < driver.getPorts().size(); port++) {
                    listItems.add(new DeviceItemBean(device, port, driver));
                }
            } else {
                listItems.add(new DeviceItemBean(device, 0, null));
            }
        }
        // With no devices attached, nothing changes: the views keep their previous visibility and
        // no connection is attempted.
        if (listItems.size() > 0) {
            deviceParentLinear.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.GONE);
            myDeviceAdapter.notifyDataSetChanged();
            // Only the first entry with a driver is connected (the first entry when none has
            // one), even when several devices or ports are present.
            // The baud rate and read mode in effect at this moment are the ones used.
            nowMyDeviceItem = listItems.get(0);
            for (DeviceItemBean item : listItems) if (item.getDriver() != null) { nowMyDeviceItem = item; break; }
            presenter.initPresenter(nowMyDeviceItem.getDevice().getDeviceId(), nowMyDeviceItem.getPort(), baudRate, withIoManager);
            presenter.postConnect();
        }
    }
}
