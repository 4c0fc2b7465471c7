package com.hoho.android.usbserial.examples;
import com.hoho.android.usbserial.examples.util.DataUtil;
import org.junit.Test;
public class DebugTest extends AppTestBase {
    @Test public void debug() {
        openChat();
        module.sendMessage("00", DataUtil.INSTANCE.enUnicode("hello from Bob"));
        ModuleDevice.runUntil(() -> rowCount(R.id.message_recyclerview) == 1);
        android.view.View v = lastMessage();
        System.out.println("DBG left_layout vis=" + v.findViewById(R.id.left_layout).getVisibility() + " right=" + v.findViewById(R.id.right_layout).getVisibility() + " center=" + v.findViewById(R.id.center_layout).getVisibility()+ " msg=" + module.received);
        System.out.println("DBG center text=" + text(v, R.id.center_msg) + " left=" + text(v, R.id.left_msg));
    }
}
