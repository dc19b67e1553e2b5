/*
 * Broadcasts SMS_RECEIVED intents built from hand-made PDUs under Robolectric and checks what
 * SmsModule passes to the JsHost's event list or writes to the log. pdu wraps a UCS-2 body in a
 * fixed header, the receive overloads send it and idle the main looper, and keyWord reads the
 * module's private key word by reflection.
 */
package com.dratavex.react.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SmsModuleTest {
    private final JsHost host = new JsHost();

    /** A GSM SMS-DELIVER PDU from +8613800138000 with a UCS-2 body. */
    private static byte[] pdu(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0x00, 0x04, 0x0D, (byte) 0x91, 0x68, 0x31, 0x08, 0x10, (byte) 0x83, 0x00, (byte) 0xF0,
                0x00, 0x08, 0x62, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00});
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The length octet counts UTF-16 bytes, two per character, so "code 654321" gives 22;
        // write keeps only the low eight bits of the count.
        out.write(text.length);
        out.writeBytes(text);
        return out.toByteArray();
    }

    private void receive(String body) {
        receive(pdu(body));
    }

    private void receive(byte[] pdu) {
        Intent sms = new Intent(SmsModule.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");
        host.context.sendBroadcast(sms);
        // Idling the main looper delivers the broadcast to registered receivers before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the private static smsKey by reflection, so the tests follow whatever key word
     * SmsModule filters on.
     */
    private static String keyWord() throws ReflectiveOperationException {
        java.lang.reflect.Field key = SmsModule.class.getDeclaredField("smsKey");
        key.setAccessible(true);
        return (String) key.get(null);
    }

    @Test
    public void sendsAnSmsWithTheKeyWordToJavaScript() throws ReflectiveOperationException {
        String body = keyWord() + " code 123456";
        receive(body);
        assertEquals(1, host.events.size());
        assertEquals("fillLoginSmsCode", host.events.get(0).name());
        assertEquals(body, host.events.get(0).data().getString("smsBody"));
        // The final count of 1 shows that this body without the key word, the textless message and
        // an empty fillLoginSmsCode call each add no event.
        receive("code 654321");
        byte[] data = pdu(keyWord());
        data[12] = (byte) 0x80; // a reserved coding group: the message has no text body
        receive(data);
        host.<SmsModule>module("SmsModule").fillLoginSmsCode("");
        assertEquals(1, host.events.size());
    }

    @Test
    public void manifestReceiverLogsTheSenderAfterTheHostPauses() throws ReflectiveOperationException {
        host.context.onHostPause();
        // Clearing first leaves only the log lines written for this one broadcast.
        ShadowLog.clear();
        receive(keyWord());
        assertTrue(host.events.isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag("SmsModule").size());
        assertEquals("pdu=+8613800138000", ShadowLog.getLogsForTag("SmsModule").get(0).msg);
    }
}
