/*
 * A chat-style serial terminal screen that lists sent and received messages and passes text,
 * recorded audio and gallery images to a shared presenter, which holds the USB connection. A
 * connection is requested from three places: the USB-permission broadcast, onResume while not
 * connected, and refresh(), which probes the attached devices and gives the chosen device, port,
 * baud rate and I/O-manager flag to the presenter. Results arrive as EventBus events on the main
 * thread and go through status(), which either appends a message or rewrites the last one. The
 * text button, the recorder and imageCallback each add a type-3 entry and disable the input
 * controls until a matching status call or a 5-second timer re-enables them.
 */
package com.hoho.android.usbserial.examples;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.examples.adapter.DeviceControlAdapter;
import com.hoho.android.usbserial.examples.base.BaseApplication;
import com.hoho.android.usbserial.examples.base.Constant;
import com.hoho.android.usbserial.examples.bean.DeviceItemBean;
import com.hoho.android.usbserial.examples.bean.EventBean;
import com.hoho.android.usbserial.examples.bean.Msg;
import com.hoho.android.usbserial.examples.bean.UsbPermission;
import com.hoho.android.usbserial.examples.callback.ActivityResultCallback;
import com.hoho.android.usbserial.examples.presenter.Presenter;
import com.hoho.android.usbserial.examples.util.BitmapUtil;
import com.hoho.android.usbserial.examples.util.DataUtil;
import com.hoho.android.usbserial.examples.util.FileReadUtils;
import com.hoho.android.usbserial.examples.view.AudioRecorderButton;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TerminalFragment extends Fragment implements ActivityResultCallback {

    private final String TAG = "TerminalFragment";

    /**
     * Action that the permission receiver filters on; only broadcasts carrying exactly this action
     * reach the presenter.
     */
    private final String INTENT_ACTION_GRANT_USB = "com.hlk.l09.GRANT_USB";

    /**
     * The same list instance is handed to the adapter in onCreateView, so status() mutates it
     * directly and then notifies the adapter of the changed index.
     */
    private List<Msg> messageList = new ArrayList<>();

    private DeviceControlAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Read from the fragment arguments in onCreate and passed unchanged to initPresenter by
     * refresh().
     */
    int baudRate;
    private ArrayList<DeviceItemBean> listItems = new ArrayList<>();
    boolean withIoManager;
    private Presenter presenter;
    EditText sendEdit;
    TextView sendBtn;
    AudioRecorderButton audioRecorderButton;


    /**
     * Records the permission outcome before asking for a connection, so postConnect sees the new
     * state; a broadcast without the granted extra counts as Denied.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(INTENT_ACTION_GRANT_USB.equals(intent.getAction())) {
                presenter.setUsbPermission(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ?
                        UsbPermission.Granted : UsbPermission.Denied);
                presenter.postConnect();
            }
        }
    };

    /**
     * Bound to the main looper so the delayed re-enable in setViewEnable can touch views;
     * removeCallbacksAndMessages(null) on it clears every pending task, not just the last one.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TerminalFragment() {
        // Taken from the application object in the constructor, so it is available before any
        // lifecycle callback or broadcast uses it.
        this.presenter = BaseApplication.getInstance().getPresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getArguments().getInt("device");
        getArguments().getInt("port");
        baudRate = getArguments().getInt("baud");
        withIoManager = getArguments().getBoolean("withIoManager");
        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter(INTENT_ACTION_GRANT_USB);
        // Android 13 and later require an export flag for receivers registered at runtime;
        // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(broadcastReceiver, filter);
        }
    }

    /**
     * Builds one entry per port for each recognized device, trying the default prober before the
     * custom one. Example: a device with a two-port driver plus an unknown device gives (A,0,drv),
     * (A,1,drv), (B,0,null), and A port 0 is connected. With no attached devices nothing is
     * connected.
     */
    void refresh() {
        UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        UsbSerialProber usbDefaultProber = UsbSerialProber.getDefaultProber();
        UsbSerialProber usbCustomProber = CustomProber.getCustomProber();
        ArrayList<DeviceItemBean> items = new ArrayList<>();
        Log.e("TAG", "refresh: " + usbManager.getDeviceList().size());
        for(UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = usbDefaultProber.probeDevice(device);
            if(driver == null) {
                driver = usbCustomProber.probeDevice(device);
            }
            if(driver != null) {
                for(int port = 0; port < driver.getPorts().size(); port++)
                    items.add(new DeviceItemBean(device, port, driver));
            } else {
                items.add(new DeviceItemBean(device, 0, null));
            }
        }

        // The first entry with a driver is connected. Devices no prober recognizes are still
        // listed with port 0 and a null driver; one of them is chosen only when none has a
        // driver.
        if (items.size() > 0) {
            DeviceItemBean item = items.get(0);
            for (DeviceItemBean each : items) if (each.getDriver() != null) { item = each; break; }
            // Parameters are set before postConnect so the connect request uses this device, port
            // and baud rate.
            presenter.initPresenter(item.getDevice().getDeviceId(),
                    item.getPort(),
                    baudRate,
                    withIoManager);
            presenter.postConnect();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventMessage(EventBean eventBean) {
        if (eventBean.getState() == Constant.Companion.getMESSAGE_TYPE_TOAST()) {
            // The device-detected case is recognized by its message text, and refresh() runs
            // before the toast is listed.
            if (eventBean.getMessage().equals(getString(R.string.usb_device_detected))) {
                refresh();
            }
            status(eventBean.getMessage(), 0, "");
        } else if (eventBean.getState() == Constant.Companion.getMESSAGE_TYPE_CHAT()) {
            Log.e(TAG, "聊天页面：eventMessage: " + eventBean.getMessage());
            status(eventBean.getMessage(), eventBean.getMessageType(), eventBean.getDataType());
        }

    }



    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connects only when not already connected and permission is Unknown or Granted; after a
        // denial, resuming does nothing until a new permission broadcast arrives.
        if (!presenter.getConnected() && (presenter.getUsbPermission() == UsbPermission.Unknown || presenter.getUsbPermission() == UsbPermission.Granted)) {
            presenter.postConnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        requireActivity().unregisterReceiver(broadcastReceiver);
        ((MainActivity) requireActivity()).setActivityResultCallback(null);
        if(presenter.getConnected()) {
            status(getString(R.string.disconnected),0, Constant.Companion.getCMD_TYPE_TEXT());
            presenter.disconnect();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Builds the message list, the text and voice inputs, and the mode and image buttons; the
        // fragment also registers itself with MainActivity as the result callback here.
        View view = layoutInflater.inflate(R.layout.fragment_terminal, viewGroup, false);
        recyclerView = view.findViewById(R.id.message_recyclerview);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // 创建RecyclerView的Adapter
        adapter = new DeviceControlAdapter(requireContext(), messageList);
        // 设置RecyclerView的Adapter
        recyclerView.setAdapter(adapter);

        sendEdit = view.findViewById(R.id.send_edit);
        sendBtn = view.findViewById(R.id.send_btn);
        LinearLayout linearLayout = view.findViewById(R.id.send_text_linear);


        // The text is listed as a pending type-3 message before sending, so the reply's status()
        // call finds it as the last entry of the same data type and updates it in place.
        sendBtn.setOnClickListener(v -> {
            status(sendEdit.getText().toString(), 3, Constant.Companion.getCMD_TYPE_TEXT());
            setViewEnable(false);
            presenter.sendData(sendEdit.getText().toString(), Constant.Companion.getCMD_TYPE_TEXT());
        });

        audioRecorderButton = view.findViewById(R.id.sound_recording);
        audioRecorderButton.setAudioFinishRecorderListener(new AudioRecorderButton.AudioFinishRecorderListener() {
            @Override
            public void onFinish(float seconds, String filePath) {
                // The whole recording is read into memory and sent as a hex string, doubling its
                // size: 1000 bytes become 2000 characters.
                byte[] byteStream = FileReadUtils.getByteStream(filePath);
                status(DataUtil.bytesToHexString(byteStream), 3, Constant.Companion.getCMD_TYPE_AUDIO());
                setViewEnable(false);
                presenter.sendData(DataUtil.bytesToHexString(byteStream), Constant.Companion.getCMD_TYPE_AUDIO());
                Log.e("TAG", "录音完成onFinish: " + seconds + "," + filePath);
            }
        });

        view.findViewById(R.id.receive_btn);

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                sendEdit.clearFocus(); // 清除EditText的焦点

                InputMethodManager inputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager.isActive()) {
                    // Hiding the keyboard from the decor view's token works whichever view
                    // currently holds it.
                    inputMethodManager.hideSoftInputFromWindow(requireActivity().getWindow().getDecorView().getWindowToken(), 0);
                }

                return false; // 返回false，让RecyclerView继续处理触摸事件
            }
        });

        // 切换语音和键盘模式
        selectMode = view.findViewById(R.id.select_voice_mode);
        selectMode.setOnClickListener(v -> {
            // Tag "1" means text input is showing; the view needs an initial tag from the layout,
            // since getTag() would otherwise be null here.
            if (selectMode.getTag().equals("1")) {
                linearLayout.setVisibility(View.GONE);
                audioRecorderButton.setVisibility(View.VISIBLE);
                selectMode.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.text_image));
                selectMode.setTag("2");
            } else {
                linearLayout.setVisibility(View.VISIBLE);
                audioRecorderButton.setVisibility(View.GONE);
                selectMode.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.voice_image));
                selectMode.setTag("1");
            }
        });

        // 发送图片
        selectImage = view.findViewById(R.id.select_image);
        selectImage.setOnClickListener(v -> {
            gallery();
        });

        ((MainActivity) requireContext()).setActivityResultCallback(this);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_terminal, menu);
    }

    ImageView selectImage;
    ImageView selectMode;

    /**
     * Request code passed with the gallery intent.
     */
    private static final int PHOTO_FROM_GALLERY = 1001;
    private static final int PHOTO_FROM_CAMERA = 2001;

    /**
     * The request is started from the activity, so the result goes to MainActivity, which holds
     * this fragment as its result callback.
     */
    public void gallery() {
        /* 开启Pictures画面Type设定为image */
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        requireActivity().startActivityForResult(intent, PHOTO_FROM_GALLERY);
    }


    @Override
    public void imageCallback(String data) {
        status(data, 3, Constant.Companion.getCMD_TYPE_IMAGE());
        setViewEnable(false);
        Log.e(TAG, "imageCallback发送图片开始时间: " + System.currentTimeMillis() / 1000);
        presenter.sendData(data, Constant.Companion.getCMD_TYPE_IMAGE());
    }

    /**
     * Example: disabling at 0 s schedules re-enabling at 5 s; a second disable at 3 s cancels that
     * task and moves re-enabling to 8 s.
     */
    public void setViewEnable(boolean isEnable) {
        if (!isEnable) {
            // Disabling also schedules a re-enable 5 seconds later on the main thread, so the
            // controls come back even if no reply ever arrives. Enabling early does not cancel
            // that pending re-enable; the next disable does.
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectMode.setEnabled(!isEnable);
                    sendBtn.setEnabled(!isEnable);
                    selectImage.setEnabled(!isEnable);
                    selectMode.setEnabled(!isEnable);
                    audioRecorderButton.setEnabled(!isEnable);
                }
            }, 5 * 1000);
        }
        // The requested state is applied at once, in both cases, on top of any timer just
        // scheduled.
        selectMode.setEnabled(isEnable);
        sendBtn.setEnabled(isEnable);
        selectImage.setEnabled(isEnable);
        selectMode.setEnabled(isEnable);
        audioRecorderButton.setEnabled(isEnable);

    }

    /**
     * Decodes the chosen image, converts it to bytes, sends them hex-encoded as image data, then
     * shows the picture in the mode button's image view.
     */
    public void updateImage(Uri uri) {
        try {
            // A missing URI is logged and nothing is sent. This path sends without adding a
            // message or disabling the controls.
            Bitmap bitmap = BitmapFactory.decodeStream(requireContext().getContentResolver().openInputStream(uri));
            byte[] bitmapByte = BitmapUtil.bitmapToByteArray(bitmap);
            presenter.sendData(DataUtil.bytesToHexString(bitmapByte), Constant.Companion.getCMD_TYPE_IMAGE());
            selectMode.setImageURI(uri);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "updateImage: " + e.getMessage());
        }
    }




    private void receive(byte[] data) {

    }

    /**
     * 更新消息的状态，根据参数确定消息类型，并将消息加入消息列表。
     *
     * @param content  消息内容
     * @param msgType  消息类型，根据类型确定不同的消息处理逻辑
     * @param dataType 消息的数据类型，用于消息的显示和处理
     */
    void status(String content, int msgType, String dataType) {
        // 当消息列表不为空时，处理更新逻辑
        if (messageList.size() != 0) {
            Log.e(TAG, "imageCallback发送图片结束时间: " + System.currentTimeMillis() / 1000);
            // 如果最后一个消息的数据类型与当前类型相同
            if (messageList.get(messageList.size() - 1).getDataType().equals(dataType)) {
                // 如果最后一个消息类型为3
                if (messageList.get(messageList.size() - 1).getType() == 3) {
                    // 更新最后一个消息的类型
                    messageList.get(messageList.size() - 1).setType(msgType);
                    // 通知适配器更新消息列表
                    adapter.notifyItemChanged(messageList.size() - 1);
                    // 滚动RecyclerView到最新消息位置
                    recyclerView.scrollToPosition(messageList.size() - 1);
                    // 设置视图状态为可操作
                    setViewEnable(true);
                    return;
                }
                // 如果最后一个消息类型为2
                if (messageList.get(messageList.size() - 1).getType() == 2) {
                    // 更新最后一个消息的类型
                    messageList.get(messageList.size() - 1).setType(msgType);
                    // 更新最后一个消息的内容
                    messageList.get(messageList.size() - 1).setContent(content);
                    // 通知适配器更新消息列表
                    adapter.notifyItemChanged(messageList.size() - 1);
                    // 滚动RecyclerView到最新消息位置
                    recyclerView.scrollToPosition(messageList.size() - 1);
                    // 设置视图状态为可操作
                    setViewEnable(true);
                    return;
                }
            }
        }

        // 创建新的消息对象并添加到列表中
        Msg msg = new Msg(content, msgType, dataType);
        // Appending never re-enables the controls; only the in-place updates above do.
        messageList.add(msg);
        Log.e(TAG, "status: " + msg.toString());
        // 通知适配器插入新的消息项
        adapter.notifyItemInserted(messageList.size() - 1);
        // 滚动RecyclerView到最新消息位置
        recyclerView.scrollToPosition(messageList.size() - 1);
    }



}
